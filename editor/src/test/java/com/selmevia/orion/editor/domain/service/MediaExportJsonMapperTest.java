/*
 * Checks that MediaExportJsonMapper.toSimplifiedNdjson folds repeated field labels into one array,
 * drops pairs with fewer than two entries, and writes null for an absent collectionId and
 * fileName.
 */
package com.selmevia.orion.editor.domain.service;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

public class MediaExportJsonMapperTest {

  @Test
  public void repeatedLabelsBecomeAnArrayAndShortPairsAreSkipped() {
    // The one-element Title pair has no value, so Title is missing from the expected fields.
    JsonObject media = JsonParser.parseString("{\"mediaId\":7,\"fields\":["
        + "{\"field_name_value_pair\":[\"Subject\",\"a\"]},"
        + "{\"field_name_value_pair\":[\"Subject\",\"b\"]},"
        + "{\"field_name_value_pair\":[\"Title\"]}]}").getAsJsonObject();
    JsonObject out = MediaExportJsonMapper.toSimplifiedNdjson(media);
    assertEquals("{\"mediaId\":7,\"collectionId\":null,\"fileName\":null,\"fields\":{\"Subject\":[\"a\",\"b\"]}}", out.toString());
  }
}
