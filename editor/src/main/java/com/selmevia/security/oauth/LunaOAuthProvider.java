package com.selmevia.security.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;

/**
 * The OAuth 1.0a provider side of the editor's REST API (two-legged: a consumer signs each request
 * with its secret). The consumers come from {@code oauth.properties} on the class path:
 * {@code consumer.<key> = secret | user name | collection ids (space separated)}; the accessor of a
 * request carries that user name ({@code "username"}) and collection ids ({@code "collections"}).
 */
public class LunaOAuthProvider {

	public static final OAuthValidator VALIDATOR = new SimpleOAuthValidator();

	private static final String CONSUMERS = "/oauth.properties";

	/**
	 * The accessor of the request's consumer. Refuses an unknown consumer, and a request stamped
	 * more than {@code expireMinutes} ago.
	 */
	public static OAuthAccessor getAccessor(OAuthMessage requestMessage, long expireMinutes) throws Exception {
		requestMessage.requireParameters(OAuth.OAUTH_CONSUMER_KEY, OAuth.OAUTH_TIMESTAMP);
		String key = requestMessage.getConsumerKey();
		String entry = consumers().getProperty("consumer." + key);
		if (entry == null) {
			throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
		}
		long stamped = Long.parseLong(requestMessage.getParameter(OAuth.OAUTH_TIMESTAMP)) * 1000L;
		if (System.currentTimeMillis() - stamped > expireMinutes * 60000L) {
			throw new OAuthProblemException(OAuth.Problems.TIMESTAMP_REFUSED);
		}
		String[] f = Arrays.copyOf(entry.split("\\|", -1), 3);
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, key, trim(f[0]), null));
		accessor.accessToken = requestMessage.getToken();
		accessor.setProperty("username", trim(f[1]));
		List<String> collections = new ArrayList<String>();
		for (String id : trim(f[2]).split("\\s+")) {
			if (!id.isEmpty()) {
				collections.add(id);
			}
		}
		accessor.setProperty("collections", collections);
		return accessor;
	}

	private static Properties consumers() throws IOException {
		Properties p = new Properties();
		try (InputStream in = LunaOAuthProvider.class.getResourceAsStream(CONSUMERS)) {
			if (in != null) {
				p.load(in);
			}
		}
		return p;
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}
}
