/*
 * A RestTemplate that writes each response's body, status code and headers to the debug log before
 * the usual extractor reads the response.
 */
package com.talrabex.uploader.client.http;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class DebuggableRestTemplate extends RestTemplate {

	public DebuggableRestTemplate() {
		super();

		// The buffering factory keeps the body in memory, so logResponse can read it to the end
		// and the extractor can then read it again from the start.
		setRequestFactory(new BufferingClientHttpRequestFactory(new SimpleClientHttpRequestFactory()));
	}

	@Override
	protected <T> T doExecute(
			URI url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor)
			throws RestClientException {
		return super.doExecute(url, method, requestCallback,
				response -> {
					try {
						logResponse(response);

						return responseExtractor.extractData(response);
					} catch (Throwable ex) {
						throw rethrow(ex);
					}
				}
		);
	}

	private void logResponse(ClientHttpResponse response) throws IOException {
		// The body is decoded as UTF-8 whatever charset the response declares, and it is read
		// before the logger is asked anything, at any log level.
		final String responseBody = IOUtils.toString(response.getBody(), StandardCharsets.UTF_8);

		logger.debug("Response Body: " + responseBody);
		logger.debug("Response Status Code: " + response.getStatusCode());
		logger.debug("Response Headers: " + response.getHeaders());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}


}
