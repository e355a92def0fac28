/*
 * Turns a parsed IIIF presentation manifest into an ordered list of page metadata records. The
 * IIIF 2 layout (sequences[0].canvases) is tried first, and the IIIF 3 layout (top-level items) is
 * read only when that yields no pages. Both walks filter entries through the same canvas check,
 * read id and label with shared helpers, take the image service URL from the first image of each
 * canvas, and leave fallbackImageUrl null. The class holds no state. Absent JSON paths resolve to
 * MissingNode rather than null, so lookups on missing fields do not throw.
 */
package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class IiifManifestParser {

    private IiifManifestParser() {
    }

    /**
     * A v2 manifest whose canvases are all rejected by isIiifCanvas also falls through to the v3
     * reader, and the result is empty when neither layout matches.
     */
    public static List<BookPageMetadataService.BookPageMetadata> parsePages(JsonNode root) {
        List<BookPageMetadataService.BookPageMetadata> v2Pages = parseIiifV2Pages(root);
        if (!v2Pages.isEmpty()) {
            return v2Pages;
        }
        return parseIiifV3Pages(root);
    }

    private static List<BookPageMetadataService.BookPageMetadata> parseIiifV2Pages(JsonNode root) {
        JsonNode sequences = root.path("sequences");
        if (!sequences.isArray() || sequences.size() == 0) {
            return Collections.emptyList();
        }
        JsonNode canvases = sequences.get(0).path("canvases");
        if (!canvases.isArray()) {
            return Collections.emptyList();
        }

        List<BookPageMetadataService.BookPageMetadata> pages = new ArrayList<>();
        // Counts only accepted canvases, so skipped entries leave no gaps: canvases [valid,
        // rejected, valid] get pageIndex 0 and 1.
        int idx = 0;
        for (JsonNode canvas : canvases) {
            if (!isIiifCanvas(canvas)) {
                continue;
            }
            BookPageMetadataService.BookPageMetadata page = new BookPageMetadataService.BookPageMetadata();
            page.pageIndex = idx;
            page.canvasId = readCanvasId(canvas);
            page.label = readCanvasLabel(canvas, idx);
            // asInt(0) gives 0 when the field is absent or cannot be read as a number.
            page.width = canvas.path("width").asInt(0);
            page.height = canvas.path("height").asInt(0);
            page.iiifImageServiceUrl = extractIiifServiceFromV2Canvas(canvas);
            page.fallbackImageUrl = null;
            pages.add(page);
            idx++;
        }
        return pages;
    }

    private static List<BookPageMetadataService.BookPageMetadata> parseIiifV3Pages(JsonNode root) {
        JsonNode items = root.path("items");
        if (!items.isArray()) {
            return Collections.emptyList();
        }

        List<BookPageMetadataService.BookPageMetadata> pages = new ArrayList<>();
        int idx = 0;
        for (JsonNode canvas : items) {
            if (!isIiifCanvas(canvas)) {
                continue;
            }
            JsonNode body = extractV3Body(canvas);
            BookPageMetadataService.BookPageMetadata page = new BookPageMetadataService.BookPageMetadata();
            page.pageIndex = idx;
            page.canvasId = readCanvasId(canvas);
            page.label = readCanvasLabel(canvas, idx);

            // The canvas size wins. When the canvas has none, the first annotation body's size is
            // used, and 0 when both are missing.
            page.width = canvas.path("width").asInt(body.path("width").asInt(0));
            page.height = canvas.path("height").asInt(body.path("height").asInt(0));

            page.iiifImageServiceUrl = extractIiifServiceFromServiceNode(body.path("service"));
            page.fallbackImageUrl = null;
            pages.add(page);
            idx++;
        }
        return pages;
    }

    /**
     * Follows canvas.items[0].items[0].body and returns MissingNode at any missing step, so
     * callers can keep calling path on the result.
     */
    private static JsonNode extractV3Body(JsonNode canvas) {
        JsonNode annoPages = canvas.path("items");
        if (!annoPages.isArray() || annoPages.size() == 0) {
            return MissingNode.getInstance();
        }
        JsonNode annotations = annoPages.get(0).path("items");
        if (!annotations.isArray() || annotations.size() == 0) {
            return MissingNode.getInstance();
        }
        return annotations.get(0).path("body");
    }

    private static String readCanvasId(JsonNode canvas) {
        String id = textValue(canvas, "@id");
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        id = textValue(canvas, "id");
        return StringUtils.isNotBlank(id) ? id : null;
    }

    private static boolean isIiifCanvas(JsonNode canvas) {
        // Entries without a usable id are rejected outright, which also keeps them out of page
        // numbering.
        if (canvas == null || !canvas.isObject() || StringUtils.isBlank(readCanvasId(canvas))) {
            return false;
        }
        String type = textValue(canvas, "type");
        String atType = textValue(canvas, "@type");
        // Each type field may be absent, but when present it must end in Canvas, ignoring case:
        // @type sc:Canvas and type Canvas both pass, while type Range fails.
        return (StringUtils.isBlank(type) || StringUtils.endsWithIgnoreCase(type, "Canvas"))
                && (StringUtils.isBlank(atType) || StringUtils.endsWithIgnoreCase(atType, "Canvas"));
    }

    private static String readCanvasLabel(JsonNode canvas, int fallbackIndex) {
        JsonNode label = canvas.path("label");
        if (label.isTextual()) {
            return StringUtils.defaultIfBlank(label.asText(), String.valueOf(fallbackIndex + 1));
        }
        String atValue = textValue(label, "@value");
        if (StringUtils.isNotBlank(atValue)) {
            return atValue;
        }
        JsonNode none = label.path("none");
        // A blank first entry under none returns the index fallback at once, without scanning
        // other languages.
        if (none.isArray() && none.size() > 0 && none.get(0).isTextual()) {
            return StringUtils.defaultIfBlank(none.get(0).asText(), String.valueOf(fallbackIndex + 1));
        }
        if (label.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = label.fields();
            while (fields.hasNext()) {
                JsonNode values = fields.next().getValue();
                if (!values.isArray()) {
                    continue;
                }
                for (JsonNode value : values) {
                    if (value.isTextual() && StringUtils.isNotBlank(value.asText())) {
                        return value.asText();
                    }
                }
            }
        }
        return String.valueOf(fallbackIndex + 1);
    }

    private static String extractIiifServiceFromV2Canvas(JsonNode canvas) {
        JsonNode images = canvas.path("images");
        if (!images.isArray() || images.size() == 0) {
            return null;
        }
        JsonNode resource = images.get(0).path("resource");
        return extractIiifServiceFromServiceNode(resource.path("service"));
    }

    private static String extractIiifServiceFromServiceNode(JsonNode serviceNode) {
        if (serviceNode == null || serviceNode.isMissingNode() || serviceNode.isNull()) {
            return null;
        }
        JsonNode node = serviceNode;
        if (node.isArray()) {
            if (node.size() == 0) {
                return null;
            }
            node = node.get(0);
        }
        if (node.isTextual()) {
            return node.asText();
        }
        String id = textValue(node, "@id");
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        id = textValue(node, "id");
        return StringUtils.isNotBlank(id) ? id : null;
    }

    /**
     * Returns null for missing, null or non-string fields, never the text form of a number.
     */
    private static String textValue(JsonNode node, String fieldName) {
        JsonNode val = node.path(fieldName);
        return val.isTextual() ? val.asText() : null;
    }
}
