/*
 * Creates the client that loads IIIF manifests. It turns a comma-separated origin allowlist
 * property into a list and passes that with the login settings, timeouts and a manifest size cap.
 */
package com.selmevia.orion.editor.config;

import com.selmevia.orion.editor.domain.service.AiMediaRequestBuilder;
import com.selmevia.orion.editor.domain.service.LunaIiifClient;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LunaIiifConfig {

	@Value("${lunaIiif.loginURL:}")
	private String loginURL;

	/**
	 * The credentials come from the annotationExporter properties while the login URL comes from
	 * lunaIiif, so the annotation account is reused here.
	 */
	@Value("${annotationExporter.authUsername:}")
	private String authUsername;

	@Value("${annotationExporter.authPassword:}")
	private String authPassword;

	@Value("${lunaIiif.originAllowlist:}")
	private String originAllowlist;

	@Value("${lunaIiif.connectTimeoutMs:5000}")
	private int connectTimeoutMs;

	@Value("${lunaIiif.readTimeoutMs:8000}")
	private int readTimeoutMs;

	@Value("${lunaIiif.maxManifestBytes:5242880}")
	private long maxManifestBytes;

	@Bean
	public LunaIiifClient lunaIiifClient(AiMediaRequestBuilder aiMediaRequestBuilder) {
		// Comma-separated origins, blank entries skipped
		List<String> allowlist = new ArrayList<>();
		// With the empty default the value is an empty string, and splitting it yields one blank
		// entry that is skipped, which gives an empty list. For "a, ,b" the result is [a, b].
		if (originAllowlist != null) {
			for (String entry : originAllowlist.split(",")) {
				String trimmed = entry.trim();
				if (!trimmed.isEmpty()) {
					allowlist.add(trimmed);
				}
			}
		}
		return new LunaIiifClient(
			aiMediaRequestBuilder,
			loginURL,
			authUsername,
			authPassword,
			allowlist,
			connectTimeoutMs,
			readTimeoutMs,
			maxManifestBytes);
	}
}
