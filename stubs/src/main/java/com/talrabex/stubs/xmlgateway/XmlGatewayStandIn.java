/*
 * Answers an XML request body from records.xml, which is parsed again for each request. A
 * collections request lists each collection's cid and name. A search request keeps the records of
 * the named collections, or of all collections when none is named, optionally only the one
 * objectid/imageid pair. A record is kept when its whole text contains every lower-cased keyword
 * as a substring, so empty keywords match every record. Paging is 1-based: start 3 with pagesize 2
 * returns hits 3 and 4, while total counts all hits, and a start below 1 is raised to 1. Any
 * failure, such as a missing start or pagesize attribute, gives status 400 with the message in an
 * error element.
 */
package com.talrabex.stubs.xmlgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XML search gateway that 010's SimpleSearch servlet posts its requests to (the
 * gateway itself can't be had). It answers from local data, {@code <stubs.data>/xmlgateway/records.xml}:
 * {@code <gatewayData><collection cid name><record objectid imageid><field name>text</field>...}.
 * <ul>
 * <li>{@code <cindiRequest type="collections"/>} gives {@code <collections><collection cid name/>...}.</li>
 * <li>{@code <cindiRequest type="search">} with {@code <searchCollection cid/>}s (none: all), an optional
 * {@code <record objectid imageid/>} and {@code <query keywords start pagesize includeFullData/>} gives
 * {@code <searchResults total start pagesize><record cid objectid imageid><field name>...}: the records
 * whose fields hold every keyword (case-insensitive), in data order, from start (1-based) on; only the
 * title field unless includeFullData is true.</li>
 * </ul>
 * A request it can't read gets status 400 and {@code <error>message</error>}.
 */
public class XmlGatewayStandIn implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Document answer;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(System.getProperty("stubs.data", "stubs/data"), "xmlgateway/records.xml")).getDocumentElement();
            if ("collections".equals(request.getAttribute("type")))
                answer = collections(data);
            else if ("search".equals(request.getAttribute("type")))
                answer = search(request, data);
            else
                throw new IllegalArgumentException("unknown request type: " + request.getAttribute("type"));
        } catch (Exception e) {
            status = 400;
            answer = newDocument();
            answer.appendChild(answer.createElement("error")).setTextContent(String.valueOf(e.getMessage()));
        }
        byte[] body = serialize(answer);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Document collections(Element data) {
        Document doc = newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("collections"));
        for (Element c : children(data, "collection")) {
            Element e = (Element) root.appendChild(doc.createElement("collection"));
            e.setAttribute("cid", c.getAttribute("cid"));
            e.setAttribute("name", c.getAttribute("name"));
        }
        return doc;
    }

    private static Document search(Element request, Element data) {
        Set<String> cids = new HashSet<String>();
        NodeList searchCollections = request.getElementsByTagName("searchCollection");
        for (int i = 0; i < searchCollections.getLength(); i++)
            cids.add(((Element) searchCollections.item(i)).getAttribute("cid"));
        Element wanted = (Element) request.getElementsByTagName("record").item(0);
        Element query = (Element) request.getElementsByTagName("query").item(0);
        if (query == null)
            throw new IllegalArgumentException("search request without query");
        String[] keywords = query.getAttribute("keywords").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int start = Math.max(1, Integer.parseInt(query.getAttribute("start")));
        int pagesize = Integer.parseInt(query.getAttribute("pagesize"));
        boolean fullData = Boolean.parseBoolean(query.getAttribute("includeFullData"));

        List<Element[]> hits = new ArrayList<Element[]>();
        for (Element c : children(data, "collection")) {
            if (!cids.isEmpty() && !cids.contains(c.getAttribute("cid")))
                continue;
            for (Element r : children(c, "record")) {
                if (wanted != null && !(r.getAttribute("objectid").equals(wanted.getAttribute("objectid"))
                        && r.getAttribute("imageid").equals(wanted.getAttribute("imageid"))))
                    continue;
                String text = r.getTextContent().toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String k : keywords)
                    all &= text.contains(k);
                if (all)
                    hits.add(new Element[] {c, r});
            }
        }

        Document doc = newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("searchResults"));
        root.setAttribute("total", String.valueOf(hits.size()));
        root.setAttribute("start", String.valueOf(start));
        root.setAttribute("pagesize", String.valueOf(pagesize));
        for (int i = start - 1; i < hits.size() && i < start - 1 + pagesize; i++) {
            Element c = hits.get(i)[0], r = hits.get(i)[1];
            Element e = (Element) root.appendChild(doc.createElement("record"));
            e.setAttribute("cid", c.getAttribute("cid"));
            e.setAttribute("collectionName", c.getAttribute("name"));
            e.setAttribute("objectid", r.getAttribute("objectid"));
            e.setAttribute("imageid", r.getAttribute("imageid"));
            for (Element f : children(r, "field"))
                if (fullData || "title".equals(f.getAttribute("name")))
                    e.appendChild(doc.importNode(f, true));
        }
        return doc;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName()))
                list.add((Element) nodes.item(i));
        return list;
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] serialize(Document doc) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
