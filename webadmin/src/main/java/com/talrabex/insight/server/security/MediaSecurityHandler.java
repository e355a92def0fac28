/*
 * Serves requests for files under a configured media root after checking the path and the client's
 * rights. handleRequest resolves the requested path to a canonical file inside the root and takes
 * its second segment as the collection id. It then looks for a mapping between that collection and
 * any credential of an IP range holding the client address, and refuses a SizeN first segment
 * above the mapping's maxResolution. JPEG 2000 files requested with level or width are decoded to
 * a temporary JPEG through JPEG2KExtract; other files are sent as stored, and send may rotate
 * either. Subclasses reuse resolve, writeAccess and refuse for their own commands. configure must
 * run before any request, since mediaRoot is null until then.
 */
package com.talrabex.insight.server.security;

import com.talrabex.insight.core.jpeg2000.IJPEG2KDecodeParam;
import com.talrabex.insight.core.jpeg2000.JPEG2KCodec;
import com.talrabex.insight.core.jpeg2000.JPEG2KException;
import com.talrabex.insight.core.jpeg2000.JPEG2KExtract;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.EnhancedProperties;
import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.IpRange;
import com.talrabex.webadmin.service.CredentialCollectionMapService;
import com.talrabex.webadmin.service.CredentialCollectionMapServiceImpl;
import com.talrabex.webadmin.service.CredentialService;
import com.talrabex.webadmin.service.CredentialServiceImpl;
import com.talrabex.webadmin.service.IpRangeService;
import com.talrabex.webadmin.service.IpRangeServiceImpl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a media file from the media root: a stored file as it is, or a region of a JPEG 2000 file
 * at a level reduction and result size (parameters x, y, width, height, level, resultWidth,
 * resultHeight, as MediaIIIFServlet forwards them) as a JPEG, turned by rotation (90, 180, 270).
 * The path is "size folder/collection id/..."; the client's IP must lie in an IP range whose
 * credential is mapped to that collection, and a SizeN folder must not pass the mapping's
 * maxResolution.
 */
public class MediaSecurityHandler implements MediaSecurityConstants {

	/**
	 * matches() needs the whole segment, so Size3 yields 3 but Size3x or Size does not count as a
	 * size folder.
	 */
	private static final Pattern SIZE_FOLDER = Pattern.compile("Size(\\d+)");

	/**
	 * Set by configure; every request path is resolved against it.
	 */
	protected File mediaRoot;
	protected IpRangeService ipRangeService = new IpRangeServiceImpl();
	protected CredentialService credentialService = new CredentialServiceImpl();
	protected CredentialCollectionMapService credentialCollectionMapService = new CredentialCollectionMapServiceImpl();

	public static void debugOut(String msg, Context context) {
		Debug.debugOut("MSecHndlr(" + context.getClientIP() + "): " + msg, 2);
	}

	public void configure(EnhancedProperties props) {
		// When the key is missing, the default folder "media" is relative to the process working
		// directory.
		mediaRoot = new File(props.getProperty(MEDIA_ROOT, "media"));
	}

	public boolean handleRequest(Context context) throws IOException {
		String mediaFile = context.getMediaFile();
		File file = resolve(context, mediaFile);
		if (file == null)
			return true;
		// resolve guaranteed the canonical root plus a separator as prefix, so stripping it leaves
		// for example Size2/inst~coll~vc/a.jp2, with '/' separators for collectionOf and segments.
		String path = file.getPath().substring(mediaRoot.getCanonicalPath().length() + 1).replace(File.separatorChar, '/');
		CredentialCollectionMap access = collectionAccess(context, collectionOf(path));
		if (access == null)
			return refuse(context, "no credential of " + context.getClientIP() + " may see " + mediaFile);
		// A first segment such as JP2K skips the resolution check. Size4 with maxResolution 3
		// gives 4 > 3 and is refused; a null maxResolution means no limit.
		Matcher size = SIZE_FOLDER.matcher(segments(path)[0]);
		if (size.matches() && access.getMaxResolution() != null
				&& Integer.parseInt(size.group(1)) > access.getMaxResolution())
			return refuse(context, mediaFile + " is above the resolution allowed");
		// Checked only after the rights, so a client without access gets 403 rather than learning
		// whether the file exists.
		if (!file.isFile()) {
			context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND, mediaFile);
			return true;
		}
		// A missing or non-numeric value gives 0. send leaves any value other than 90, 180 or 270
		// unrotated.
		int rotation = context.getIntParameter("rotation", 0);
		// Only the presence of level or width matters, so even an empty width triggers decoding; a
		// JPEG 2000 file without either is sent as stored bytes.
		if (isJPEG2000(file) && (context.getParameter("level") != null || context.getParameter("width") != null)) {
			// A fresh temp file per request, deleted in finally whether extraction succeeds, fails
			// or throws IOException.
			File jpeg = File.createTempFile("media", ".jpg");
			try {
				JPEG2KExtract.extractImage(file.getPath(), jpeg.getPath(), decodeParam(context));
				send(context, jpeg, "image/jpeg", rotation);
			}
			catch (JPEG2KException e) {
				debugOut("decode failed: " + e, context);
				// String.valueOf turns a null message into "null" instead of failing.
				context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(e.getMessage()));
			}
			finally {
				jpeg.delete();
			}
		}
		else {
			// The container maps the file name to a MIME type; unknown names fall back to
			// octet-stream.
			String type = context.getServletContext().getMimeType(file.getName());
			send(context, file, type != null ? type : "application/octet-stream", rotation);
		}
		return true;
	}

	/** the region ("{top,left},{height,width}"), level reduction and result dimension of the request */
	protected IJPEG2KDecodeParam decodeParam(Context context) {
		IJPEG2KDecodeParam param = JPEG2KCodec.getDefaultJPEG2KDecodeParam();
		int width = context.getIntParameter("width", 0);
		int height = context.getIntParameter("height", 0);
		// x=10, y=20, width=300, height=200 becomes {20,10},{200,300}, top before left and height
		// before width. With neither size positive no region is set and the whole image is
		// decoded; a missing x or y becomes 0.
		if (width > 0 || height > 0)
			param.setRegion("{" + context.getIntParameter("y", 0) + "," + context.getIntParameter("x", 0) + "},{"
					+ height + "," + width + "}");
		// A missing or invalid level gives 0, full resolution.
		param.setLevelReductionFactor(context.getIntParameter("level", 0));
		int resultWidth = context.getIntParameter("resultWidth", 0);
		int resultHeight = context.getIntParameter("resultHeight", 0);
		// If only one side is given, the other is passed as 0.
		if (resultWidth > 0 || resultHeight > 0)
			param.setResultDimension("{" + resultHeight + "," + resultWidth + "}");
		return param;
	}

	/** the file of a media path, or null (and the request refused) when it lies outside the media root */
	protected File resolve(Context context, String mediaFile) throws IOException {
		// A blank path answers 400 and returns null, so the caller only has to stop.
		if (mediaFile == null || mediaFile.trim().length() == 0) {
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "mediaFile is missing");
			return null;
		}
		File root = mediaRoot.getCanonicalFile();
		// Canonicalising resolves .. and symbolic links, so a path such as ../x ends up outside
		// the root and fails the prefix test.
		File file = new File(root, mediaFile).getCanonicalFile();
		// The appended separator keeps a sibling such as media2 from passing as inside media. The
		// root itself fails too.
		if (!file.getPath().startsWith(root.getPath() + File.separator)) {
			refuse(context, mediaFile + " is outside the media root");
			return null;
		}
		return file;
	}

	/** the mapping of the collection to a credential of the client's IP ranges, or null */
	protected CredentialCollectionMap collectionAccess(Context context, String collectionId) {
		if (collectionId == null)
			return null;
		// Credentials are tried in the order credentialIds returns them, and the first mapping
		// found wins; its maxResolution is the one that applies.
		for (Integer credentialId : credentialIds(context.getClientIP())) {
			CredentialCollectionMap map = credentialCollectionMapService.getCredentialCollectionMap(credentialId, collectionId);
			if (map != null)
				return map;
		}
		return null;
	}

	/** a credential of the client's IP ranges that is mapped to the collection and may upload, or null */
	protected Credential writeAccess(Context context, String collectionId) {
		if (collectionId == null)
			return null;
		for (Integer credentialId : credentialIds(context.getClientIP())) {
			if (credentialCollectionMapService.getCredentialCollectionMap(credentialId, collectionId) == null)
				continue;
			Credential credential = credentialService.getCredential(credentialId);
			// A null uploadAllowed counts as not allowed, and the search moves on to the next
			// mapped credential.
			if (credential != null && Boolean.TRUE.equals(credential.getUploadAllowed()))
				return credential;
		}
		return null;
	}

	/** the credentials of the IP ranges that hold the address */
	protected List<Integer> credentialIds(String clientIP) {
		List<Integer> ids = new ArrayList<Integer>();
		for (IpRange range : ipRangeService.listIpRanges()) {
			Integer id = range.getCredentialsId();
			// Skips null, zero, negative and already-seen ids, keeping first-seen order; inRange
			// checks both bounds inclusively.
			if (id != null && id > 0 && !ids.contains(id) && inRange(clientIP, range.getStartIp(), range.getEndIp()))
				ids.add(id);
		}
		return ids;
	}

	static boolean inRange(String ip, String start, String end) {
		try {
			// getByName parses a literal address and looks up a host name. IPv4 gives 4 bytes and
			// IPv6 gives 16, and mixed lengths never match.
			byte[] address = InetAddress.getByName(ip).getAddress();
			byte[] low = InetAddress.getByName(start.trim()).getAddress();
			byte[] high = InetAddress.getByName(end.trim()).getAddress();
			if (address.length != low.length || address.length != high.length)
				return false;
			// Signum 1 reads the bytes as unsigned, so the byte 192 compares as 192 rather than as
			// a negative number.
			BigInteger value = new BigInteger(1, address);
			return value.compareTo(new BigInteger(1, low)) >= 0 && value.compareTo(new BigInteger(1, high)) <= 0;
		}
		catch (Exception e) {
			// Any parse or lookup failure, including a null bound whose trim throws, counts as
			// outside the range.
			return false;
		}
	}

	/** the collection id of a media path ("size folder/collection id/..."), or null */
	protected static String collectionOf(String mediaFile) {
		String[] segments = segments(mediaFile);
		// Fewer than three segments, as in Size2/a.jp2, leaves no collection folder and gives
		// null, which both access checks treat as no access.
		return segments.length >= 3 ? segments[1] : null;
	}

	private static String[] segments(String mediaFile) {
		// Leading slashes are dropped and runs of slashes collapse, so //Size2//c/a.jp2 splits
		// into Size2, c and a.jp2.
		return mediaFile.replaceAll("^/+", "").split("/+");
	}

	protected static boolean isJPEG2000(File file) {
		String name = file.getName().toLowerCase();
		// Case-insensitive extension test only; the content is not examined.
		return name.endsWith(".jp2") || name.endsWith(".jpx") || name.endsWith(".j2k") || name.endsWith(".j2c");
	}

	protected boolean refuse(Context context, String why) throws IOException {
		debugOut("refused: " + why, context);
		// Always 403 and true, so callers can return its result as the request being handled.
		context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
		return true;
	}

	protected void send(Context context, File file, String contentType, int rotation) throws IOException {
		HttpServletResponse response = context.getResponse();
		// ImageIO.read returns null for formats it cannot read; such a file falls through and is
		// sent unrotated with its own type. A rotated result is always JPEG and carries no content
		// length.
		if (rotation == 90 || rotation == 180 || rotation == 270) {
			BufferedImage image = ImageIO.read(file);
			if (image != null) {
				response.setContentType("image/jpeg");
				if (context.isContent())
					ImageIO.write(rotate(image, rotation), "jpg", response.getOutputStream());
				return;
			}
		}
		response.setContentType(contentType);
		response.setContentLength((int) file.length());
		// A HEAD request still gets the type and length but no body.
		if (context.isContent())
			Files.copy(file.toPath(), response.getOutputStream());
	}

	/** the image turned clockwise by 90, 180 or 270 degrees */
	static BufferedImage rotate(BufferedImage image, int degrees) {
		// 90 and 270 swap width and height; 180 keeps them.
		boolean swap = degrees != 180;
		int width = image.getWidth(), height = image.getHeight();
		// TYPE_INT_RGB has no alpha channel, so any transparency of the source is lost.
		BufferedImage turned = new BufferedImage(swap ? height : width, swap ? width : height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = turned.createGraphics();
		// Moves the origin to the canvas centre, turns clockwise (y grows downward), then shifts
		// back by half the source size so both centres meet. For example, 400x300 at 90 gives a
		// 300x400 canvas centred at (150,200).
		g.translate(turned.getWidth() / 2.0, turned.getHeight() / 2.0);
		g.rotate(Math.toRadians(degrees));
		g.translate(-width / 2.0, -height / 2.0);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return turned;
	}
}
