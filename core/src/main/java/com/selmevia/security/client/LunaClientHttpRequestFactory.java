package com.selmevia.security.client;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * The request factory of the RestTemplate that calls the sign-in web services (plain
 * {@link java.net.HttpURLConnection}s of the JDK).
 */
public class LunaClientHttpRequestFactory extends SimpleClientHttpRequestFactory {
}
