/*
 * Checks that WorkerData keeps the geo-IP fields and custom data through toJson and parsing. It
 * also checks how missing or malformed fields are handled, and that a failed geo-IP lookup gives
 * an address whose fields are all null.
 */
package com.belsarex.web.cloudwork.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;

public class WorkerDataTest {

  @Test
  public void jsonRoundTrip() throws Exception {

    MyIpAddress address = new MyIpAddress("{\"ip\":\"10.1.2.3\",\"country_code\":\"ZZ\",\"country_name\":\"Private network\",\"city\":\"Intranet\"}");
    Map<String, String> customData = new HashMap<>();
    customData.put("name", "worker-7");
    customData.put("cores", "2");

    // Serializes to JSON text and parses it back, so both directions are checked in one pass.
    WorkerData read = new WorkerData(new WorkerData(address, customData).toJson().toString());
    assertEquals("10.1.2.3", read.getIpAddress().getIp());
    assertEquals("ZZ", read.getIpAddress().getCountryCode());
    assertEquals("Private network", read.getIpAddress().getCountryName());
    assertEquals("Intranet", read.getIpAddress().getCity());
    // Both values are strings, because custom data holds only string pairs.
    assertEquals(customData, read.getCustomData());
  }

  @Test
  public void customDataRules() throws Exception {

    WorkerData none = new WorkerData("{\"ip\":\"10.1.2.3\"}");
    // Without custom_data the map is empty, not null, and missing address fields read as null.
    assertTrue(none.getCustomData().isEmpty());
    assertNull(none.getIpAddress().getCity());

    // A custom_data entry that holds only a value makes parsing fail with JSONException rather
    // than being skipped.
    assertThrows(JSONException.class, () -> new WorkerData("{\"custom_data\":[{\"value\":\"worker-7\"}]}"));
  }

  /**
   * Nothing listens on port 1, so the lookup fails and every field stays null.
   */
  @Test
  public void failedGeoIpLookupLeavesNulls() {

    // The property must be set before getInstance, since the lookup address is read from
    // geoip.url. It stays set for the rest of the JVM.
    System.setProperty("geoip.url", "http://localhost:1/geo-ip/ip");
    MyIpAddress address = MyIpAddress.getInstance();
    assertNull(address.getIp());
    assertNull(address.getCountryCode());
    assertNull(address.getCountryName());
    assertNull(address.getCity());
  }
}
