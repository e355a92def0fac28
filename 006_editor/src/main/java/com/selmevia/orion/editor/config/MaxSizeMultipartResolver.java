package com.selmevia.orion.editor.config;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

public class MaxSizeMultipartResolver extends StandardServletMultipartResolver {

	private long maxUploadSize;

	public void setMaxUploadSize(long maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}

	@Override
	public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) {
		// When the length is unknown, getContentLengthLong returns -1, so such requests pass this
		// check. If the setter is never called the limit stays 0, and any request with a declared
		// body is rejected.
		if (request.getContentLengthLong() > maxUploadSize) {
			throw new MaxUploadSizeExceededException(maxUploadSize);
		}
		return super.resolveMultipart(request);
	}

	/**
	 * The container deletes its own temporary part files when the request ends; Part.delete here
	 * would also delete a part that transferTo has already moved where the code wants it (Jetty).
	 */
	@Override
	public void cleanupMultipart(MultipartHttpServletRequest request) {
	}

}
