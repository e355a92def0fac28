/*
 * Posts a book source URL and page limit to an internal book-package endpoint on the configured
 * web host, then returns the response body as an AiBookPackage. Each request carries a fresh HS256
 * bearer token whose claims name the collection and the media, signed with a key derived from the
 * system password. Startup validation requires that password. fetchPackage returns null while the
 * feature flag is off, and any HTTP, transport or signing failure reaches callers as the checked
 * AiBookPackageException.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.dto.AiBookPackage;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class AiBookPackageClient {

    /**
     * The default is empty, so an absent property fails validateConfiguration at startup, even
     * when the feature is disabled.
     */
    @Value("${sys.password:}")
    private String sysPassword;

    @Value("${ai.book.package.webHost:}")
    private String webHost;

    /**
     * When false, fetchPackage returns null before any other check, so callers must read null as
     * disabled rather than as failed.
     */
    @Value("${ai.book.package.enabled:false}")
    private boolean aiBookPackageEnabled;

    @Autowired
    @Qualifier("aiBookPackageRestTemplate")
    private RestTemplate aiBookPackageRestTemplate;

    @PostConstruct
    public void validateConfiguration() {
        if (StringUtils.isBlank(sysPassword)) {
            throw new IllegalStateException("sys.password is required for BOOK package JWT signing");
        }
    }

    public boolean isEnabled() {
        return aiBookPackageEnabled;
    }

    public AiBookPackage fetchPackage(String collectionId, String mediaId, String bookSourceUrl,
        Integer normalizedBookMaxPages) throws AiBookPackageException {
        if (!aiBookPackageEnabled) {
            return null;
        }

        if (StringUtils.isBlank(webHost)) {
            throw new AiBookPackageException("BOOK package web host is not configured");
        }

        if (StringUtils.isBlank(collectionId) || StringUtils.isBlank(mediaId)) {
            throw new AiBookPackageException("collectionId and mediaId are required for BOOK package requests");
        }

        if (StringUtils.isBlank(bookSourceUrl)) {
            throw new AiBookPackageException("bookSourceUrl is required for BOOK package requests");
        }

        try {
            // A malformed webHost makes fromHttpUrl throw IllegalArgumentException, which the last
            // catch clause below wraps.
            String endpoint = UriComponentsBuilder
                .fromHttpUrl(webHost)
                .path("/internal/ai/book-package/{collectionId}/{mediaId}")
                .buildAndExpand(collectionId, mediaId)
                .toUriString();

            // LinkedHashMap keeps bookSourceUrl ahead of maxPages in the JSON, and maxPages is put
            // into the payload even when it is null.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("bookSourceUrl", bookSourceUrl);
            payload.put("maxPages", normalizedBookMaxPages);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + mintJwt(collectionId, mediaId));

            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(payload, headers);
            ResponseEntity<AiBookPackage> response = aiBookPackageRestTemplate.exchange(
                endpoint,
                HttpMethod.POST,
                requestEntity,
                AiBookPackage.class);

            // A null body is rejected here, and the checked exception thrown matches none of the
            // catch clauses below, so it propagates unchanged.
            AiBookPackage pkg = response.getBody();
            if (pkg == null) {
                throw new AiBookPackageException("BOOK package endpoint returned an empty response body");
            }

            return pkg;
        } catch (HttpStatusCodeException ex) {
            // defaultString turns a null response body into an empty string, so the message always
            // ends with the body text or nothing.
            throw new AiBookPackageException(
                "BOOK package request failed with HTTP " + ex.getStatusCode().value() + ": " +
                    StringUtils.defaultString(ex.getResponseBodyAsString()),
                ex);
        } catch (ResourceAccessException ex) {
            throw new AiBookPackageException("BOOK package request timed out or failed to reach upstream: " + ex.getMessage(), ex);
        } catch (RestClientException ex) {
            throw new AiBookPackageException("BOOK package request failed: " + ex.getMessage(), ex);
        } catch (JwtException | IllegalArgumentException ex) {
            throw new AiBookPackageException("BOOK package JWT signing failed: " + ex.getMessage(), ex);
        }
    }

    private String mintJwt(String collectionId, String mediaId) {
        Date issuedAt = new Date();
        // Tokens live five minutes: one issued at 1,000,000 ms expires at 1,300,000 ms.
        Date expiration = new Date(issuedAt.getTime() + TimeUnit.MINUTES.toMillis(5));

        return Jwts.builder()
            .claim("collectionId", collectionId)
            .claim("mediaId", mediaId)
            .setIssuedAt(issuedAt)
            .setExpiration(expiration)
            .signWith(Keys.hmacShaKeyFor(resolveSigningKeyBytes()), SignatureAlgorithm.HS256)
            .compact();
    }

    /**
     * HS256 keys need at least 32 bytes. A password of 32 or more UTF-8 bytes is used directly,
     * while a 10-byte one is replaced by its 32-byte SHA-256 digest. The key is rebuilt on every
     * token.
     */
    private byte[] resolveSigningKeyBytes() {
        byte[] raw = sysPassword.getBytes(StandardCharsets.UTF_8);
        if (raw.length >= 32) {
            return raw;
        }

        return sha256(raw);
    }

    private byte[] sha256(byte[] input) {
        try {
            // An IllegalStateException raised here matches none of fetchPackage's catch clauses,
            // so it escapes unchecked.
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to derive SHA-256 signing key", ex);
        }
    }
}
