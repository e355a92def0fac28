package com.selmevia.inscribe.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** The kinds of media the AI service handles; in JSON the lower-case name ("image", "book", ...). */
public enum AiMediaType {
    IMAGE, AUDIO, VIDEO, PDF, BOOK, UNSUPPORTED;

    /** The type of a name in any case; an unknown or empty name is UNSUPPORTED. */
    @JsonCreator
    public static AiMediaType fromValue(String value) {
        if (value != null) {
            for (AiMediaType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return UNSUPPORTED;
    }

    @JsonValue
    public String toValue() {
        return name().toLowerCase();
    }
}
