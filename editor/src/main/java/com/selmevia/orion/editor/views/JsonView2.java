package com.selmevia.orion.editor.views;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;

/** Writes an object as the JSON answer of a handler that has the response in hand; returns null (the request is handled). */
public class JsonView2 {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T Render(Object object, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json;charset=UTF-8");
        String json;
        if (object == null) {
            json = "{}";
        } else if (object instanceof JSON) {
            json = object.toString();
        } else {
            json = MAPPER.writeValueAsString(object);
        }
        response.getWriter().write(json);
        response.getWriter().flush();
        return null;
    }
}
