package com.talrabex.webadmin.view;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes an object as the JSON body of the response. Returns null, so a handler that returns its
 * result has answered the request itself.
 */
public class JsonView {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static Object Render(Object data, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json;charset=UTF-8");
        try {
            MAPPER.writeValue(response.getOutputStream(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
