package com.talrabex.stubs.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AI generation service the editor calls ({@code lunaAi.hostAddress}, a plain
 * stand-in, not the real service; no model runs). Under its context path {@code /lunaai/library}:
 * <ul>
 * <li>POST {@code /generate}: the result of the request body at once;</li>
 * <li>POST {@code /generate/async} → {@code {"jobId"}}; GET {@code /result/{jobId}}: the first poll
 * of a job answers {@code {"status":"running"}}, every later one its result (404 unknown job);</li>
 * <li>POST {@code /generate/stream}: the result's text as server-sent events, one sentence each;</li>
 * <li>GET {@code /book-summary-capabilities}: {@code <stubs.data>/ai/capabilities.json}.</li>
 * </ul>
 * A result is built from what the request carries: the media's file name (its image or source URL),
 * the title and record data of {@code fieldValues}, the asked generation types and page indices.
 * It holds one item: {@code mediaId}, {@code status} success, {@code summary}, the text again under
 * {@code summaryFieldName}, a {@code transcription} for a transcription request and
 * {@code pageTranscriptions} (one per page) for {@code page_transcription}/{@code page_ocr}.
 */
public class AiServiceStandIn implements HttpHandler {

    private static final String BASE = "/lunaai/library";
    private static final Pattern TITLE = Pattern.compile("(?m)^Title: (.*)$");

    private final ObjectMapper mapper = new ObjectMapper();
    /** job id to the request body; a job id in polled has been polled once */
    private final Map<String, JsonNode> jobs = new ConcurrentHashMap<>();
    private final Map<String, Boolean> polled = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
            if ("POST".equals(ex.getRequestMethod()) && "/generate".equals(op)) {
                send(ex, 200, "application/json", mapper.writeValueAsString(result(readBody(ex))));
            } else if ("POST".equals(ex.getRequestMethod()) && "/generate/async".equals(op)) {
                String jobId = UUID.randomUUID().toString();
                jobs.put(jobId, readBody(ex));
                send(ex, 200, "application/json", mapper.writeValueAsString(mapper.createObjectNode().put("jobId", jobId)));
            } else if ("GET".equals(ex.getRequestMethod()) && op.startsWith("/result/")) {
                String jobId = op.substring("/result/".length());
                JsonNode request = jobs.get(jobId);
                if (request == null) {
                    send(ex, 404, "application/json", "{\"status\":\"not_found\"}");
                } else if (polled.put(jobId, Boolean.TRUE) == null) {
                    send(ex, 200, "application/json", "{\"status\":\"running\",\"jobId\":\"" + jobId + "\"}");
                } else {
                    send(ex, 200, "application/json", mapper.writeValueAsString(result(request)));
                }
            } else if ("POST".equals(ex.getRequestMethod()) && "/generate/stream".equals(op)) {
                StringBuilder events = new StringBuilder();
                for (String sentence : text(readBody(ex)).split("(?<=\\.) ")) {
                    events.append("data: ").append(sentence).append("\n\n");
                }
                send(ex, 200, "text/event-stream", events.toString());
            } else if ("GET".equals(ex.getRequestMethod()) && "/book-summary-capabilities".equals(op)) {
                File file = new File(System.getProperty("stubs.data", "stubs/data"), "ai/capabilities.json");
                send(ex, 200, "application/json", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "no such service: " + op);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The result of a generation request: one item built from the request. */
    ObjectNode result(JsonNode request) throws IOException {
        String text = text(request);
        ObjectNode item = mapper.createObjectNode();
        item.put("mediaId", request.path("mediaId").asText());
        item.put("status", "success");
        item.put("mediaType", mediaType(request));
        item.put("summary", text);
        String field = request.path("summaryFieldName").asText("");
        if (!field.isEmpty()) {
            item.put(field, text);
        }
        String types = request.path("generationType").toString().toLowerCase();
        if (types.contains("page_transcription") || types.contains("page_ocr")) {
            ArrayNode pages = item.putArray("pageTranscriptions");
            for (JsonNode index : pageIndices(request)) {
                pages.addObject().put("pageIndex", index.asInt())
                        .put("text", "Page " + (index.asInt() + 1) + " of " + fileName(request) + ".");
            }
        } else if (types.contains("transcription")) {
            item.putObject("transcription").put("status", "succeeded").put("text", "Text of " + fileName(request) + ".");
        }
        ObjectNode wrapper = mapper.createObjectNode();
        wrapper.putArray("results").add(item);
        return wrapper;
    }

    /** Alt text: "Image <file> of <title>."; else a summary of the title and the record data. */
    String text(JsonNode request) throws IOException {
        String fieldValues = request.path("fieldValues").asText("");
        Matcher m = TITLE.matcher(fieldValues);
        String title = m.find() && !"(none)".equals(m.group(1).trim()) ? m.group(1).trim() : null;
        if (request.path("generationType").toString().contains("alt_text")) {
            return "Image " + fileName(request) + (title == null ? "" : " of " + title) + ".";
        }
        String data = fieldValues.replaceAll("\\s+", " ").trim();
        return "Summary of " + fileName(request) + (title == null ? "" : " (" + title + ")") + "."
                + (data.isEmpty() ? "" : " Data: " + (data.length() > 200 ? data.substring(0, 200) : data) + ".");
    }

    private JsonNode pageIndices(JsonNode request) {
        JsonNode indices = request.path("pageIndices");
        if (indices.size() == 0 && request.path("media").size() > 0) {
            JsonNode item = request.path("media").get(0);
            indices = item.path("pageIndices");
            if (indices.size() == 0) {
                ArrayNode all = mapper.createArrayNode();
                for (JsonNode page : item.path("bookPackage").path("pages")) {
                    all.add(page.path("pageIndex").asInt());
                }
                indices = all;
            }
        }
        return indices;
    }

    private String mediaType(JsonNode request) {
        JsonNode item = request.path("media").path(0);
        return item.isMissingNode() ? "IMAGE" : item.path("mediaType").asText("IMAGE");
    }

    /**
     * The last path part of the request's image or source URL, or of its {@code path} parameter when it has
     * one (the storage's {@code /storage/download?path=<file>}); "media" when there is none.
     */
    private String fileName(JsonNode request) throws IOException {
        String url = request.path("imageUrls").path(0).asText("");
        if (url.isEmpty()) {
            url = request.path("media").path(0).path("sourceUrl").asText("");
        }
        Matcher path = Pattern.compile("[?&]path=([^&#]*)").matcher(url);
        url = path.find() ? URLDecoder.decode(path.group(1), "UTF-8") : url.replaceAll("[?#].*$", "");
        String name = url.substring(url.lastIndexOf('/') + 1);
        return name.isEmpty() ? "media" : name;
    }

    private JsonNode readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
        }
        return mapper.readTree(body.size() == 0 ? "{}" : body.toString("UTF-8"));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
