/*
 * Reads paging and thumbnail-size request parameters as ints, falling back to a caller-supplied
 * default. Each ParamNames constant is also its request parameter name, so renaming a constant
 * changes which parameter is read.
 */
package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

/** The request parameters the screens send, read as numbers with a default. */
public class ParameterManager {

    public enum ParamNames { schemaEditor, pageSize, resolutionSize, offset }

    public static int getPageOffset(HttpServletRequest request, int defaultValue) {
        return getInt(request, ParamNames.offset, defaultValue);
    }

    public static int getPageSize(HttpServletRequest request, int defaultValue) {
        return getInt(request, ParamNames.pageSize, defaultValue);
    }

    public static int getResolutionSize(HttpServletRequest request, int defaultValue) {
        return getInt(request, ParamNames.resolutionSize, defaultValue);
    }

    private static int getInt(HttpServletRequest request, ParamNames name, int defaultValue) {
        // NumberUtils.toInt returns the default for a missing, empty or non-numeric value, so
        // offset=abc with default 0 gives 0; the enum's toString is its declared name.
        return NumberUtils.toInt(request.getParameter(name.toString()), defaultValue);
    }
}
