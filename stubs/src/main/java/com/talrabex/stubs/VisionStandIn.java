package com.talrabex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Stand-in for the image-analysis (vision) service behind the editor's {@code GoogleVisionService}
 * (a plain stand-in, not the real service). POST {@code /vision} with JSON
 * {@code {"content": <Base64 image>, "features": ["LABEL_DETECTION", ...]}} answers the image's
 * {@code width}, {@code height} and, for LABEL_DETECTION, one region per colour that covers at
 * least a tenth of the image ({@code {"type":"LABEL","description":<colour>,"x","y","width","height"}},
 * the bounding box of its pixels), plus the label "landscape" or "portrait". Text and landmark
 * detection find nothing here (no {@code text}, empty {@code landmarks}).
 */
public class VisionStandIn implements HttpHandler {

	private static final String[] NAMES = {"black", "white", "gray", "red", "green", "blue", "yellow", "cyan", "magenta"};
	private static final int[][] COLOURS = {{0, 0, 0}, {255, 255, 255}, {128, 128, 128}, {255, 0, 0}, {0, 160, 0}, {0, 0, 255},
			{255, 255, 0}, {0, 255, 255}, {255, 0, 255}};

	private final ObjectMapper json = new ObjectMapper();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			JsonNode request = json.readTree(exchange.getRequestBody());
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(request.path("content").asText())));
			if (image == null) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			ObjectNode answer = json.createObjectNode();
			answer.put("width", image.getWidth());
			answer.put("height", image.getHeight());
			answer.putArray("landmarks");
			ArrayNode regions = answer.putArray("regions");
			boolean labels = false;
			for (JsonNode f : request.path("features")) {
				labels |= "LABEL_DETECTION".equals(f.asText());
			}
			if (labels) {
				int w = image.getWidth(), h = image.getHeight();
				int[] count = new int[NAMES.length];
				int[][] box = new int[NAMES.length][] ;
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int c = nearest(image.getRGB(x, y));
						count[c]++;
						box[c] = box[c] == null ? new int[] {x, y, x, y}
								: new int[] {Math.min(box[c][0], x), Math.min(box[c][1], y), Math.max(box[c][2], x), Math.max(box[c][3], y)};
					}
				}
				for (int c = 0; c < NAMES.length; c++) {
					if (count[c] * 10 >= w * h) {
						ObjectNode region = regions.addObject();
						region.put("type", "LABEL");
						region.put("description", NAMES[c]);
						region.put("x", box[c][0]);
						region.put("y", box[c][1]);
						region.put("width", box[c][2] - box[c][0] + 1);
						region.put("height", box[c][3] - box[c][1] + 1);
					}
				}
				ObjectNode shape = regions.addObject();
				shape.put("type", "LABEL");
				shape.put("description", w >= h ? "landscape" : "portrait");
				shape.put("x", 0);
				shape.put("y", 0);
				shape.put("width", w);
				shape.put("height", h);
			}
			byte[] body = json.writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	private static int nearest(int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < COLOURS.length; i++) {
			long d = (long) (r - COLOURS[i][0]) * (r - COLOURS[i][0]) + (long) (g - COLOURS[i][1]) * (g - COLOURS[i][1])
					+ (long) (b - COLOURS[i][2]) * (b - COLOURS[i][2]);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}
}
