package com.selmevia.publisher.common.http;

/**
 * Makes a new HTTP client of the configured class (clientClass) for each caller, so every caller
 * keeps its own session.
 */
public class HttpClientFactory {

	protected Class<?> clientClass = null;

	public Object newInstance() {
		try {
			return clientClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot make an HTTP client of " + clientClass, e);
		}
	}

	public Class<?> getClientClass() {
		return clientClass;
	}

	public void setClientClass(Class<?> clientClass) {
		this.clientClass = clientClass;
	}
}
