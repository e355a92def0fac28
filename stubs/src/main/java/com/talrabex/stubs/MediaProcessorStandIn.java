package com.talrabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrabex.insight.server.ImageFile;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

/**
 * Stand-in for the media processor that the editor's {@code MediaProcessingManager} registers
 * uploads with (a plain stand-in, not the real processor). Under its context path
 * ({@code /mediaprocessor}), answers in Java serialization:
 * <ul>
 * <li>{@code ?cmd=register&supportedFormats=&duration=&collectionId=&batchId=[&userId=]} → a ticket (String);</li>
 * <li>{@code ?cmd=uploadmedia&ticket=} with one multipart file → the {@code List<ImageFile>} of the
 * sizes it made, then a {@code JSONObject} with the file's metadata. Sizes 0..3 (longest side at most
 * 96, 256, 768 and 1600 pixels) are written as JPEG files {@code <name>-Size<n>.jpg} in
 * {@code <media dir>/<unique collection id>/<batch id>/}, the media directory being the system
 * property {@code mediaProcessor.dir} (the editor's {@code media.baseMediaDir}, default
 * {@code <java.io.tmpdir>/editor/media}). A file that is not an image of a supported format gives an
 * empty list.</li>
 * </ul>
 */
public class MediaProcessorStandIn implements HttpHandler {

	private static final int[] SIZES = {96, 256, 768, 1600};

	private final Map<String, Map<String, String>> tickets = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = exchange.getRequestBody().read(buf)) > 0; ) {
				in.write(buf, 0, n);
			}
			byte[] body = in.toByteArray();
			String cmd = query.get("cmd");
			Object[] answer;
			if ("register".equals(cmd)) {
				String ticket = UUID.randomUUID().toString();
				tickets.put(ticket, query);
				answer = new Object[] {ticket};
			} else if ("uploadmedia".equals(cmd) && tickets.containsKey(query.get("ticket"))) {
				answer = process(tickets.get(query.get("ticket")), exchange.getRequestHeaders().getFirst("Content-Type"), body);
			} else {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				for (Object o : answer) {
					out.writeObject(o);
				}
			}
			exchange.sendResponseHeaders(200, bytes.size());
			try (OutputStream out = exchange.getResponseBody()) {
				bytes.writeTo(out);
			}
		} finally {
			exchange.close();
		}
	}

	private Object[] process(Map<String, String> registration, String contentType, byte[] body) throws IOException {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int headerEnd = text.indexOf("\r\n\r\n");
		String header = text.substring(0, headerEnd);
		int end = text.lastIndexOf("\r\n--" + boundary);
		byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end < 0 ? body.length : end);
		String path = header.substring(header.indexOf("filename=\"") + 10, header.lastIndexOf('"'));
		String name = new File(path).getName();
		String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String base = name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));

		List<ImageFile> files = new ArrayList<>();
		String formats = registration.getOrDefault("supportedFormats", "");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
		if (image == null || (!formats.isEmpty() && !Arrays.asList(formats.toLowerCase().split("[,; ]+")).contains(ext))) {
			return new Object[] {files, new JSONObject()};
		}
		String lcid = registration.getOrDefault("collectionId", "");
		String unique = lcid.substring(lcid.lastIndexOf('~') + 1);
		File dir = new File(System.getProperty("mediaProcessor.dir", System.getProperty("java.io.tmpdir") + "/editor/media"),
				unique + "/" + registration.get("batchId"));
		dir.mkdirs();
		for (int size = 0; size < SIZES.length; size++) {
			double scale = Math.min(1.0, (double) SIZES[size] / Math.max(image.getWidth(), image.getHeight()));
			int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			File out = new File(dir, base + "-Size" + size + ".jpg");
			ImageIO.write(scaled, "jpg", out);
			files.add(new ImageFile(new Dimension(w, h), size, out.getAbsolutePath(), ImageFile.getFormatTypeToInt("jpg"), 1, out.getName()));
		}
		JSONObject metadata = new JSONObject();
		metadata.put("fileName", name);
		metadata.put("fileSize", content.length);
		metadata.put("format", ext);
		metadata.put("width", image.getWidth());
		metadata.put("height", image.getHeight());
		return new Object[] {files, metadata};
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}
}
