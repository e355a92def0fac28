package com.talrabex.las.util;

import com.talrabex.las.LASException;

import java.util.Properties;

/**
 * Throws LASExceptions that carry an error code and the message the error properties give for it
 * (the properties are set on refresh by RefreshListener; with none set, the code is the message).
 */
public class ExceptionUtil {

    protected static Properties errorProperties = null;

    public static void setErrorProperties(Properties properties) {
        errorProperties = properties;
    }

    public static Properties getErrorProperties() {
        return errorProperties;
    }

    /**
     * Returns the message for the code, or the code itself when no message is defined.
     */
    public static String getMessage(String code) {
        String message = null;
        if (errorProperties != null && code != null) {
            message = errorProperties.getProperty(code);
        }
        return message != null ? message : code;
    }

    public static void throwLASException(String code) throws LASException {
        throwLASException(code, null);
    }

    /**
     * Always throws: the exception's error code is the code, its message the code's message
     * followed by the detail when one is given.
     */
    public static void throwLASException(String code, String detail) throws LASException {
        String message = getMessage(code);
        if (detail != null) {
            message = message + ": " + detail;
        }
        LASException le = new LASException(message);
        le.setErrorCode(code);
        throw le;
    }
}
