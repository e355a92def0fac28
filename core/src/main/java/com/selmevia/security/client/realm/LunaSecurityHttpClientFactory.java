package com.selmevia.security.client.realm;

import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Makes the HTTP clients with which {@link WebServiceClientRealm} reads user info from the
 * sign-in web service, with the message converters it is given.
 */
public class LunaSecurityHttpClientFactory {

	private List<HttpMessageConverter<?>> messageConverters;

	public RestTemplate newInstance() {
		RestTemplate rt = new RestTemplate();
		if (messageConverters != null) {
			rt.setMessageConverters(messageConverters);
		}
		return rt;
	}

	public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
		this.messageConverters = messageConverters;
	}
}
