/*
 * Talks to an admin web service over HttpURLConnection and keeps a session cookie between calls.
 * login posts URL-encoded credentials and stores the JSESSIONID cookie from the reply. Every later
 * request built by open sends that cookie, so login should run first on the same instance. Writes
 * go through request, which returns the HTTP status, and callers treat anything below 400 as
 * success. Reads go through getForString, which returns the body text or null. The cookie is
 * instance state, so one instance carries one session.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A session with webadmin: login signs in (POST username and password; webadmin answers 401 when
 * refused) and keeps the session cookie, which the later requests carry.
 */
public class WebAdminHttpClient {

	protected final Log logger = LogFactory.getLog(getClass());

	protected String sessionCookie = null;

	public boolean login(String url, String username, String password) {
		try {
			// String.valueOf turns a null username or password into the text "null" instead of
			// throwing. URLEncoder escapes '&' and '=' so they cannot split the form, e.g. "a&b"
			// is sent as a%26b.
			String form = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") + "&password="
			        + URLEncoder.encode(String.valueOf(password), "UTF-8");
			HttpURLConnection con = open(url, "POST", "application/x-www-form-urlencoded");
			send(con, form.getBytes(StandardCharsets.UTF_8));
			int status = con.getResponseCode();
			// Reads Set-Cookie before disconnecting, even on a refused login; a reply that sets no
			// JSESSIONID leaves any earlier cookie in place.
			keepSessionCookie(con);
			con.disconnect();
			// Redirects are not followed (see open), so a 3xx reply counts as success here, while
			// 4xx and 5xx count as failure.
			return status < 400;
		} catch (IOException e) {
			logger.error("login at " + url + " failed", e);
			return false;
		}
	}

	/** Posts the collection (as XML) and its admin's username (multipart) to the setup address. */
	public boolean postForPermissionSetup(String url, MediaCollection mediaCollection, String username) {
		StringWriter xml = new StringWriter();
		// Wraps the collection in a JAXBElement named mediaCollection so it marshals with that
		// root name. JAXB.marshal reports failure with an unchecked DataBindingException, not a
		// return value.
		JAXB.marshal(new JAXBElement<MediaCollection>(new QName("mediaCollection"), MediaCollection.class, mediaCollection), xml);
		// The boundary ends with the current time in milliseconds, e.g. ----webadmin123; each part
		// line and the closing line repeat it after a -- prefix.
		String boundary = "----webadmin" + System.currentTimeMillis();
		StringBuilder body = new StringBuilder();
		part(body, boundary, "username", username);
		part(body, boundary, "mediaCollection", xml.toString());
		// The closing delimiter puts -- after the boundary, which marks the end of the multipart
		// body for the receiver.
		body.append("--").append(boundary).append("--\r\n");
		return request(url, "POST", "multipart/form-data; boundary=" + boundary, body.toString()) < 400;
	}

	/** Deletes the permissions of the collection: DELETE url/{collection id}. */
	public boolean purgePermissions(String url, MediaCollection mediaCollection) {
		// Appends the collection's composed id as the last path segment without URL encoding, so
		// its '~' separators are sent as they are.
		return request(url + "/" + mediaCollection.getId(), "DELETE", null, null) < 400;
	}

	/** Deletes the collection's category mappings: DELETE url/{collection id}. */
	public boolean purgeCategoryCollection(String url, MediaCollection mediaCollection) {
		return request(url + "/" + mediaCollection.getId(), "DELETE", null, null) < 400;
	}

	/** The usernames that start with the prefix, as a JSON array: GET url?prefix=; null when refused. */
	public String findUsers(String url, String prefix) {
		try {
			// Only the prefix is encoded, and ?prefix= is appended directly, so the url must not
			// already carry a query string.
			return getForString(url + "?prefix=" + URLEncoder.encode(String.valueOf(prefix), "UTF-8"));
		} catch (IOException e) {
			logger.error("GET " + url + " failed", e);
			return null;
		}
	}

	/** The credentials, as a JSON array: GET url; null when refused. */
	public String listCredentials(String url) {
		try {
			return getForString(url);
		} catch (IOException e) {
			logger.error("GET " + url + " failed", e);
			return null;
		}
	}

	/**
	 * Returns null for any status of 300 or more, and the callers also return null on IOException,
	 * so null alone does not separate refusal from network failure.
	 */
	protected String getForString(String url) throws IOException {
		HttpURLConnection con = open(url, "GET", null);
		int status = con.getResponseCode();
		logger.info("GET " + url + ": " + status);
		if (status >= 300) {
			con.disconnect();
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] buf = new byte[8192];
			// Reads until read returns -1 at end of stream; the body is decoded as UTF-8 whatever
			// charset the response declares.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		}
		con.disconnect();
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	protected int request(String url, String method, String contentType, String body) {
		try {
			HttpURLConnection con = open(url, method, contentType);
			if (body != null) {
				send(con, body.getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			logger.info(method + " " + url + ": " + status);
			con.disconnect();
			return status;
		} catch (IOException e) {
			logger.error(method + " " + url + " failed", e);
			// An I/O failure yields 500, which fails the callers' < 400 test in the same way as a
			// server error.
			return 500;
		}
	}

	protected HttpURLConnection open(String url, String method, String contentType) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Redirect replies are returned as they are rather than followed, so 3xx statuses reach
		// the callers and the cookie is never sent to a redirected address.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (contentType != null) {
			con.setRequestProperty("Content-Type", contentType);
		}
		if (sessionCookie != null) {
			con.setRequestProperty("Cookie", sessionCookie);
		}
		return con;
	}

	protected void send(HttpURLConnection con, byte[] body) throws IOException {
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
	}

	protected void keepSessionCookie(HttpURLConnection con) {
		// Header names are compared without regard to case; getHeaderFields also has an entry with
		// a null key for the status line, which equalsIgnoreCase treats as no match.
		for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
				for (String c : h.getValue()) {
					if (c.startsWith("JSESSIONID=")) {
						// Keeps only the name=value text before the first ';', dropping attributes
						// such as Path; if several JSESSIONID headers arrive, the last one wins.
						sessionCookie = c.split(";")[0];
					}
				}
			}
		}
	}

	/**
	 * Writes one form-data part: the boundary line, a Content-Disposition header with the name, a
	 * blank line, then the value followed by CRLF; the value is inserted unescaped.
	 */
	protected static void part(StringBuilder body, String boundary, String name, String value) {
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
		        .append("\"\r\n\r\n").append(value).append("\r\n");
	}
}
