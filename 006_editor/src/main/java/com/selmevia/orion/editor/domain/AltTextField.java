package com.selmevia.orion.editor.domain;

/**
 * Constants for the AI-generated alt-text media field.
 */
public final class AltTextField {

    // Field identity
    public static final String NAME = "lunaalttext";
    public static final String DISPLAY_NAME = "Alt Text";

    // Generation type key
    public static final String GENERATION_TYPE = "alt_text";

    // Attribute keys
    public static final String SOURCE_ATTR = "source";   // e.g. "ai"
    public static final String SOURCE_AI   = "ai";

    /**
     * The private constructor prevents instantiation.
     */
    private AltTextField() {
        // Constants-only class
    }

    /**
     * Returns true if the given field name refers to the alt-text media field.
     * Comparison is case-insensitive and ignores surrounding whitespace.
     */
    public static boolean isAltTextField(String fieldName) {
        // Null gives false. A value like " LunaAltText " matches NAME.
        return fieldName != null && NAME.equalsIgnoreCase(fieldName.trim());
    }
}
