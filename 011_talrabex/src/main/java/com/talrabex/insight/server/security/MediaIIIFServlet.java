/*
 * Turns IIIF-style image paths into internal media requests. doGet peels quality.format, rotation,
 * size and region off the end of the path info, one slash at a time. It rebuilds the identifier
 * from what is left and forwards to /srvr?mediaFile=... with x, y, width, height, level, result
 * size and rotation parameters. A region of "full" forwards to a Size4 jpg instead. The debugOut
 * overloads log at level 2 unless told otherwise, with a fixed tag, or with the client IP when a
 * Context is given.
 */
package com.talrabex.insight.server.security;

import com.talrabex.insight.server.Debug;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MediaIIIFServlet extends HttpServlet {

	public static void debugOut(String msg) {
		debugOut(msg, null, 2);
	}

	public static void debugOut(String msg, Context context) {
		debugOut(msg, context, 2);
	}

	public static void debugOut(String msg, Context context, int level) {
		if (context == null) {
			Debug.debugOut("MediaSecurityHandler: " + msg, level);
		}
		else {
			Debug.debugOut("MSecHndlr(" + context.getClientIP() + "): " + msg, level);
		}

	}



	/**
	 * Parses an IIIF image request path (identifier/region/size/rotation/quality.format)
	 * and forwards it as a media file request.
	 *
	 * @return void
	 * @see javax.servlet.http.HttpServlet
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		// getPathInfo returns null when the request carries no extra path; the first lastIndexOf
		// then throws, and the catch below answers 400.
		String url = request.getPathInfo();
debugOut("**********url = " + url);
		try {
			// Segments come off right to left. For "/a~b~c~d~e/0,0,512,512/300,/90/default.jpg"
			// the segments are quality "default", format "jpg", rotation "90", size "300,", region
			// "0,0,512,512" and url "/a~b~c~d~e".
			int i = url.lastIndexOf("/");
			// quality
			String quality = url.substring(i+1, url.indexOf(".", i));
debugOut("quality = " + quality);

			// format
			String format = url.substring(url.indexOf(".", i)+1);
debugOut("format = " + format);

			url = url.substring(0, i);
			i = url.lastIndexOf("/");
			// rotation
			String rotation = url.substring(i+1);
debugOut("rotation = " + rotation);
			int rot = 0;
			if (rotation != null) {
				// A rotation that is not an integer throws here and ends in the 400 branch.
				rot = Integer.parseInt(rotation);
			}

			url = url.substring(0, i);
debugOut("url  = " + url);
			i = url.lastIndexOf("/");
			// size
			String size = url.substring(i+1);
debugOut("size = " + size);

			url = url.substring(0, i);

			i = url.lastIndexOf("/");
			// region
			String region = url.substring(i+1);
debugOut("region = " + region);

			url = url.substring(0, i);

			int j = url.lastIndexOf("/");

			// url
debugOut("url = " + url);
			// every '~' from the third one on becomes a path separator
			int k = url.indexOf("~");
			// In "/a~b~c~d~e" the tildes sit at 2, 4 and 6, so j is 6 and the identifier becomes
			// "/a~b~c/d/e". With fewer than three tildes j is -1, substring throws, and the
			// request gets 400.
			i = url.indexOf("~", k+1);
			j = url.indexOf("~", i+1);
			StringBuilder b = new StringBuilder();
			b.append(url.substring(0, j));
			b.append(url.substring(j).replaceAll("~", "/"));

debugOut("identifier = " + b);

			int width = 0;
			int height = 0;
			int x = 0;
			int y = 0;

			StringBuilder forwardTo = new StringBuilder("/srvr?mediaFile=");
			String s = "Size0";

			if (format.equalsIgnoreCase("jp2"))
				s = "JP2K";
			else
				s = "Size4";

			s = "JP2K";
			String f = "jp2";

			// Only a four-part region sets the values. A part that fails to parse is logged and
			// stays 0, and other region words fall through with all four at 0.
			if (region.indexOf(",") > 0) {
				// region = <x>,<y>,<width>,<height>
				String[] parts = region.split(",");
				if (parts != null && parts.length == 4) {
					try {
						x = Integer.parseInt(parts[0]);
					}
					catch (Exception ex) {
						debugOut("******" + ex.toString());
					}
					try {
						y = Integer.parseInt(parts[1]);
					}
					catch (Exception ex) {
						debugOut("******" + ex.toString());
					}
					try {
						width = Integer.parseInt(parts[2]);
					}
					catch (Exception ex) {
						debugOut("******" + ex.toString());
					}
					try {
						height = Integer.parseInt(parts[3]);
					}
					catch (Exception ex) {
						debugOut("******" + ex.toString());
					}
				}
			}
			else if ("full".equals(region)) {
				// no region: forward straight to the full size jpg
				forwardTo.append("Size4").append("/").append(b).append(".jpg");
				// Only a positive rotation is passed on; 0 and negative values are dropped.
				if (rot > 0)
					forwardTo.append("&rotation=").append(rot);
				request.getRequestDispatcher(forwardTo.toString()).forward(request, response);
				return;
			}

			// The JP2K prefix is added only when the region gave a positive width or height.
			if (width > 0 || height > 0)
				forwardTo.append(s);
			forwardTo.append(b);

			// f is fixed to "jp2" above, so the extension never follows the requested format.
			forwardTo.append(".").append(f);

			// x and y default to 0, so these are always sent unless a region part parsed as
			// negative.
			if (x >= 0) forwardTo.append("&x=").append(x);
			if (y >= 0) forwardTo.append("&y=").append(y);
			if (width > 0) forwardTo.append("&width=").append(width);
			if (height > 0) forwardTo.append("&height=").append(height);

			forwardTo.append("&level=").append(0);

			if (size.indexOf(",") >= 0) {
				// size = <width>,<height>
				String[] parts = size.split(",");
				int rwidth = 0;
				int rheight = 0;
				if (parts != null && parts.length > 0) {
					try {
						rwidth = Integer.parseInt(parts[0]);
					}
					catch (Exception ex) {
						debugOut("******" + ex.toString());
					}
					try {
						// A size such as "300," splits into one part, since split drops trailing
						// empties. parts[1] then throws, is logged, and only resultWidth=300 is
						// sent.
						rheight = Integer.parseInt(parts[1]);
					}
					catch (Exception ex) {
						debugOut("******" + ex.toString());
					}
					if (rwidth > 0) forwardTo.append("&resultWidth=").append(rwidth);
					if (rheight > 0) forwardTo.append("&resultHeight=").append(rheight);
				}
			}

			if (rot > 0)
				forwardTo.append("&rotation=").append(rot);


debugOut("mediaUrl = " + forwardTo.toString());
			RequestDispatcher dispatcher =
				request.getRequestDispatcher(forwardTo.toString());
			dispatcher.forward(request, response);
		}
		catch (Exception ex) {
			// Failures anywhere above land here and the response gets status 400 with no body.
			ex.printStackTrace();
			Debug.debugOutAlways("IIIF Request error******" + ex.toString());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

	}

}
