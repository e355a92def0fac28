package com.talrabex.insight.server.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrabex.insight.server.InsightVersion;
import com.talrabex.stubs.StandInServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media servlets as webadmin's web.xml maps them, in Jetty on a free port (with its JSPs), over a
 * media root of images made here; the access rows are this test's own in the media database. Sign-in
 * goes to the sign-in stand-in, started here with a users file made here.
 */
public class MediaServletsTest {

	/**
	 * Colours of two opposite quadrants of the test image; the pixel checks below map back into
	 * one of these two quadrants.
	 */
	private static final Color TOP_LEFT = new Color(200, 60, 60), BOTTOM_RIGHT = new Color(200, 200, 60);
	/**
	 * A per-run prefix, so the collection ids and credential names of one run never meet those of
	 * another in the shared database. nanoTime modulo 1000000 gives at most six digits, as in
	 * t9~482913.
	 */
	private static final String RUN = "t9~" + (System.nanoTime() % 1000000);
	/**
	 * Three lcids: MINE and SCRATCH go to the local client's credential, OTHERS only to another
	 * address range.
	 */
	private static final String MINE = RUN + "~1", OTHERS = RUN + "~2", SCRATCH = RUN + "~3";

	private static File base, media;
	private static Server server;
	private static HttpServer standIns;
	private static String url;
	/**
	 * Ids of the two credentials inserted by start; stop reads them to delete their rows.
	 */
	private static int[] credentials = new int[2];

	@BeforeClass
	public static void start() throws Exception {
		base = Files.createTempDirectory("media-test").toFile();
		media = new File(base, "media");
		new File(base, "temp").mkdirs();
		// A 512x384 image split into four 256x192 quadrants: TOP_LEFT, green, blue and
		// BOTTOM_RIGHT.
		BufferedImage image = new BufferedImage(512, 384, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setColor(TOP_LEFT); g.fillRect(0, 0, 256, 192);
		g.setColor(new Color(60, 200, 60)); g.fillRect(256, 0, 256, 192);
		g.setColor(new Color(60, 60, 200)); g.fillRect(0, 192, 256, 192);
		g.setColor(BOTTOM_RIGHT); g.fillRect(256, 192, 256, 192);
		g.dispose();
		for (String collection : new String[] {MINE, OTHERS}) {
			File jp2 = new File(media, "JP2K/" + collection + "/img/photo.jp2");
			jp2.getParentFile().mkdirs();
			// ImageIO.write returns false when no JPEG 2000 writer is on the classpath, so the
			// assertion stops setup instead of leaving the file missing.
			assertTrue(ImageIO.write(image, "jpeg2000", jp2));
		}
		// Only MINE gets a stored JPEG, which the full-size IIIF test expects back byte for byte.
		File jpg = new File(media, "Size4/" + MINE + "/img/photo.jpg");
		jpg.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", jpg);
		File conf = new File(base, "MediaSecurityServlet.conf");
		FileUtils.writeStringToFile(conf, "MediaRoot=" + media.getPath() + "\n", StandardCharsets.UTF_8);
		File override = new File(base, "override-web.xml");
		// The override descriptor gives named servlets of web.xml init parameters that point into
		// this test's folders.
		FileUtils.writeStringToFile(override, "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
				+ servlet("MediaSecurityServlet", "ConfigurationFile", conf.getPath())
				+ servlet("JPEG2KExtractServlet", "sourceDir", media.getPath() + "/JP2K")
				+ servlet("JPEG2KExtractServlet", "outDir", base.getPath() + "/temp")
				+ servlet("temp", "resourceBase", base.getPath() + "/temp") + "</web-app>", StandardCharsets.UTF_8);

		try (Connection db = db()) {
			// 127.0.0.1 may see and upload to MINE and SCRATCH; only 10.0.0.x may see OTHERS
			credentials[0] = access(db, "127.0.0.1", "127.0.0.1", MINE, SCRATCH);
			credentials[1] = access(db, "10.0.0.0", "10.0.0.255", OTHERS);
		}

		new File(base, "signin").mkdir();
		FileUtils.writeStringToFile(new File(base, "signin/users.properties"), "ssl.required = false\n"
				+ "user.system = system-secret | 100 | S | C | system |\n"
				+ "user.harbourmaster = harbour-pass | 8 | Media | Admin | superadmin | *\n", StandardCharsets.UTF_8);
		System.setProperty("stubs.data", base.getPath());
		// Opening a server socket on port 0 and closing it yields a free port, which is handed on
		// through the stubs.port property.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("stubs.port", String.valueOf(s.getLocalPort()));
		}
		// stubs.data points at base, which holds the signin/users.properties written above.
		standIns = StandInServer.start(Integer.getInteger("stubs.port"));

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/webadmin");
		// Webapp classes load from the test classpath first, so the compiled main classes are the
		// ones served.
		webapp.setParentLoaderPriority(true);
		// A servlet that fails to start makes server.start throw, so setup fails as a whole.
		webapp.setThrowUnavailableOnStartupException(true);
		webapp.addOverrideDescriptor(override.getPath());
		// Adds annotation processing to the server's configuration list, ahead of the
		// jetty-web.xml step.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				AnnotationConfiguration.class.getName());
		// Only JSTL jars of the container classpath are scanned, so the JSPs find their tag
		// libraries.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/webadmin";
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each server is stopped only if start got far enough to create it.
		if (server != null)
			server.stop();
		if (standIns != null)
			standIns.stop(0);
		try (Connection db = db(); Statement s = db.createStatement()) {
			// Rows that point at a credential are deleted first, the credential row itself last.
			for (int id : credentials) {
				s.executeUpdate("DELETE FROM CREDENTIALCOLLECTIONMAP WHERE credentialId = " + id);
				s.executeUpdate("DELETE FROM IPRANGES WHERE credentialsId = " + id);
				s.executeUpdate("DELETE FROM CREDENTIALS WHERE id = " + id);
			}
		}
		FileUtils.deleteDirectory(base);
	}

	@Test
	public void iiifRegionComesBackAsJpegOfThatRegionAndSize() throws Exception {
		// The region at 192,128 of size 128x128 straddles the quadrant corner at 256,192 and is
		// scaled to 64x64, half size. Pixel 12,12 maps to 216,152 in the top-left quadrant, and
		// 52,52 maps to 296,232 in the bottom-right one.
		HttpURLConnection c = open("/iiif/" + MINE + "~img~photo/192,128,128,128/64,64/0/default.jpg");
		assertEquals(200, c.getResponseCode());
		assertEquals("image/jpeg", c.getContentType());
		BufferedImage region = ImageIO.read(c.getInputStream());
		assertEquals(64, region.getWidth());
		assertEquals(64, region.getHeight());
		assertNear(TOP_LEFT, region.getRGB(12, 12));
		assertNear(BOTTOM_RIGHT, region.getRGB(52, 52));
	}

	@Test
	public void iiifSizeOfOnlyAHeightGivesThatHeight() throws Exception {
		// Only a height is given, so the width is left to the server and just the height is
		// checked.
		HttpURLConnection c = open("/iiif/" + MINE + "~img~photo/192,128,128,128/,64/0/default.jpg");
		assertEquals(200, c.getResponseCode());
		assertEquals(64, ImageIO.read(c.getInputStream()).getHeight());
	}

	@Test
	public void iiifPathWithoutAFormatIsABadRequest() throws Exception {
		// The last segment has no extension to name the output format.
		assertEquals(400, open("/iiif/" + MINE + "~img~photo/full/full/0/default").getResponseCode());
	}

	@Test
	public void srvrGivesTheWholeImageAtAReducedLevel() throws Exception {
		// Level 2 halves the image twice, from 512x384 to 128x96; pixel 100,80 maps to 400,320 in
		// the bottom-right quadrant.
		HttpURLConnection c = open("/srvr?mediaFile=JP2K/" + MINE + "/img/photo.jp2&level=2");
		assertEquals(200, c.getResponseCode());
		BufferedImage whole = ImageIO.read(c.getInputStream());
		assertEquals(128, whole.getWidth());
		assertEquals(96, whole.getHeight());
		assertNear(BOTTOM_RIGHT, whole.getRGB(100, 80));
	}

	@Test
	public void signInFormPostedAsABrowserSendsItSignsIn() throws Exception {
		// every text and password box of the page: the user name typed in those named username, the
		// password in the password boxes, any other as drawn
		String page = new String(read(open("/login.htm")), StandardCharsets.UTF_8);
		// Builds the form body from the page's own inputs, so a renamed or added field still gets
		// posted.
		StringBuilder form = new StringBuilder();
		Matcher input = Pattern.compile("<input type=\"(text|password)\" name=\"(\\w+)\"").matcher(page);
		while (input.find())
			form.append(form.length() > 0 ? "&" : "").append(input.group(2)).append('=').append(input.group(1).equals("password")
					? "harbour-pass" : input.group(2).equals("username") ? "harbourmaster" : "");
		HttpURLConnection c = open("/login.htm");
		// Redirects are not followed, so the 302 and its Location header can be checked.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.US_ASCII));
		// The posted form is the failure message, showing what was sent.
		assertEquals(form.toString(), 302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/users"));
	}

	@Test
	public void iiifFullReturnsTheStoredJpeg() throws Exception {
		// Full region at full size is answered with the stored Size4 JPEG of MINE.
		HttpURLConnection c = open("/iiif/" + MINE + "~img~photo/full/full/0/default.jpg");
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(Files.readAllBytes(new File(media, "Size4/" + MINE + "/img/photo.jpg").toPath()), read(c));
	}

	@Test
	public void filesOutsideTheMediaRootAndClientsOutsideTheIpRangesAreRefused() throws Exception {
		// A path leaving the media root is refused with 403, whether it goes there directly or
		// through .. inside a collection path. A collection outside the client's credentials is
		// refused the same way.
		assertEquals(403, open("/srvr?mediaFile=../MediaSecurityServlet.conf").getResponseCode());
		assertEquals(403, open("/srvr?mediaFile=Size4/" + MINE + "/../../../MediaSecurityServlet.conf").getResponseCode());
		assertEquals(403, open("/iiif/" + OTHERS + "~img~photo/0,0,64,64/full/0/default.jpg").getResponseCode());
		assertEquals(403, upload("JP2K/" + OTHERS + "/img/new.jp2", "x".getBytes()).getResponseCode());
		// The refused upload must leave no file behind.
		assertFalse(new File(media, "JP2K/" + OTHERS + "/img/new.jp2").exists());
	}

	@Test
	public void uploadPutsTheFileInPlaceAndDeleteRemovesIt() throws Exception {
		byte[] jp2 = Files.readAllBytes(new File(media, "JP2K/" + MINE + "/img/photo.jp2").toPath());
		File uploaded = new File(media, "JP2K/" + SCRATCH + "/up/new.jp2");
		// 201 is the status MediaUploadHandler sets after writing; the bytes on disk must equal
		// the bytes sent.
		assertEquals(201, upload("JP2K/" + SCRATCH + "/up/new.jp2", jp2).getResponseCode());
		assertArrayEquals(jp2, Files.readAllBytes(uploaded.toPath()));
		assertEquals(200, open("/srvr?command=delete&mediaFile=JP2K/" + SCRATCH + "/up/new.jp2").getResponseCode());
		assertFalse(uploaded.exists());

		// Uploading again recreates the removed folders, and deleteCollection must then remove the
		// whole JP2K folder of SCRATCH.
		assertEquals(201, upload("JP2K/" + SCRATCH + "/up/new.jp2", jp2).getResponseCode());
		assertEquals(200, open("/srvr?command=deleteCollection&collectionId=" + SCRATCH).getResponseCode());
		assertFalse(new File(media, "JP2K/" + SCRATCH).exists());
	}

	@Test
	public void extractPageShowsTheRegionServedWithTheCacheFilterHeaders() throws Exception {
		// src is relative to the extract servlet's sourceDir, media/JP2K; the 128x128 region at
		// 192,128 is expected at temp/test.jpg.
		HttpURLConnection page = open("/jpeg2kextract?src=" + MINE + "/img/photo.jp2&x=192&y=128&w=128&h=128");
		String html = new String(read(page), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<img src=\"/webadmin/temp/test.jpg\">") && !html.contains("COLOR=RED"));
		HttpURLConnection c = open("/temp/test.jpg");
		assertEquals(200, c.getResponseCode());
		// The temp servlet's responses carry Cache-Control max-age=0 and an Expires header.
		assertEquals("max-age=0", c.getHeaderField("Cache-Control"));
		assertNotNull(c.getHeaderField("Expires"));
		BufferedImage region = ImageIO.read(c.getInputStream());
		assertEquals(128, region.getWidth());
		// The region is unscaled: pixel 20,20 maps to 212,148 in the top-left quadrant, and
		// 100,100 maps to 292,228 in the bottom-right one.
		assertNear(TOP_LEFT, region.getRGB(20, 20));
		assertNear(BOTTOM_RIGHT, region.getRGB(100, 100));
	}

	@Test
	public void versionOptionPrintsTheRelease() {
		// System.out is swapped to capture main's output and restored in finally, so later output
		// is kept even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			MediaSecurityServlet.main(new String[] {"-version"});
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("MediaSecurityServlet - Build of " + InsightVersion.releaseName()));
	}

	/**
	 * One servlet element with one init parameter; the override descriptor adds it to the web.xml
	 * servlet of that name, so one servlet can receive several such elements.
	 */
	private static String servlet(String name, String param, String value) {
		return "<servlet><servlet-name>" + name + "</servlet-name><init-param><param-name>" + param
				+ "</param-name><param-value>" + value + "</param-value></init-param></servlet>";
	}

	/**
	 * Needs a MariaDB media database on local port 3306 that holds the webadmin tables.
	 */
	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/media", "insight", "insight");
	}

	/** a credential that may upload, the IP range it holds and its collections; returns its id */
	private static int access(Connection db, String startIp, String endIp, String... collections) throws Exception {
		// Inserts a credential with upload allowed and takes its generated id for the range and
		// collection rows.
		PreparedStatement credential = db.prepareStatement(
				"INSERT INTO CREDENTIALS (name, uploadAllowed) VALUES (?, 1)", Statement.RETURN_GENERATED_KEYS);
		credential.setString(1, "MediaServletsTest " + RUN);
		credential.executeUpdate();
		ResultSet keys = credential.getGeneratedKeys();
		keys.next();
		int id = keys.getInt(1);
		PreparedStatement range = db.prepareStatement("INSERT INTO IPRANGES (credentialsId, startIp, endIp) VALUES (?, ?, ?)");
		range.setInt(1, id);
		range.setString(2, startIp);
		range.setString(3, endIp);
		range.executeUpdate();
		for (String collection : collections) {
			// Each collection is mapped with maxResolution 4.
			PreparedStatement map = db.prepareStatement(
					"INSERT INTO CREDENTIALCOLLECTIONMAP (credentialId, collectionId, maxResolution) VALUES (?, ?, 4)");
			map.setInt(1, id);
			map.setString(2, collection);
			map.executeUpdate();
		}
		return id;
	}

	private static HttpURLConnection open(String path) throws IOException {
		// Nothing is sent until a response code or stream is read, so callers can still set the
		// method, redirects and body.
		return (HttpURLConnection) new URL(url + path).openConnection();
	}

	private static HttpURLConnection upload(String mediaFile, byte[] content) throws IOException {
		// A hand-built multipart body with boundary b9 and one file part. The part's filename is
		// always new.jp2, but the server writes to the mediaFile target.
		HttpURLConnection c = open("/srvr?command=upload&mediaFile=" + mediaFile);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b9");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--b9\r\nContent-Disposition: form-data; name=\"file\"; filename=\"new.jp2\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(content);
			out.write("\r\n--b9--\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		return c;
	}

	private static byte[] read(HttpURLConnection c) throws IOException {
		return IOUtils.toByteArray(c.getInputStream());
	}

	private static void assertNear(Color expected, int rgb) {
		Color actual = new Color(rgb);
		// Each channel may differ by up to 39, which absorbs the losses of JPEG and JPEG 2000
		// coding.
		assertTrue(expected + " expected, was " + actual, Math.abs(expected.getRed() - actual.getRed()) < 40
				&& Math.abs(expected.getGreen() - actual.getGreen()) < 40 && Math.abs(expected.getBlue() - actual.getBlue()) < 40);
	}
}
