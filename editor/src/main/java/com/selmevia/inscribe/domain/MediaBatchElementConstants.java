package com.selmevia.inscribe.domain;

/** The types of media batch elements: the media's own source file, or a supplemental file. */
public final class MediaBatchElementConstants {

    public enum BATCH_ELEMENT_TYPE { SOURCE, SUPPL }

    private MediaBatchElementConstants() {
    }
}
