/*
 * Immutable value that carries the resolved media type, the image URL to describe, and media used
 * as a fallback when the current-media lookup returns nothing.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.dto.AiMediaType;
import com.selmevia.orion.editor.domain.MediaVo;

final class AltTextSource {
    final AiMediaType mediaType;
    final String imageUrl;
    final MediaVo mediaVo;

    AltTextSource(AiMediaType mediaType, String imageUrl, MediaVo mediaVo) {
        this.mediaType = mediaType;
        this.imageUrl = imageUrl;
        this.mediaVo = mediaVo;
    }
}
