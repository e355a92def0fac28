package com.talrabex.las.web.servlet.view;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Writes a map, a list or a string to the response as JSON (UTF-8). */
public class SimpleJsonView {

	protected static final ObjectMapper mapper = new ObjectMapper();

	public void renderJson(Object data, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		mapper.writeValue(response.getOutputStream(), data);
	}
}
