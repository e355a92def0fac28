package com.talrabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the library (viewer) server the editor exports collections and media records to
 * (001 LunaMediaCollectionExporter through LunaHttpClient; the real server can't be had). It keeps
 * what it is sent in memory and answers from it:
 * POST /library/login (form username, password: a user of {@code <stubs.data>/signin/users.properties}
 * with the role "system"; gives a session cookie, which every other request needs);
 * POST /library/template (a mediaCollection XML, stored by its id and sent back), GET /library/template
 * (the ids, one a line), GET or DELETE /library/template/{id};
 * POST /library/mediaRecord (a publisherMedia XML), POST /library/mediaRecords (a publisherMediaList),
 * PUT /library/mediaRecord (commit), DELETE /library/mediaRecord(s)/{ids, comma separated};
 * GET /library/mediaCollectionRecords/{collection id} (the number of its records), DELETE (all of them);
 * POST /library/annotation/create (an annotation XML, kept as sent by its canvasUri, or by its mediaId and tempId
 * when it has none, and answered as an "annotation" document), POST /library/annotation/remove, GET
 * /library/annotation (the kept ones).
 */
public class LibraryStandIn implements HttpHandler {

    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    public static final Map<String, String> templates = new ConcurrentHashMap<String, String>();
    /** record id (inst~coll~unique~object~media) -> collection id (inst~coll~unique) */
    public static final Map<String, String> records = new ConcurrentHashMap<String, String>();
    /** canvas URI -> the published annotation (book page transcriptions, AnnotationExporter) */
    public static final Map<String, String> annotations = new ConcurrentHashMap<String, String>();

    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring("/library".length());
            String[] p = path.replaceFirst("^/", "").split("/", 2);
            String what = p[0];
            String arg = p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : null;
            byte[] body = read(ex.getRequestBody());
            if (what.equals("login")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                if (!isSystemUser(form.get("username"), form.get("password"))) {
                    send(ex, 401, "text/plain", "refused");
                    return;
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                ex.getResponseHeaders().add("Set-Cookie", "LIBRARYSESSION=" + session + "; Path=/library");
                send(ex, 200, "text/plain", "ok");
                return;
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !sessions.contains(cookie.replaceFirst(".*LIBRARYSESSION=([^;]*).*", "$1"))) {
                send(ex, 401, "text/plain", "sign in first");
                return;
            }
            if (what.equals("template")) {
                if (method.equals("POST")) {
                    String xml = new String(body, StandardCharsets.UTF_8);
                    templates.put(text(parse(body).getDocumentElement(), "id"), xml);
                    send(ex, 200, "application/xml", xml);
                } else if (method.equals("GET") && arg == null) {
                    send(ex, 200, "text/plain", String.join("\n", new TreeMap<String, String>(templates).keySet()));
                } else if (method.equals("GET")) {
                    String xml = templates.get(arg);
                    send(ex, xml == null ? 404 : 200, "application/xml", xml == null ? "" : xml);
                } else if (method.equals("DELETE")) {
                    send(ex, templates.remove(arg) == null ? 404 : 200, "text/plain", "");
                } else {
                    send(ex, 405, "text/plain", "");
                }
            } else if (what.equals("mediaRecord") || what.equals("mediaRecords")) {
                if (method.equals("POST")) {
                    NodeList media = parse(body).getElementsByTagName("publisherMedia");
                    Element root = parse(body).getDocumentElement();
                    if (media.getLength() == 0) store(root);
                    for (int i = 0; i < media.getLength(); i++) store((Element) media.item(i));
                    send(ex, 200, "application/xml", new String(body, StandardCharsets.UTF_8));
                } else if (method.equals("PUT")) {
                    send(ex, 200, "text/plain", "committed");
                } else if (method.equals("DELETE") && arg != null) {
                    for (String id : arg.split(",")) records.remove(id);
                    send(ex, 200, "text/plain", "");
                } else {
                    send(ex, 405, "text/plain", "");
                }
            } else if (what.equals("annotation")) {
                Element a = method.equals("POST") ? parse(body).getDocumentElement() : null;
                // an image region's annotation has no canvas: its media and the editor's temp id name it
                String key = a == null ? null : text(a, "canvasUri").isEmpty() ? text(a, "mediaId") + "#" + text(a, "tempId") : text(a, "canvasUri");
                if (a != null && "create".equals(arg)) {
                    StringBuilder xml = new StringBuilder("<annotation>");
                    for (String field : new String[] { "mediaId", "canvasUri", "annotation", "type", "source" }) {
                        xml.append('<').append(field).append('>').append(escape(text(a, field))).append("</").append(field).append('>');
                    }
                    annotations.put(key, new String(body, StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", ""));
                    send(ex, 200, "application/xml", xml.append("</annotation>").toString());
                } else if (a != null && "remove".equals(arg)) {
                    send(ex, annotations.remove(key) == null ? 404 : 200, "text/plain", "");
                } else if (method.equals("GET") && arg == null) {
                    send(ex, 200, "application/xml", "<annotations>" + String.join("", new TreeMap<String, String>(annotations).values()) + "</annotations>");
                } else {
                    send(ex, 405, "text/plain", "");
                }
            } else if (what.equals("mediaCollectionRecords") && arg != null) {
                if (method.equals("GET")) {
                    long n = records.values().stream().filter(arg::equals).count();
                    send(ex, 200, "text/plain", String.valueOf(n));
                } else if (method.equals("DELETE")) {
                    records.values().removeIf(arg::equals);
                    send(ex, 200, "text/plain", "");
                } else {
                    send(ex, 405, "text/plain", "");
                }
            } else {
                send(ex, 404, "text/plain", "unknown: " + path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void store(Element media) {
        String collection = text(media, "institutionId") + "~" + text(media, "collectionId") + "~" + text(media, "uniqueCollectionId");
        records.put(collection + "~" + text(media, "objectId") + "~" + text(media, "mediaId"), collection);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

        private static String text(Element e, String child) {
        NodeList l = e.getElementsByTagName(child);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static boolean isSystemUser(String name, String password) throws IOException {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.data", "stubs/data"), "signin/users.properties"))) {
            users.load(in);
        }
        String line = name == null ? null : users.getProperty("user." + name);
        if (line == null) return false;
        String[] f = line.split("\\|", -1);
        return f.length > 4 && f[0].trim().equals(password) && (" " + f[4].trim() + " ").contains(" system ");
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> q = new TreeMap<String, String>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].length() > 0) q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
