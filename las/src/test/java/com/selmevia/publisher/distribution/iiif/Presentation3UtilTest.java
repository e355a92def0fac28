/*
 * Checks Presentation3Util's lookups on JSON objects: an id read from the "@id" key when that is
 * the only one, null for an empty object, and -1 for an absent width.
 */
package com.selmevia.publisher.distribution.iiif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class Presentation3UtilTest {

  @Test
  public void idFallsBackToTheVersion2KeyAndMissingWidthIsMinusOne() {
    assertEquals("https://example.org/m/1", Presentation3Util.getID(new JSONObject("{\"@id\":\"https://example.org/m/1\"}")).toString());
    assertNull(Presentation3Util.getID(new JSONObject("{}")));
    assertEquals(-1, Presentation3Util.getWidth(new JSONObject("{\"height\":5}")));
  }
}
