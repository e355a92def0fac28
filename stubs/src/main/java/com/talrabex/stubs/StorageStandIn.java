package com.talrabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the file storage that the editor's supplemental-file download links point at
 * ({@code media.supplDownloadUrl}; a plain stand-in, not the real storage). GET
 * {@code /storage/download?path=<file>} answers the file's bytes when it lies under the storage
 * folder, the system property {@code storage.dir} (default {@code /tmp/editor}); else 404.
 */
public class StorageStandIn implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String query = exchange.getRequestURI().getRawQuery();
			String path = null;
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("path=")) {
					path = URLDecoder.decode(pair.substring(5), "UTF-8");
				}
			}
			File root = new File(System.getProperty("storage.dir", "/tmp/editor")).getCanonicalFile();
			File file = path == null ? null : new File(path).getCanonicalFile();
			if (file == null || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		} finally {
			exchange.close();
		}
	}
}
