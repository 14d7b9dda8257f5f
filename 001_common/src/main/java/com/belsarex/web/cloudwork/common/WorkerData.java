/*
 * Describes a worker as its IP and location data plus free key/value pairs. It converts to and
 * from one flat JSON object, with the location keys at the top level and the pairs in a
 * custom_data array of {key, value} objects.
 */
package com.belsarex.web.cloudwork.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerData {

  private static final String JSON_CUSTOM_DATA = "custom_data";
  private static final String JSON_CUSTOM_DATA_KEY = "key";
  private static final String JSON_CUSTOM_DATA_VALUE = "value";

  private MyIpAddress ipAddress;
  private Map<String, String> customData;

  public WorkerData(MyIpAddress ipAddress, Map<String, String> customData) {

    this.ipAddress = ipAddress;
    // The map is kept as passed, not copied, and toJson needs it to be non-null.
    this.customData = customData;
  }

  public WorkerData(String json) throws JSONException {

    customData = new HashMap<>();
    ipAddress = new MyIpAddress(json);

    JSONObject jsonObject = new JSONObject(json);
    // This local array shadows the field, hence this.customData below. A missing array leaves the
    // map empty, an entry without key or value throws, and a repeated key keeps its last value.
    JSONArray customData = jsonObject.optJSONArray(JSON_CUSTOM_DATA);
    if (customData != null) {
      for (int i = 0; i < customData.length(); i++) {
        JSONObject data = customData.getJSONObject(i);
        String key = data.getString(JSON_CUSTOM_DATA_KEY);
        String value = data.getString(JSON_CUSTOM_DATA_VALUE);
        this.customData.put(key, value);
      }
    }
  }

  public JSONObject toJson() throws JSONException {

    JSONObject json = ipAddress.toJson();
    if (!customData.isEmpty()) {
      JSONArray customData = new JSONArray();
      for (String key : this.customData.keySet()) {
        String value = this.customData.get(key);
        JSONObject data = new JSONObject();
        data.put(JSON_CUSTOM_DATA_KEY, key);
        data.put(JSON_CUSTOM_DATA_VALUE, value);
        customData.put(data);
      }
      json.put(JSON_CUSTOM_DATA, customData);
    }
    return json;
  }

  public MyIpAddress getIpAddress() {

    return ipAddress;
  }

  public Map<String, String> getCustomData() {

    return customData;
  }
}
