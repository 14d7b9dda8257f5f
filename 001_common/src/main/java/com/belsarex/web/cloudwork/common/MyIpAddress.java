/*
 * Holds the host's public IP address with its country and city, either fetched once over HTTP into
 * a lazily created process-wide instance or parsed from a JSON string. Both paths end in
 * parseJson, so the same four snake_case keys are read there and written back by toJson.
 */
package com.belsarex.web.cloudwork.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MyIpAddress {

  private static final Logger logger = Logger.getLogger(MyIpAddress.class);
  /**
   * Cached instance, created and filled while holding the logger's monitor in getInstance.
   */
  private static MyIpAddress myIpAddress;

  private String countryName;
  private String countryCode;
  private String ip;
  private String city;

  public static MyIpAddress getInstance() {

    synchronized (logger) {
      if (myIpAddress == null) {
        myIpAddress = new MyIpAddress();
        // If the fetch or the parse fails, the fields stay null and the instance is still cached,
        // so later calls do not retry.
        myIpAddress.get();
      }
      return myIpAddress;
    }
  }

  private MyIpAddress() {
  }

  public MyIpAddress(String json) throws JSONException {

    parseJson(json);
  }

  private void get() {

    try {
      // The URL comes from the geoip.url system property when that property is set.
      URL url = new URL(System.getProperty("geoip.url", "http://geoip.example/geo-ip/ip?secret=YOUR_SECRET"));

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // The 15-second connect and read limits bound how long getInstance callers can wait, since
      // they all wait on the same lock.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);

      int responseCode = connection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        logger.error("Unable to get my IP address. Http response code [" + responseCode + "], message [" + connection.getResponseMessage() + "]");
        return;
      }

      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder body = new StringBuilder();
      String line;
      try {
        while ((line = in.readLine()) != null) {
          body.append(line).append("\n");
        }
      }
      finally {
        in.close();
      }

      try {
        parseJson(body.toString());
      }
      catch (JSONException e) {
        logger.error("Unable to parse response JSON", e);
      }
    }
    catch (IOException e) {
      logger.error("Unable to get my IP address", e);
    }
  }

  public JSONObject toJson() throws JSONException {

    JSONObject json = new JSONObject();
    json.put("country_code", countryCode);
    json.put("country_name", countryName);
    json.put("city", city);
    json.put("ip", ip);
    return json;
  }

  public String getCountryName() {

    return countryName;
  }

  public String getCountryCode() {

    return countryCode;
  }

  public String getIp() {

    return ip;
  }

  public String getCity() {

    return city;
  }

  private void parseJson(String json) throws JSONException {

    JSONObject jsonObject = new JSONObject(json);
    // A missing key leaves that field null instead of throwing; only malformed JSON throws.
    countryCode = jsonObject.optString("country_code", null);
    countryName = jsonObject.optString("country_name", null);
    city = jsonObject.optString("city", null);
    ip = jsonObject.optString("ip", null);
  }
}
