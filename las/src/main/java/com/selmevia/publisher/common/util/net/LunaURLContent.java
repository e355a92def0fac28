package com.selmevia.publisher.common.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Reads the text behind a media's full-text address: fullText gives the document as served,
 * bookText the words of a book's pages with their markup removed.
 */
public class LunaURLContent {

	protected int timeoutMillis = 30000;

	public String fullText(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeoutMillis);
		con.setReadTimeout(timeoutMillis);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("GET " + url + " answered " + con.getResponseCode());
			}
			try (InputStream in = con.getInputStream()) {
				return IOUtils.toString(in, "UTF-8");
			}
		} finally {
			con.disconnect();
		}
	}

	public String bookText(String url) throws IOException {
		String text = fullText(url);
		return text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}
}
