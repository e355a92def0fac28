package com.selmevia.orion.editor.domain.service;

import com.selmevia.orion.editor.domain.MediaVo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Determines the transcribable type for a given {@link MediaVo}.
 */
public final class MediaTypeClassifier {

    /** Classification result for a media item. */
    public enum TranscribableType {
        /** A book. */
        BOOK,
        /** A single image file. */
        IMAGE,
        /** Anything else. */
        OTHER
    }

    /** File extensions treated as directly-transcribable images. */
    private static final Set<String> IMAGE_EXTENSIONS;

    static {
        // Entries must be lowercase, because the extension is lowercased before the lookup.
        IMAGE_EXTENSIONS = new HashSet<String>(
                Arrays.asList("png", "jpeg", "jpg", "jp2", "gif", "webp",
                              "tif", "tiff", "bmp", "sid"));
    }

    private MediaTypeClassifier() {
        // utility class
    }

    /**
     * Classifies the supplied media item.
     *
     * @param mediaVo the media to classify; {@code null} yields {@link TranscribableType#OTHER}.
     * @return the appropriate {@link TranscribableType}.
     */
    public static TranscribableType classify(MediaVo mediaVo) {
        if (mediaVo == null) {
            return TranscribableType.OTHER;
        }
        // The book check runs first, so a book is BOOK whatever its file name.
        if (mediaVo.isBook()) {
            return TranscribableType.BOOK;
        }
        String ext = extractExtension(mediaVo.getFileName());
        // Null, blank or dotless names give "", which is not in the set, so they fall through to
        // OTHER.
        if (IMAGE_EXTENSIONS.contains(ext)) {
            return TranscribableType.IMAGE;
        }
        return TranscribableType.OTHER;
    }

    private static String extractExtension(String fileName) {
        if (StringUtils.isBlank(fileName) || fileName.indexOf('.') < 0) {
            return "";
        }
        // Only the text after the last dot counts, e.g. "scan.final.TIF" gives "tif". A trailing
        // dot gives "".
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }
}
