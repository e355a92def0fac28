package com.selmevia.insight.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** Reading IIIF JSON (Presentation 3 resources and Change Discovery streams) over HTTP. */
public class IiifUtils {

	public static JSONObject readJson(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		con.setRequestProperty("Accept", "application/ld+json, application/json");
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("GET " + url + " answered " + con.getResponseCode());
			}
			try (InputStream in = con.getInputStream()) {
				return new JSONObject(IOUtils.toString(in, "UTF-8"));
			}
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Summary of a change-discovery (activity) stream: its id, type, label, totalItems and the
	 * endTime of its newest activity (the last item of its last page). A document without a "last"
	 * page is not a stream and gives a NullPointerException.
	 */
	public static Map<String, Object> getCollectionInfoFromUrl(URL url) throws IOException {
		JSONObject stream = readJson(url);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("id", stream.optString("id", url.toString()));
		info.put("type", stream.optString("type", null));
		info.put("label", stream.opt("label") == null ? null : stream.get("label").toString());
		info.put("totalItems", stream.opt("totalItems"));
		String lastPage = stream.optJSONObject("last").getString("id");
		info.put("lastPage", lastPage);
		JSONArray items = readJson(new URL(lastPage)).optJSONArray("orderedItems");
		if (items != null && items.length() > 0) {
			info.put("lastUpdate", items.getJSONObject(items.length() - 1).optString("endTime", null));
		}
		return info;
	}
}
