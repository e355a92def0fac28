package com.selmevia.orion.editor.web;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** Messages of the bundle in the request's locale; the key itself when the bundle lacks it. */
public class WebMessageManager {

    public static String getMessage(MessageManager.MessageKeys key, HttpServletRequest request) {
        Locale locale = request == null || request.getLocale() == null ? Locale.getDefault() : request.getLocale();
        try {
            return ResourceBundle.getBundle(MessageManager.BUNDLE, locale).getString(key.toString());
        } catch (MissingResourceException e) {
            return key.toString();
        }
    }

    /** The message with {0} filled in. */
    public static String getMessage(MessageManager.MessageKeys key, String arg, HttpServletRequest request) {
        return MessageFormat.format(getMessage(key, request), arg);
    }
}
