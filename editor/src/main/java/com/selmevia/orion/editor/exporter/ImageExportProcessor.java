package com.selmevia.orion.editor.exporter;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.orion.editor.domain.MediaVo;

/**
 * Image paths of a media for export: the URL of the largest stored size the caller may see.
 */
public class ImageExportProcessor {

    /**
     * Returns {url, size} for the largest size of the media up to maxResolution (the SPS key of a
     * stored path filled from the collection), or null when the media has no such size.
     */
    public static Object[] buildImagePath(Collection collection, MediaVo mediaVo, int maxResolution) {
        if (mediaVo == null) {
            return null;
        }
        for (int size = maxResolution; size >= 0; size--) {
            String url = mediaVo.getUrlSize(size);
            if (url != null && url.length() > 0) {
                return new Object[] { collection == null ? url : MediaVo.fillSpsInUrl(url, collection), size };
            }
        }
        return null;
    }
}
