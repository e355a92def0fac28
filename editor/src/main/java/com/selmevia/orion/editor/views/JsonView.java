/*
 * Renders one Spring MVC model entry as the JSON body of a response. A null model, or no value
 * under OBJECT, yields "{}". Values that already are JSON text are written verbatim, and the rest
 * go through a shared Jackson mapper.
 */
package com.selmevia.orion.editor.views;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;

import org.springframework.web.servlet.View;

/** Writes the model's "object" as JSON (json-lib and Gson values as they print, anything else through Jackson). */
public class JsonView implements View {

    public static final String OBJECT = "object";

    /**
     * A single mapper serves every render; it is never reconfigured after construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String getContentType() {
        return "application/json;charset=UTF-8";
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The content type is set before getWriter is called, so its UTF-8 charset governs the
        // writer's encoding.
        response.setContentType(getContentType());
        Object object = model == null ? null : model.get(OBJECT);
        String json;
        if (object == null) {
            json = "{}";
        } else if (object instanceof JSON || object instanceof String || object instanceof com.google.gson.JsonElement) {
            json = object.toString();
        } else {
            json = MAPPER.writeValueAsString(object);
        }
        response.getWriter().write(json);
    }
}
