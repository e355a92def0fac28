package com.selmevia.orion.editor.domain.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Reshapes a per-media JSON document into a more compact form
 * intended for NDJSON exports.
 *
 * <p>The input looks like:
 * <pre>
 * {
 *   "fileName": "...",
 *   "mediaId": "...",
 *   "collectionId": "...",
 *   "fields": [
 *     { "field_name_value_pair": ["label", "value"] },
 *     ...
 *   ]
 * }
 * </pre>
 *
 * <p>The output is:
 * <pre>
 * {
 *   "mediaId": "...",
 *   "collectionId": "...",
 *   "fileName": "...",
 *   "fields": { "label": "value", ... }
 * }
 * </pre>
 *
 * <p>Repeated labels are aggregated into a JSON array under a single key.
 */
public final class MediaExportJsonMapper {

    private MediaExportJsonMapper() {
        // utility class
    }

    /**
     * Reshapes a single editor-style media JSON document into the simplified
     * NDJSON shape described on the class javadoc.
     *
     * @param mediaJson editor media JSON; must not be {@code null}.
     * @return simplified NDJSON-shaped {@link JsonObject}.
     */
    public static JsonObject toSimplifiedNdjson(JsonObject mediaJson) {
        JsonObject out = new JsonObject();
        // Keys are added in this order so the output lists the ids and file name before "fields",
        // since a JsonObject keeps insertion order. A missing key comes back as null, which Gson
        // stores as JSON null, so the key is still written.
        out.add("mediaId", mediaJson.get("mediaId"));
        out.add("collectionId", mediaJson.get("collectionId"));
        out.add("fileName", mediaJson.get("fileName"));

        JsonObject fieldsOut = new JsonObject();
        // A missing or non-array "fields" gives an empty "fields" object instead of failing.
        JsonArray fields = mediaJson.has("fields") && mediaJson.get("fields").isJsonArray()
                ? mediaJson.getAsJsonArray("fields")
                : new JsonArray();

        for (JsonElement fieldEl : fields) {
            if (!fieldEl.isJsonObject()) {
                continue;
            }
            JsonObject fieldObj = fieldEl.getAsJsonObject();
            JsonArray pair = fieldObj.has("field_name_value_pair")
                    && fieldObj.get("field_name_value_pair").isJsonArray()
                    ? fieldObj.getAsJsonArray("field_name_value_pair")
                    : null;
            // Pairs with fewer than two entries are skipped. Entries after the second are ignored.
            if (pair == null || pair.size() < 2) {
                continue;
            }

            String name = safeString(pair.get(0));
            String value = safeString(pair.get(1));
            // Blank or null labels are dropped. A null value is kept as "" below.
            if (isBlank(name)) {
                continue;
            }

            JsonPrimitive valueElement = new JsonPrimitive(value == null ? "" : value);
            JsonElement existing = fieldsOut.get(name);
            // The first value for a label is stored as a plain string. A second one turns it into
            // an array, e.g. "a" then "b" gives ["a","b"], and later ones are appended.
            if (existing == null) {
                fieldsOut.add(name, valueElement);
            } else if (existing.isJsonArray()) {
                existing.getAsJsonArray().add(valueElement);
            } else {
                JsonArray values = new JsonArray();
                values.add(existing);
                values.add(valueElement);
                fieldsOut.add(name, values);
            }
        }

        out.add("fields", fieldsOut);
        return out;
    }

    /**
     * JSON null becomes Java null. A primitive gives its string form, e.g. 5 gives "5". An object
     * or array gives its JSON text.
     */
    private static String safeString(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            return el.getAsString();
        }
        return el.toString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
