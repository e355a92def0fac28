package com.talrabex.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;

/**
 * Stand-in for the sign-in web services that the realm
 * {@code com.selmevia.security.client.realm.WebServiceClientRealm} calls (a plain stand-in, not the
 * real service). It answers from the users file {@code <stubs.data>/signin/users.properties}:
 * <pre>
 * ssl.required = false
 * user.&lt;name&gt; = password | id | first name | last name | roles | permissions
 * </pre>
 * (roles and permissions separated by spaces). Under its context path ({@code /security}):
 * <ul>
 * <li>POST {@code /authenticate}: a {@link LunaToken} (XML) → {@link LunaAuthenticationInfo}, 404
 * unknown user, 401 wrong password;</li>
 * <li>GET {@code /authorize?username=} → {@link LunaAuthorizationInfo} (roles, permissions);</li>
 * <li>GET {@code /userinfo?username=} → the user as JSON (id, username, firstName, lastName);</li>
 * <li>GET {@code /sslcheck} → {@code ssl.required};</li>
 * <li>POST {@code /authorizationcache}, {@code /authenticationcache}: forget the read file, so the
 * next call reads it again.</li>
 * </ul>
 * Every call must carry, as HTTP Basic authentication, a user of the file with the role
 * {@code system} (the apps' {@code sys.username}/{@code sys.password}); else 403.
 */
public class SignInStandIn implements HttpHandler {

	private static final String SYSTEM_ROLE = "system";

	private static Properties users;
	private static File usersFile;

	private final JAXBContext jaxb;

	public SignInStandIn() throws Exception {
		jaxb = JAXBContext.newInstance(LunaToken.class, LunaAuthenticationInfo.class, LunaAuthorizationInfo.class);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String op = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (!isSystemCaller(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 403, "text/plain", "not a system caller");
			} else if (op.equals("/authenticate")) {
				LunaToken token = (LunaToken) jaxb.createUnmarshaller().unmarshal(ex.getRequestBody());
				String[] user = user(token.getUsername());
				if (user == null) {
					send(ex, 404, "text/plain", "unknown user");
				} else if (!user[0].equals(token.getPassword())) {
					send(ex, 401, "text/plain", "wrong password");
				} else {
					sendXml(ex, new LunaAuthenticationInfo(token.getUsername()));
				}
			} else if (op.equals("/authorize") || op.equals("/userinfo")) {
				String[] user = user(query.get("username"));
				if (user == null) {
					send(ex, 404, "text/plain", "unknown user");
				} else if (op.equals("/authorize")) {
					sendXml(ex, new LunaAuthorizationInfo(words(user[4]), words(user[5])));
				} else {
					Map<String, Object> json = new LinkedHashMap<String, Object>();
					json.put("id", Integer.valueOf(user[1]));
					json.put("username", query.get("username"));
					json.put("firstName", user[2]);
					json.put("lastName", user[3]);
					send(ex, 200, "application/json", new ObjectMapper().writeValueAsString(json));
				}
			} else if (op.equals("/sslcheck")) {
				send(ex, 200, "text/plain", String.valueOf(Boolean.parseBoolean(users().getProperty("ssl.required", "false").trim())));
			} else if (op.equals("/authorizationcache") || op.equals("/authenticationcache")) {
				forget();
				send(ex, 200, "text/plain", "cleared");
			} else {
				send(ex, 404, "text/plain", "no such service: " + op);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The fields of user {@code name} (password, id, first name, last name, roles, permissions), or null. */
	private static String[] user(String name) throws IOException {
		String line = name == null ? null : users().getProperty("user." + name);
		if (line == null) {
			return null;
		}
		String[] f = Arrays.copyOf(line.split("\\|", -1), 6);
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i] == null ? "" : f[i].trim();
		}
		return f;
	}

	private static boolean isSystemCaller(String authorization) throws IOException {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String[] np = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		String[] user = np.length == 2 ? user(np[0]) : null;
		return user != null && user[0].equals(np[1]) && words(user[4]).contains(SYSTEM_ROLE);
	}

	private static synchronized Properties users() throws IOException {
		File file = new File(System.getProperty("stubs.data", "stubs/data"), "signin/users.properties");
		if (users == null || !file.equals(usersFile)) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
			users = p;
			usersFile = file;
		}
		return users;
	}

	private static synchronized void forget() {
		users = null;
	}

	private static List<String> words(String s) {
		return s.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(s.split("\\s+"));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return q;
	}

	private void sendXml(HttpExchange ex, Object body) throws Exception {
		StringWriter w = new StringWriter();
		jaxb.createMarshaller().marshal(body, w);
		send(ex, 200, "application/xml", w.toString());
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
