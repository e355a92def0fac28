/*
 * Checks whether a book's IIIF manifest can be fetched from a remote image server and, when it
 * can, returns its pages as parsed by IiifManifestParser. Each fetchManifestPages call resolves
 * the manifest URL through the injected AiMediaRequestBuilder and checks it against the host
 * allowlist. It then builds its own HTTP client with an empty cookie store, posts the configured
 * login form and GETs the manifest. The HTTP status is mapped to an Outcome, and I/O failures
 * become TRANSIENT results rather than exceptions. Each result is logged with a short reason that
 * is not kept in the result, and the instance holds only final configuration.
 */
package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LunaIiifClient {

    private static final Logger logger = LoggerFactory.getLogger(LunaIiifClient.class);
    /**
     * One shared immutable empty list returned for every outcome without pages, so callers must
     * not add to a result's pages.
     */
    private static final List<BookPageMetadataService.BookPageMetadata> EMPTY_PAGES = Collections.emptyList();

    /**
     * PUBLISHED means the manifest was read with pages, and UNPUBLISHED means 404 or 410.
     * UNAUTHORIZED is 401 or 403 after the one re-login. TRANSIENT covers login failure, I/O
     * errors, 429 and 5xx. UNVERIFIABLE covers a bad or disallowed URL, an unfollowed redirect, an
     * unreadable manifest and any other status.
     */
    public enum Outcome {
        PUBLISHED,
        UNPUBLISHED,
        UNAUTHORIZED,
        TRANSIENT,
        UNVERIFIABLE
    }

    public static final class LunaIiifResult {
        public final Outcome outcome;
        /**
         * Is 0 when no manifest response was received, as for URL checks, login failures and I/O
         * errors.
         */
        public final int httpStatus;
        public final List<BookPageMetadataService.BookPageMetadata> pages;

        public LunaIiifResult(Outcome outcome, int httpStatus, List<BookPageMetadataService.BookPageMetadata> pages) {
            this.outcome = outcome;
            this.httpStatus = httpStatus;
            this.pages = pages;
        }
    }

    private final AiMediaRequestBuilder resolver;
    private final String loginURL;
    private final String authUsername;
    private final String authPassword;
    /**
     * Entries are host names or origins, reduced to hosts by allowlistEntryHost on each check.
     */
    private final List<String> originAllowlist;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Upper bound on the manifest body size; a larger body is treated as unreadable.
     */
    private final long maxManifestBytes;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public LunaIiifClient(AiMediaRequestBuilder resolver,
                          String loginURL,
                          String authUsername,
                          String authPassword,
                          List<String> originAllowlist,
                          int connectTimeoutMs,
                          int readTimeoutMs,
                          long maxManifestBytes) {
        this.resolver = resolver;
        this.loginURL = loginURL;
        this.authUsername = authUsername;
        this.authPassword = authPassword;
        // Copied so that later changes to the caller's list do not affect checks. Null becomes
        // empty, which disallows every host.
        this.originAllowlist = originAllowlist == null ? Collections.<String>emptyList() : new ArrayList<>(originAllowlist);
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.maxManifestBytes = maxManifestBytes;
    }

    /**
     * Logs in with a fresh session and reads the book's IIIF manifest. A 401/403 triggers one re-login
     * before it is reported as unauthorized.
     */
    public LunaIiifResult fetchManifestPages(String collectionId, String mediaId) {
        String manifestUrl = resolver.resolveBookManifestUrl(collectionId, mediaId);
        // A missing or blank URL gives UNVERIFIABLE with status 0 before any network call.
        if (manifestUrl == null || manifestUrl.trim().length() == 0) {
            return result(Outcome.UNVERIFIABLE, 0, EMPTY_PAGES, "missing-url", collectionId, mediaId);
        }

        URI manifestUri;
        try {
            manifestUri = new URI(manifestUrl);
        } catch (URISyntaxException ex) {
            return result(Outcome.UNVERIFIABLE, 0, EMPTY_PAGES, "invalid-url", collectionId, mediaId);
        }
        // Only http or https URLs whose host is on the allowlist are requested; the port is not
        // checked.
        if (!isHttpUri(manifestUri) || !isAllowedHost(manifestUri.getHost())) {
            return result(Outcome.UNVERIFIABLE, 0, EMPTY_PAGES, "disallowed-url", collectionId, mediaId);
        }

        // Redirects are disabled in the client so that getManifest can vet each Location itself.
        // connectTimeoutMs also bounds the wait for a pooled connection.
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(connectTimeoutMs)
            .setSocketTimeout(readTimeoutMs)
            .setConnectionRequestTimeout(connectTimeoutMs)
            .setRedirectsEnabled(false)
            .build();
        // A fresh cookie store per call keeps each login session confined to this fetch.
        CookieStore cookieStore = new BasicCookieStore();
        CloseableHttpClient client = HttpClients.custom()
            .setDefaultCookieStore(cookieStore)
            .setDefaultRequestConfig(requestConfig)
            .build();
        try {
            if (!login(client)) {
                return result(Outcome.TRANSIENT, 0, EMPTY_PAGES, "login-failed", collectionId, mediaId);
            }
            // Both flags start true, allowing one redirect hop and one re-login before the final
            // status is reported.
            return getManifest(client, manifestUri, true, true, collectionId, mediaId);
        } catch (IOException ex) {
            // Covers I/O failures in the login post and in every manifest request, including
            // re-login and redirects.
            return result(Outcome.TRANSIENT, 0, EMPTY_PAGES, "http-io", collectionId, mediaId);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // The result has already been decided.
            }
        }
    }

    private boolean login(CloseableHttpClient client) throws IOException {
        HttpPost post = new HttpPost(loginURL);
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("username", authUsername));
        parameters.add(new BasicNameValuePair("password", authPassword));
        parameters.add(new BasicNameValuePair("autoLogin", "true"));
        post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        CloseableHttpResponse response = null;
        try {
            response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // Any 2xx or 3xx response counts as a successful login.
            return status >= 200 && status < 400;
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
                response.close();
            }
        }
    }

    /**
     * Sends one GET and classifies the status while the response is open. Any follow-up request is
     * made only after the response is released, so at most one response is held at a time. A
     * redirect recurses with allowRedirect false, and a 401 or 403 re-logs in and recurses with
     * allowRelogin false, so the chain is bounded. For example 302, then 403 at the target,
     * re-login, 302 again and then a final status makes four GETs and two logins at most.
     */
    private LunaIiifResult getManifest(CloseableHttpClient client,
                                       URI requestUri,
                                       boolean allowRelogin,
                                       boolean allowRedirect,
                                       String collectionId,
                                       String mediaId) throws IOException {
        CloseableHttpResponse response = null;
        URI redirectUri = null;
        boolean retryAfterLogin = false;
        LunaIiifResult immediateResult = null;
        try {
            response = client.execute(new HttpGet(requestUri));
            int status = response.getStatusLine().getStatusCode();
            // Any 3xx is a redirect candidate. Without a Location header, or once a hop has
            // already been followed, it ends as UNVERIFIABLE.
            if (status >= 300 && status <= 399) {
                Header location = response.getFirstHeader("Location");
                if (location == null || !allowRedirect) {
                    immediateResult = result(Outcome.UNVERIFIABLE, status,
                        EMPTY_PAGES, "redirect-not-followed", collectionId, mediaId);
                } else {
                    redirectUri = redirectUri(requestUri, location.getValue());
                    if (redirectUri == null) {
                        immediateResult = result(Outcome.UNVERIFIABLE, status,
                            EMPTY_PAGES, "invalid-redirect", collectionId, mediaId);
                    }
                }
            } else if (status == 401 || status == 403) {
                // The retry waits until after the finally block. When re-login is no longer
                // allowed the status becomes UNAUTHORIZED.
                retryAfterLogin = allowRelogin;
                if (!retryAfterLogin) {
                    immediateResult = result(Outcome.UNAUTHORIZED, status,
                        EMPTY_PAGES, "unauthorized", collectionId, mediaId);
                }
            } else if (status == 404 || status == 410) {
                immediateResult = result(Outcome.UNPUBLISHED, status,
                    EMPTY_PAGES, "not-published", collectionId, mediaId);
            } else if (status == 429 || status >= 500) {
                immediateResult = result(Outcome.TRANSIENT, status,
                    EMPTY_PAGES, "upstream-transient", collectionId, mediaId);
            } else if (status == 200) {
                // readPages consumes the body here. An empty list stands for an oversized body,
                // bad JSON, or a manifest with no usable canvases.
                List<BookPageMetadataService.BookPageMetadata> pages = readPages(response.getEntity());
                if (pages.isEmpty()) {
                    immediateResult = result(Outcome.UNVERIFIABLE, status,
                        EMPTY_PAGES, "unreadable-manifest", collectionId, mediaId);
                } else {
                    immediateResult = result(Outcome.PUBLISHED, status,
                        pages, "manifest-read", collectionId, mediaId);
                }
            } else {
                // Covers statuses such as 204 or 400 that fit no other branch.
                immediateResult = result(Outcome.UNVERIFIABLE, status,
                    EMPTY_PAGES, "unexpected-status", collectionId, mediaId);
            }
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
                response.close();
            }
        }

        if (redirectUri != null) {
            // Keeps allowRelogin, so a 401 at the redirect target can still trigger the one
            // re-login, after which that target is requested again with redirects re-enabled.
            return getManifest(client, redirectUri, allowRelogin, false, collectionId, mediaId);
        }
        if (retryAfterLogin) {
            if (!login(client)) {
                return result(Outcome.TRANSIENT, 0, EMPTY_PAGES, "relogin-failed", collectionId, mediaId);
            }
            return getManifest(client, requestUri, false, true, collectionId, mediaId);
        }
        return immediateResult;
    }

    /**
     * Resolves relative Location values against the current URI and accepts only http or https
     * targets on the same host. Host names are compared ignoring case and port, and the allowlist
     * is not consulted again.
     */
    private URI redirectUri(URI currentUri, String locationValue) {
        if (locationValue == null || locationValue.trim().length() == 0) {
            return null;
        }
        try {
            URI resolved = currentUri.resolve(new URI(locationValue));
            if (!isHttpUri(resolved) || !sameHost(currentUri.getHost(), resolved.getHost())) {
                return null;
            }
            return resolved;
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    private List<BookPageMetadataService.BookPageMetadata> readPages(HttpEntity entity) throws IOException {
        if (entity == null) {
            return EMPTY_PAGES;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream input = entity.getContent();
        byte[] buffer = new byte[8192];
        long total = 0L;
        try {
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Written as total > max - count so that total + count cannot overflow. With max
                // 10000 the second 8192-byte chunk gives 8192 > 1808 and stops, while a body of
                // exactly max bytes is accepted.
                if (total > maxManifestBytes - count) {
                    return EMPTY_PAGES;
                }
                bytes.write(buffer, 0, count);
                total += count;
            }
        } finally {
            input.close();
        }

        try {
            JsonNode root = objectMapper.readTree(bytes.toByteArray());
            // Parse errors and a null tree both map to an empty list rather than an exception.
            return root == null ? EMPTY_PAGES : IiifManifestParser.parsePages(root);
        } catch (IOException ex) {
            return EMPTY_PAGES;
        }
    }

    private boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }
        // Each entry is reparsed on every call, the comparison ignores case, and an empty
        // allowlist rejects all hosts.
        for (String allowed : originAllowlist) {
            String allowedHost = allowlistEntryHost(allowed);
            if (allowedHost != null && host.equalsIgnoreCase(allowedHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts the host from an allowlist entry, which may be a full URL or a bare host with an optional
     * port and path.
     */
    private static String allowlistEntryHost(String entry) {
        if (entry == null) {
            return null;
        }
        String value = entry.trim();
        if (value.length() == 0) {
            return null;
        }
        if (value.contains("://")) {
            try {
                String host = new URI(value).getHost();
                if (host != null && host.length() > 0) {
                    return host;
                }
            } catch (URISyntaxException ignored) {
                // Fall through to the raw-origin parser below.
            }
        }
        // Bare entries are cut at the first slash and then at the first colon, so
        // images.example.org:8080/path yields images.example.org.
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        int colon = value.indexOf(':');
        if (colon >= 0) {
            value = value.substring(0, colon);
        }
        return value.length() == 0 ? null : value;
    }

    private boolean isHttpUri(URI uri) {
        return uri != null && uri.getHost() != null
            && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }

    private boolean sameHost(String first, String second) {
        return first != null && second != null && first.equalsIgnoreCase(second);
    }

    private LunaIiifResult result(Outcome outcome,
                                  int status,
                                  List<BookPageMetadataService.BookPageMetadata> pages,
                                  String reason,
                                  String collectionId,
                                  String mediaId) {
        // Successful fetches log at debug and all other outcomes at info; the reason string only
        // reaches the log.
        if (outcome == Outcome.PUBLISHED) {
            logger.debug("IIIF manifest outcome={} httpStatus={} collectionId={} mediaId={} reason={}",
                outcome, status, collectionId, mediaId, reason);
        } else {
            logger.info("IIIF manifest outcome={} httpStatus={} collectionId={} mediaId={} reason={}",
                outcome, status, collectionId, mediaId, reason);
        }
        return new LunaIiifResult(outcome, status, pages);
    }
}
