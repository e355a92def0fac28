/*
 * Sends the media's largest stored image file, base64-encoded, to the configured URL as JSON,
 * together with the feature names picked by number. It then turns the JSON answer into an
 * ImageAnalysis holding the transcript, landmarks, labels and positioned annotations. The Editor
 * given through setInscribe supplies the media XML and the base media directory, and setServiceUrl
 * must be called before any request. The short overload looks up the media XML itself and
 * delegates to the long one.
 */
package com.selmevia.orion.editor.domain.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmevia.inscribe.domain.AnnotationObj;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Image analysis of a media image by the vision service (setting {@code vision.url}): the largest
 * stored size of the media is sent with the requested features (1 labels, 2 text, 3 landmarks, 8
 * document text), and the labels, text, landmarks and regions it finds become an ImageAnalysis.
 */
public class GoogleVisionService {

    /**
     * Indexed by feature number; null slots are numbers with no feature and are skipped.
     */
    private static final String[] FEATURES = {null, "LABEL_DETECTION", "TEXT_DETECTION", "LANDMARK_DETECTION", null, null, null, null,
            "DOCUMENT_TEXT_DETECTION"};

    private String serviceUrl;
    private Editor inscribe;

    public void setServiceUrl(String serviceUrl) { this.serviceUrl = serviceUrl; }
    public void setInscribe(Editor inscribe) { this.inscribe = inscribe; }

    public ImageAnalysis requestAnalysis(InscribeMedia media, LunaCollectionId lcid, MediaVo mediaXml, List<Integer> features) throws Exception {
        File image = largestImage(lcid, mediaXml);
        JsonObject request = new JsonObject();
        // The whole file is read into memory and encoded, so the request grows with the size of
        // the largest stored image.
        request.addProperty("content", Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())));
        JsonArray types = new JsonArray();
        // For example, features [1, 4, 8, 12] send LABEL_DETECTION and DOCUMENT_TEXT_DETECTION.
        // Slot 4 is null, and 12 is past the table's nine entries. Null list entries are skipped
        // too.
        for (Integer f : features) {
            if (f != null && f < FEATURES.length && FEATURES[f] != null) types.add(FEATURES[f]);
        }
        request.add("features", types);
        JsonObject answer = post(request);

        ImageAnalysis analysis = new ImageAnalysis();
        // A missing text, landmarks or regions key leaves that part of the analysis empty, because
        // array() returns an empty array for an absent key.
        if (answer.has("text")) analysis.setTranscript(answer.get("text").getAsString());
        for (JsonElement landmark : array(answer, "landmarks")) analysis.getLandmarks().add(landmark.getAsString());
        // Every region becomes an annotation, and only those typed LABEL are also added to the
        // labels. Each region must carry description, type, x, y, width and height, and the answer
        // must carry width and height, because these are read without a presence check.
        for (JsonElement e : array(answer, "regions")) {
            JsonObject region = e.getAsJsonObject();
            String description = region.get("description").getAsString();
            if ("LABEL".equals(region.get("type").getAsString())) analysis.getLabels().add(description);
            AnnotationObj a = new AnnotationObj();
            a.setAnnotation(description);
            a.setType(region.get("type").getAsString());
            a.setSource("vision");
            a.setxPos(region.get("x").getAsInt());
            a.setyPos(region.get("y").getAsInt());
            a.setfWidth(region.get("width").getAsInt());
            a.setfHeight(region.get("height").getAsInt());
            // The image size comes from the top level of the answer and is the same for every
            // region; it gives the frame the region box is measured in.
            a.setImgWidth(answer.get("width").getAsInt());
            a.setImgHeight(answer.get("height").getAsInt());
            analysis.addAnnotation(a);
        }
        return analysis;
    }

    public ImageAnalysis requestAnalysis(InscribeMedia media, List<Integer> features) throws Exception {
        LunaCollectionId lcid = media.getLunaCollectionId();
        // Fetches the media XML through the editor, using the media's collection id and its id as
        // a string.
        return requestAnalysis(media, lcid, inscribe.getMediaXml(lcid, String.valueOf(media.getMediaId()), true), features);
    }

    /** The stored file of the media's largest size (under the media directory, its collection and batch, or its size and lps). */
    private File largestImage(LunaCollectionId lcid, MediaVo mediaXml) throws Exception {
        // First place looked: base media dir, then the unique collection id, then the batch id,
        // then the file name.
        File dir = new File(inscribe.getMediaManager().getBaseMediaDir(), lcid.getUniqueCollectionId() + File.separator + mediaXml.getBatchId());
        File largest = null;
        // Starts below any real size, so the first existing file is taken. A later file replaces
        // it only if its size is strictly larger, so ties keep the earlier one: existing sizes 2,
        // 5, 5 pick the first size-5 file.
        int size = -1;
        for (ImageResFile res : mediaXml.getMediaInfoList()) {
            File f = new File(dir, res.getResFileName());
            if (!f.isFile()) // where the desktop uploader puts its sizes (UploaderFileReceiveController): Size<n>/<lps>/
                f = new File(inscribe.getMediaManager().getBaseMediaDir(), "Size" + res.getResolutionSize() + File.separator + mediaXml.getLpsValue() + File.separator + res.getResFileName());
            if (f.isFile() && res.getResolutionSize() > size) {
                largest = f;
                size = res.getResolutionSize();
            }
        }
        // Thrown when no listed size exists in either place, including when the list is empty.
        if (largest == null) throw new java.io.FileNotFoundException("No image file of media " + mediaXml.getId() + " in " + dir);
        return largest;
    }

    private JsonObject post(JsonObject request) throws Exception {
        // Opens a fresh connection for each call, sending and receiving JSON. getInputStream
        // throws an IOException when the service answers with an error status, and the answer body
        // must be a JSON object.
        HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Gives an empty array for an absent key, so callers can loop without checks; a present key
     * whose value is not an array throws.
     */
    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }
}
