/*
 * Holds an error answer of the editor's REST services, a numeric code and a message, and is
 * written as the XML element error. Once constructed it exposes only getters.
 */
package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** An error answer of the editor's REST services. */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestError {

    /**
     * The code's meaning depends on whoever builds the error. With the no-argument constructor it
     * is 0.
     */
    private int code;
    private String message;

    public RestError() {
    }

    public RestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
