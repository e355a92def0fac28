package com.selmevia.orion.editor.views;

import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Writes the model's "record" (a JSON object) as the answer; with a "callback" of a plain
 * JavaScript name the answer is wrapped as callback(...) (JSONP).
 */
public class AutoSuggestView implements View {

    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");

    @Override
    public String getContentType() {
        return "application/json;charset=UTF-8";
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Object record = model.get("record");
        Object callback = model.get("callback");
        String json = record == null ? "{}" : record.toString();
        if (callback != null && CALLBACK_PATTERN.matcher(callback.toString()).matches()) {
            response.setContentType("application/javascript;charset=UTF-8");
            response.getWriter().write(callback + "(" + json + ")");
        } else {
            response.setContentType(getContentType());
            response.getWriter().write(json);
        }
    }
}
