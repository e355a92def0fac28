/*
 * Answers HTTP requests from local files. A GET on the manifest path builds a IIIF Presentation 2
 * manifest from the page labels in a .pages file. A POST on the book-package path returns the same
 * pages as a JSON package, but first checks an HS256 bearer token against the system user's
 * password in signin/users.properties. Every canvas and package page gets the fixed size 1000 by
 * 1400, and no image is read. A missing book gives 404. A bad token gives 401, and that check
 * comes before the book lookup. Any exception gives 500 with its text.
 */
package com.talrabex.stubs.library;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the library's IIIF side for books (a plain stand-in, not the real server), under two
 * context paths:
 * <ul>
 * <li>GET {@code /luna/servlet/iiif/m/<id>/manifest}: a IIIF v2 manifest of the book whose pages
 * are listed, one label a line, in {@code <stubs.data>/library/books/<media id>.pages} (the media
 * id is the last {@code ~} part of {@code <id>}); 404 for a book without such a file;</li>
 * <li>POST {@code /internal/ai/book-package/<collection>/<media>} (JSON {@code maxPages}): the book
 * package of the same pages, only with a Bearer token signed HS256 with the system user's password
 * (SHA-256 of it when shorter than 32 bytes) whose claims name this collection and media and that
 * has not expired; else 401.</li>
 * </ul>
 */
public class IiifBookStandIn implements HttpHandler {

    private static final Pattern MANIFEST = Pattern.compile("^/luna/servlet/iiif/m/([^/]+)/manifest$");
    private static final Pattern PACKAGE = Pattern.compile("^/internal/ai/book-package/([^/]+)/([^/]+)$");

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher manifest = MANIFEST.matcher(path);
            Matcher pkg = PACKAGE.matcher(path);
            if (manifest.matches() && "GET".equals(method)) {
                List<String> pages = pages(manifest.group(1));
                if (pages == null) {
                    send(ex, 404, "text/plain", "no such item");
                } else {
                    send(ex, 200, "application/json", mapper.writeValueAsString(manifest(base(ex) + "/luna/servlet/iiif/", manifest.group(1), pages)));
                }
            } else if (pkg.matches() && "POST".equals(method)) {
                String body = body(ex);
                List<String> pages = pages(pkg.group(2));
                if (!tokenOk(ex.getRequestHeaders().getFirst("Authorization"), pkg.group(1), pkg.group(2))) {
                    send(ex, 401, "text/plain", "bad token");
                } else if (pages == null) {
                    send(ex, 404, "text/plain", "no such book");
                } else {
                    send(ex, 200, "application/json", mapper.writeValueAsString(bookPackage(base(ex), pkg.group(2), pages, mapper.readTree(body))));
                }
            } else {
                send(ex, 404, "text/plain", "no such service: " + path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private ObjectNode manifest(String iiifBase, String id, List<String> pages) {
        ObjectNode m = mapper.createObjectNode();
        m.put("@context", "http://iiif.io/api/presentation/2/context.json");
        m.put("@id", iiifBase + "m/" + id + "/manifest");
        m.put("@type", "sc:Manifest");
        ArrayNode canvases = m.putArray("sequences").addObject().put("@type", "sc:Sequence").putArray("canvases");
        for (int i = 0; i < pages.size(); i++) {
            ObjectNode canvas = canvases.addObject();
            canvas.put("@id", iiifBase + "m/" + id + "/canvas/c1/page" + i).put("@type", "sc:Canvas").put("label", pages.get(i))
                    .put("width", 1000).put("height", 1400);
            canvas.putArray("images").addObject().put("@type", "oa:Annotation").putObject("resource")
                    .put("@id", iiifBase + "image/" + id + "/" + i + "/full/full/0/default.jpg").put("@type", "dctypes:Image")
                    .putObject("service").put("@id", iiifBase + "image/" + id + "/" + i);
        }
        return m;
    }

    private ObjectNode bookPackage(String base, String mediaId, List<String> pages, JsonNode request) {
        int max = request.path("maxPages").asInt(pages.size());
        ObjectNode p = mapper.createObjectNode();
        p.put("packageId", mediaId + "-" + pages.size());
        p.put("totalPages", pages.size());
        ArrayNode list = p.putArray("pages");
        for (int i = 0; i < pages.size() && i < max; i++) {
            list.addObject().put("pageIndex", i).put("label", pages.get(i)).put("width", 1000).put("height", 1400)
                    .put("imageUrl", base + "/luna/servlet/iiif/image/" + mediaId + "/" + i + "/full/full/0/default.jpg");
        }
        return p;
    }

    /** The page labels of the book (media id = last ~ part of the id), or null. */
    private List<String> pages(String id) throws IOException {
        String mediaId = id.substring(id.lastIndexOf('~') + 1);
        File file = new File(data(), "library/books/" + mediaId + ".pages");
        if (!mediaId.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
            return null;
        }
        List<String> pages = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                pages.add(line.trim());
            }
        }
        return pages;
    }

    private boolean tokenOk(String authorization, String collectionId, String mediaId) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        String password = user("system") == null ? null : user("system")[0];
        if (parts.length != 3 || password == null) {
            return false;
        }
        byte[] key = password.getBytes(StandardCharsets.UTF_8);
        if (key.length < 32) {
            key = MessageDigest.getInstance("SHA-256").digest(key);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
            return false;
        }
        JsonNode header = mapper.readTree(Base64.getUrlDecoder().decode(parts[0]));
        JsonNode claims = mapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
        return "HS256".equals(header.path("alg").asText()) && collectionId.equals(claims.path("collectionId").asText())
                && mediaId.equals(claims.path("mediaId").asText()) && claims.path("exp").asLong() * 1000 > System.currentTimeMillis();
    }

    /** The fields of a user of the sign-in users file, or null. */
    private String[] user(String name) throws IOException {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(data(), "signin/users.properties"))) {
            users.load(in);
        }
        String line = users.getProperty("user." + name);
        if (line == null) {
            return null;
        }
        String[] fields = line.split("\\|", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }

    private static File data() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
