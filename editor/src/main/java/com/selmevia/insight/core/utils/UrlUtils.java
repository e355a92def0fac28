package com.selmevia.insight.core.utils;

/** Helpers for names that end up in addresses and file names (templates, collections). */
public class UrlUtils {

    /** The name with every character that is not a letter, digit, space, '-', '_' or '.' removed, trimmed; null stays null. */
    public static String sanitize(String value) {
        if (value == null) return null;
        return value.replaceAll("[^\\p{L}\\p{N} _.\\-]", "").trim();
    }
}
