/*
 * Takes the JSON result of a finished AI job and pulls out an alt text string. It reads the
 * lunaalttext value of the first result object that did not fail, and falls back to a nested
 * rawResponse when that value is blank. The text is normalized into at most two sentences under a
 * character cap, then written to the media record through the inscribe Editor. An existing value
 * is kept unless the event asks to overwrite. Each path of persist ends by reporting one callback
 * on the caller's Outcome; a skipped write is also reported as saved.
 */
package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.event.AiJobCompletedEvent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AltTextPersister {
    private static final Logger logger = LoggerFactory.getLogger(AltTextPersister.class);
    /**
     * Every generation failure reported by this class carries this same detail, whether the text
     * was absent, unparsable or emptied by normalization.
     */
    private static final String MISSING_DETAIL = "alt text missing from AI response";

    @Resource(name = "inscribe")
    private Editor inscribe;

    /**
     * Reads the same property and default as the request builder's maxChars, so the cap stated in
     * the prompt matches the cap enforced here. The initializer applies when the value is not
     * injected.
     */
    @Value("${ai.altText.maxChars:350}")
    private int maxChars = 350;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }

    /**
     * Runs three stages: extract the text, normalize it, then load and save the media. A failure
     * in either of the first two stages becomes generationFailure. Any exception while loading or
     * saving becomes persistenceFailure. Only a completed write or a deliberate skip reaches
     * saved.
     */
    public void persist(AiJobCompletedEvent event, String resultJson, Outcome outcome) {
        String altText = extractStrictText(resultJson);
        if (StringUtils.isBlank(altText)) {
            outcome.generationFailure(MISSING_DETAIL);
            return;
        }
        String normalized;
        // Any RuntimeException from HTML parsing or regex work is reported as a generation failure
        // instead of escaping to the caller.
        try {
            normalized = normalize(altText, maxChars);
        } catch (RuntimeException ex) {
            logger.warn("Could not normalize AI alt text for job {} media {}: {}", event.getJobId(), event.getMediaId(),
                    ex.getMessage(), ex);
            outcome.generationFailure(MISSING_DETAIL);
            return;
        }
        // Normalization can empty non-blank input. For example, "**" loses its bold markers and
        // becomes "".
        if (StringUtils.isBlank(normalized)) {
            outcome.generationFailure(MISSING_DETAIL);
            return;
        }

        try {
            LunaCollectionId lunaCollectionId = event.getLunaCollectionId();
            // Tries the lookup with the boolean flag false first and repeats it with true only
            // when the first call returns null.
            MediaVo media = inscribe.getMediaXml(lunaCollectionId, event.getMediaId(), false, event.getUser(),
                    event.isSuperAdmin());
            if (media == null) {
                media = inscribe.getMediaXml(lunaCollectionId, event.getMediaId(), true, event.getUser(),
                        event.isSuperAdmin());
            }
            if (media == null) {
                // This exception is caught below, so a missing record is reported as a persistence
                // failure.
                throw new IllegalStateException("Media record not found: " + event.getMediaId());
            }
            // getOverwrite is a Boolean, and Boolean.TRUE.equals treats null as false. A skipped
            // write still falls through to outcome.saved().
            if (!Boolean.TRUE.equals(event.getOverwrite())
                    && StringUtils.isNotBlank(media.getFieldValueIgnoreCase("lunaalttext"))) {
                logger.info("Skipping AI alt text write for media {} because a value already exists", event.getMediaId());
            } else {
                media.setSingleField("lunaalttext", normalized, "ai");
                inscribe.saveMedia(lunaCollectionId, media, event.getUser(), "AI alt text added", false);
            }
        } catch (Exception ex) {
            logger.warn("AI alt text persistence failed for job {} media {}: {}", event.getJobId(), event.getMediaId(),
                    ex.getMessage(), ex);
            outcome.persistenceFailure("alt text");
            return;
        }
        outcome.saved();
    }

    /**
     * Returns null for blank or unparsable JSON and when no successful result object exists. A
     * lunaalttext value that is not a JSON string also counts as absent, because textOfField
     * accepts only textual nodes.
     */
    private String extractStrictText(String resultJson) {
        if (StringUtils.isBlank(resultJson)) {
            return null;
        }
        JsonNode first;
        try {
            first = firstSuccessfulObject(objectMapper.readTree(resultJson));
        } catch (IOException ex) {
            logger.debug("Could not parse AI alt text response: {}", ex.getMessage());
            return null;
        }
        if (first == null) {
            return null;
        }

        String value = textOfField(first, "lunaalttext");
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        // rawResponse is consulted only when the top-level object has no usable lunaalttext. It
        // goes through the same successful-object search as the outer JSON.
        JsonNode rawResponse = fieldIgnoreCase(first, "rawResponse");
        if (rawResponse != null) {
            JsonNode raw = rawResponse;
            // A textual rawResponse holds serialized JSON and is parsed a second time. A
            // structured rawResponse is searched as it is.
            if (rawResponse.isTextual()) {
                try {
                    raw = objectMapper.readTree(rawResponse.asText());
                } catch (IOException ex) {
                    logger.debug("Could not parse raw AI alt text response: {}", ex.getMessage());
                    return null;
                }
            }
            JsonNode rawResult = firstSuccessfulObject(raw);
            return rawResult == null ? null : textOfField(rawResult, "lunaalttext");
        }
        return null;
    }

    /**
     * Searches depth first and returns the first object that is neither a wrapper nor marked
     * failed. Array items are tried in order. For [{"status":"failed"},{"lunaalttext":"A dog"}],
     * the second object is returned.
     */
    private JsonNode firstSuccessfulObject(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isArray()) {
            for (JsonNode item : node) {
                JsonNode first = firstSuccessfulObject(item);
                if (first != null) {
                    return first;
                }
            }
            return null;
        }
        if (!node.isObject()) {
            return null;
        }
        JsonNode results = fieldIgnoreCase(node, "results");
        JsonNode result = fieldIgnoreCase(node, "result");
        // An object holding a results or result key counts as a wrapper even when that key's value
        // is JSON null. Only its children are searched, results before result, and the wrapper
        // itself is never returned.
        if (results != null || result != null) {
            JsonNode first = firstSuccessfulObject(results);
            return first != null ? first : firstSuccessfulObject(result);
        }
        String status = textOfField(node, "status");
        JsonNode error = fieldIgnoreCase(node, "error");
        // Status is compared case-insensitively and only when it is a string. Any non-null error
        // rejects the object if it is an object or array, or if its text is non-blank. A numeric
        // error of 0 has the text "0" and so rejects it.
        if ("failed".equalsIgnoreCase(status) || "error".equalsIgnoreCase(status)
                || "cancelled".equalsIgnoreCase(status) || "timeout".equalsIgnoreCase(status)
                || "not_found".equalsIgnoreCase(status)
                || "partially_failed".equalsIgnoreCase(status)
                || "persistence_failed".equalsIgnoreCase(status)
                || (error != null && !error.isNull()
                && (error.isContainerNode() || !error.asText().trim().isEmpty()))) {
            return null;
        }
        return node;
    }

    private String textOfField(JsonNode node, String name) {
        JsonNode value = fieldIgnoreCase(node, name);
        return value != null && value.isTextual() ? value.asText() : null;
    }

    /**
     * Scans the fields in order and returns the first key that matches regardless of case. Returns
     * null for missing nodes and for nodes that are not objects.
     */
    private JsonNode fieldIgnoreCase(JsonNode node, String name) {
        if (node == null || !node.isObject()) {
            return null;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (name.equalsIgnoreCase(field.getKey())) {
                return field.getValue();
            }
        }
        return null;
    }

    /**
     * Peels matching outer delimiters layer by layer and trims the inside after each layer. "\"'A
     * cat'\"" becomes "'A cat'" and then "A cat".
     */
    private static String stripWrappingPair(String text) {
        String result = text;
        while (result.length() >= 2) {
            char first = result.charAt(0);
            char last = result.charAt(result.length() - 1);
            boolean straightPair = first == last && "\"'*_".indexOf(first) >= 0;
            boolean curlyPair = (first == '\u201c' && last == '\u201d') || (first == '\u2018' && last == '\u2019');
            if (!straightPair && !curlyPair) {
                break;
            }
            String inner = result.substring(1, result.length() - 1);
            // Stops when the delimiter also occurs inside the text, so "'Bob's cat'" is left
            // whole. For curly pairs, either the opening or the closing mark found inside stops
            // the loop.
            if ((straightPair && inner.indexOf(first) >= 0)
                    || (curlyPair && (inner.indexOf(first) >= 0 || inner.indexOf(last) >= 0))) {
                break;
            }
            result = inner.trim();
        }
        return result;
    }

    /**
     * Jsoup text() removes tags, decodes entities and collapses whitespace. The later steps remove
     * markup, wrapping quotes and a leading "image of" phrase, then capitalize the first letter.
     * The result is cut to two sentences, then to the limit.
     */
    public static String normalize(String text, int maxChars) {
        if (text == null) {
            return null;
        }
        String normalized = Jsoup.parse(text).text();
        // Entities such as &lt;b&gt; decode to literal angle brackets in text(), so those
        // characters are dropped here.
        normalized = normalized.replace("<", "").replace(">", "");
        normalized = normalized.replaceAll("[\\p{Cntrl}\\p{Z}\\u0085]", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        // Strip common model markup before phrase cleanup.
        normalized = normalized.replaceFirst("^#+\\s*", "").replace("**", "").replace("__", "").replace("`", "").trim();

        // Remove wrapping quote layers, but not a quote that also occurs inside the text,
        // then drop a generic "image of" style preamble.
        normalized = stripWrappingPair(normalized);
        // "Image of a red barn." becomes "a red barn.", and the next step turns that into "A red
        // barn.".
        normalized = normalized.replaceFirst("(?i)^(?:image|picture|photo) of\\s+", "");
        if (!normalized.isEmpty()) {
            normalized = Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
        }

        // Keep at most two sentences.
        int sentences = 0;
        int secondEnd = -1;
        // The third sentence end found truncates the text to the end of the second. "A red barn.
        // Two cows graze. The sky is blue." becomes "A red barn. Two cows graze.". A trailing
        // fragment with no terminator is not counted as a sentence.
        for (int i = 0; i < normalized.length(); i++) {
            int end = sentenceEnd(normalized, i);
            if (end <= 0) {
                continue;
            }
            sentences++;
            if (sentences == 2) {
                secondEnd = end;
            } else if (sentences == 3) {
                normalized = normalized.substring(0, secondEnd).trim();
                break;
            }
            // Resumes the scan after the terminator and any closing quotes or brackets that
            // sentenceEnd consumed.
            i = end - 1;
        }

        // A maxChars of zero or less is treated as 1. In both truncation paths below, the returned
        // text never exceeds this limit.
        int limit = Math.max(1, maxChars);
        if (normalized.length() <= limit) {
            return normalized;
        }
        int sentenceEnd = -1;
        for (int i = 0; i < limit; i++) {
            int end = sentenceEnd(normalized, i);
            if (end > 0 && end <= limit) {
                sentenceEnd = end;
                i = end - 1;
            }
        }
        // A sentence boundary is preferred only when it keeps at least 60% of the limit. With
        // limit 350, an end at 250 is kept, while an end at 150 falls through to cutting at a
        // word.
        if (sentenceEnd >= limit * 0.6) {
            return normalized.substring(0, sentenceEnd).trim();
        }
        // Cuts at the last space before the limit, or at limit - 1 when no such space exists. The
        // result therefore has at most limit - 1 characters plus the single-character ellipsis.
        int lastSpace = normalized.lastIndexOf(' ', limit - 1);
        int cut = lastSpace > 0 ? lastSpace : limit - 1;
        return normalized.substring(0, cut).trim() + "\u2026";
    }

    /**
     * The pipes on both ends let contains("|word|") match whole entries only, including the first
     * and last. An empty word produces "||", which never matches.
     */
    private static final String ABBREVIATIONS =
            "|dr|mr|mrs|ms|prof|st|mt|no|nos|vol|fig|jr|sr|co|inc|ltd|rev|gen|col|capt|lt|sgt|ca|approx|vs|etc|";

    /**
     * Returns the index just past the terminator and any closing quotes or brackets, or -1. A
     * terminator at the very end of the text always counts as an end. Elsewhere it must be
     * followed by whitespace.
     */
    private static int sentenceEnd(String text, int index) {
        char ch = text.charAt(index);
        if (ch != '.' && ch != '!' && ch != '?') {
            return -1;
        }
        int end = index + 1;
        while (end < text.length() && "'\"\u2019\u201d)]".indexOf(text.charAt(end)) >= 0) {
            end++;
        }
        if (end < text.length()) {
            if (!Character.isWhitespace(text.charAt(end))) {
                return -1;
            }
            int next = end;
            while (next < text.length() && Character.isWhitespace(text.charAt(next))) {
                next++;
            }
            // The next visible character must be uppercase, a digit, or an opening quote or
            // bracket. Otherwise "e.g. a cat" and similar cases do not end a sentence.
            if (next < text.length() && !Character.isUpperCase(text.charAt(next))
                    && !Character.isDigit(text.charAt(next))
                    && "'\"\u2018\u201c([".indexOf(text.charAt(next)) < 0) {
                return -1;
            }
            // Known abbreviations and short runs of initials do not end a sentence.
            if (ch == '.') {
                int start = index;
                while (start > 0 && Character.isLetter(text.charAt(start - 1))) {
                    start--;
                }
                String word = text.substring(start, index);
                if (ABBREVIATIONS.contains("|" + word.toLowerCase(java.util.Locale.ROOT) + "|")) {
                    return -1;
                }
                // A single-letter word before the period is treated as an initial unless it closes
                // a run of four or more uppercase letter-period pairs. In "J.R.R. Tolkien", the
                // last period sees a run of 3, so it is not an end.
                if (word.length() == 1) {
                    int run = 1;
                    int j = start - 1;
                    while (j >= 1 && text.charAt(j) == '.' && Character.isUpperCase(text.charAt(j - 1))) {
                        run++;
                        j -= 2;
                    }
                    if (run < 4) {
                        return -1;
                    }
                }
            }
        }
        return end;
    }

    /**
     * Callback that receives the single result of persist. From this class, persistenceFailure is
     * always called with "alt text".
     */
    public interface Outcome {
        void saved();

        void generationFailure(String detail);

        void persistenceFailure(String detail);
    }
}
