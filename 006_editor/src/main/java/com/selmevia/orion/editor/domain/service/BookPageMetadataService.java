package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.selmevia.inscribe.dto.AiBookPackage;
import com.selmevia.inscribe.dto.AiBookPackagePage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Resolves per-page metadata for a BOOK record.
 *
 * <p>Parses the upstream Luna IIIF manifest (v2, with a v3 fallback) to extract:
 * <ul>
 *   <li>page order (zero-based),</li>
 *   <li>the page label,</li>
 *   <li>the canvas / image dimensions,</li>
 *   <li>the canvas id, and</li>
 *   <li>the IIIF Image API service URL parsed from the manifest.</li>
 * </ul>
 *
 * <p>Media Manager BOOK sources can also be resolved through the Media Manager
 * package fallback when no manifest pages are available.
 *
 * <p>Results are cached in-memory for five minutes keyed by
 * {@code collectionId + "|" + mediaId}.
 *
 * <p>If no pages can be loaded, the response carries an empty page list and a
 * non-empty {@code reason}.
 */
@Service
public class BookPageMetadataService {

    private static final Logger logger = LoggerFactory.getLogger(BookPageMetadataService.class);

    /** Sentinel value used to fetch every page on first load and cache the result. */
    private static final int ALL_PAGES = 10_000;

    /** Cache TTL: 5 minutes. */
    private static final long CACHE_TTL_MS = 5L * 60L * 1000L;

    @Autowired(required = false)
    private AiBookPackageClient aiBookPackageClient;

    @Autowired
    private AiMediaRequestBuilder aiMediaRequestBuilder;

    @Autowired(required = false)
    @Qualifier("aiBookPackageRestTemplate")
    private RestTemplate aiBookPackageRestTemplate;

    /**
     * Authenticated manifest fetcher. When non-null, the manifest path is tried
     * first; an unpublished verdict goes only to the Media Manager package
     * fallback, never to the anonymous path.
     */
    @Autowired(required = false)
    private LunaIiifClient lunaIiifClient;

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /** Per-page metadata, positioned by {@code pageIndex}. */
    public static class BookPageMetadata {
        public int pageIndex;
        public String label;
        public int width;
        public int height;
        public String canvasId;
        public String iiifImageServiceUrl;
        public String fallbackImageUrl;
    }

    /** Wrapper returned from {@link #getPageMetadata}. */
    public static class PageMetadataResult {
        public int totalPages;
        public List<BookPageMetadata> pages;
        public boolean hasNext;
        public boolean hasPrev;
        public String reason;
    }

    /**
     * Publication state of the parent item in LUNA, as resolved from the
     * authenticated Luna IIIF manifest fetch for BOOK parents.
     *
     * <p>{@code PUBLISHED} means the manifest fetch was classified as published
     * and returned a non-empty canvas list. The {@code pages} list is the parsed
     * canvas metadata so callers can reuse the same fetch.
     *
     * <p>{@code UNPUBLISHED} is surfaced when the authenticated manifest fetch
     * reports an unpublished verdict.
     *
     * <p>{@code UNKNOWN} covers failures, empty pages, and unverifiable
     * metadata so callers can fail closed.
     */
    public enum PublicationState {
        PUBLISHED,
        UNPUBLISHED,
        UNKNOWN
    }

    public static class PublicationReadiness {
        public PublicationState state;
        public String manifestUrl;
        public int httpStatus;
        /** Parsed canvases (empty unless {@code state == PUBLISHED}). */
        public List<BookPageMetadata> pages = Collections.emptyList();
        /** Stable, non-sensitive human-readable message for UI / API surfaces. */
        public String message;
    }

    /**
     * Resolve the publication readiness of the parent item backing a BOOK
     * record. Thin wrapper over {@link LunaIiifClient}: a published outcome
     * with canvases means PUBLISHED, an unpublished outcome means UNPUBLISHED,
     * and every other result or failure maps to UNKNOWN so callers fail closed.
     */
    public PublicationReadiness verifyPublicationReadiness(String collectionId, String mediaId) {
        // httpStatus stays 0 when resolution fails before any fetch.
        PublicationReadiness result = new PublicationReadiness();
        String manifestUrl = null;
        try {
            manifestUrl = aiMediaRequestBuilder.resolveBookManifestUrl(collectionId, mediaId);
            result.manifestUrl = manifestUrl;
            if (StringUtils.isBlank(manifestUrl)) {
                return unknownReadiness(result,
                        "Could not resolve the parent item's LUNA IIIF manifest URL.",
                        collectionId, mediaId);
            }

            LunaIiifClient.LunaIiifResult iiif = lunaIiifClient.fetchManifestPages(collectionId, mediaId);
            result.httpStatus = iiif.httpStatus;
            switch (iiif.outcome) {
                case PUBLISHED:
                    if (iiif.pages == null || iiif.pages.isEmpty()) {
                        return unknownReadiness(result,
                                "The parent item's LUNA IIIF manifest is empty or contains no canvases.",
                                collectionId, mediaId);
                    }
                    // This normalizes the client's list in place, and the same list is then
                    // exposed as result.pages.
                    normalizePageOrderMetadata(iiif.pages);
                    result.state = PublicationState.PUBLISHED;
                    result.pages = iiif.pages;
                    result.message = "The parent item is published in LUNA.";
                    logger.info("LUNA publication readiness published for collection={} media={} manifest={} httpStatus={} canvases={}",
                            collectionId, mediaId, sanitizeManifestUrlForLog(manifestUrl),
                            iiif.httpStatus, iiif.pages.size());
                    return result;
                case UNPUBLISHED:
                    result.state = PublicationState.UNPUBLISHED;
                    result.message = "Publish the parent item in LUNA before publishing transcriptions.";
                    logger.warn("LUNA publication readiness unpublished for collection={} media={} manifest={} httpStatus={}",
                            collectionId, mediaId, sanitizeManifestUrlForLog(manifestUrl), iiif.httpStatus);
                    return result;
                default:
                    return unknownReadiness(result,
                            "Could not verify that the parent item is published in LUNA.",
                            collectionId, mediaId);
            }
        } catch (Exception ex) {
            // Only the exception class name is logged, which keeps exception messages out of the
            // logs.
            logger.warn("LUNA publication readiness unknown for collection={} media={} manifest={} httpStatus={} reason={}",
                    collectionId, mediaId, sanitizeManifestUrlForLog(manifestUrl), result.httpStatus,
                    ex.getClass().getSimpleName());
            result.state = PublicationState.UNKNOWN;
            result.message = "Could not verify that the parent item is published in LUNA.";
            // Pages are cleared so that UNKNOWN always carries an empty page list, as the field
            // contract requires.
            result.pages = Collections.emptyList();
            return result;
        }
    }

    /**
     * The state, the empty page list and the sanitized log are kept identical for every UNKNOWN
     * exit taken before an exception.
     */
    private PublicationReadiness unknownReadiness(PublicationReadiness result, String message,
                                                  String collectionId, String mediaId) {
        result.state = PublicationState.UNKNOWN;
        result.pages = Collections.emptyList();
        result.message = message;
        logger.warn("LUNA publication readiness unknown for collection={} media={} manifest={} httpStatus={}",
                collectionId, mediaId, sanitizeManifestUrlForLog(result.manifestUrl), result.httpStatus);
        return result;
    }

    /**
     * Returns a paginated view over the parsed page list. Subsequent calls for
     * the same {@code (collectionId, mediaId)} within the cache TTL return data
     * from cache without re-fetching upstream.
     *
     * <p>If no pages could be loaded, returns a result with
     * {@code totalPages == 0}, an empty page list, and a non-empty reason.
     */
    public PageMetadataResult getPageMetadata(String collectionId, String mediaId, int offset, int limit) {
        UpstreamFetch fetched = loadAllPagesWithReason(collectionId, mediaId);
        List<BookPageMetadata> allPages = fetched.pages;

        int totalPages = allPages.size();
        // An offset past the end clamps to totalPages. For example, with total 10, offset 15 and
        // limit 5 the result is an empty page list with hasPrev true and hasNext false. A negative
        // limit acts as zero.
        int normalizedOffset = Math.max(0, Math.min(offset, totalPages));
        int normalizedLimit = Math.max(0, limit);
        // Clamp without adding first so a very large limit cannot overflow.
        int end = normalizedOffset + Math.min(normalizedLimit, totalPages - normalizedOffset);

        PageMetadataResult result = new PageMetadataResult();
        result.totalPages = totalPages;
        result.hasPrev = normalizedOffset > 0;
        // The result is a view backed by the cached list, so callers must not modify it or the
        // page objects it holds.
        result.pages = allPages.subList(normalizedOffset, end);
        result.hasNext = end < totalPages;
        result.reason = fetched.reason;
        return result;
    }

    /** Internal tuple of (pages, reason) returned by the upstream fetcher. */
    private static final class UpstreamFetch {
        final List<BookPageMetadata> pages;
        /** Why no pages were loaded; {@code null} on success. */
        final String reason;
        UpstreamFetch(List<BookPageMetadata> pages, String reason) {
            this.pages = pages;
            this.reason = reason;
        }
    }

    private UpstreamFetch loadAllPagesWithReason(String collectionId, String mediaId) {
        // A null id becomes the text "null" in the key.
        String cacheKey = collectionId + "|" + mediaId;
        CacheEntry entry = cache.get(cacheKey);
        if (entry != null && !entry.isExpired()) {
            // The cached reason is returned as well, so a cached failure repeats its reason
            // without refetching.
            return new UpstreamFetch(entry.pages, entry.reason);
        }

        UpstreamFetch fetched = fetchFromUpstream(collectionId, mediaId);
        // Failures are cached too, with their reason, so an item that becomes published can still
        // report "unpublished" or "unverifiable" for up to five minutes. Expired entries are only
        // replaced on the next lookup, never removed. Two concurrent misses may both fetch, and
        // the last put wins.
        cache.put(cacheKey, new CacheEntry(fetched.pages, fetched.reason));
        return fetched;
    }

    private UpstreamFetch fetchFromUpstream(String collectionId, String mediaId) {
        // Authenticated manifest path: a published parent populates the full
        // canvas list; an unpublished parent uses only the Media Manager
        // package fallback.
        if (lunaIiifClient != null) {
            LunaIiifClient.LunaIiifResult authResult =
                    lunaIiifClient.fetchManifestPages(collectionId, mediaId);
            // Only a published result with at least one canvas ends here. An empty published
            // result falls through to the anonymous path.
            if (authResult.outcome == LunaIiifClient.Outcome.PUBLISHED
                    && !authResult.pages.isEmpty()) {
                List<BookPageMetadata> pages = new ArrayList<>(authResult.pages);
                // Re-stamp duplicate page indexes / identical labels from list
                // position so the loaded order is the single source of truth.
                normalizePageOrderMetadata(pages);
                return new UpstreamFetch(pages, null);
            }
            // An unpublished parent never reaches the anonymous manifest path. A non-empty package
            // result drops the reason; otherwise the reason is "unpublished".
            if (authResult.outcome == LunaIiifClient.Outcome.UNPUBLISHED) {
                UpstreamFetch fallback = fetchMediaManagerPackageFallbackOnly(collectionId, mediaId);
                if (!fallback.pages.isEmpty()) {
                    return new UpstreamFetch(fallback.pages, null);
                }
                return new UpstreamFetch(Collections.emptyList(), "unpublished");
            }
            // Any other outcome falls through to the anonymous path.
        }
        return fetchAnonymous(collectionId, mediaId);
    }

    /**
     * Anonymous path: tries the IIIF manifest first, then the Media Manager
     * package fallback.
     */
    private UpstreamFetch fetchAnonymous(String collectionId, String mediaId) {
        logger.info("fetchAnonymous: resolving pages for {}/{}", collectionId, mediaId);
        try {
            String sourceUrl = aiMediaRequestBuilder.resolveBookSourceUrl(collectionId, mediaId);
            if (StringUtils.isBlank(sourceUrl)) {
                logger.warn("Could not resolve source URL for {}/{}", collectionId, mediaId);
                return new UpstreamFetch(Collections.emptyList(), "unverifiable");
            }

            // Attempt 1 (preferred): IIIF manifest.
            String manifestUrl = aiMediaRequestBuilder.resolveBookManifestUrl(collectionId, mediaId);
            // The call only logs a warning. Execution continues, and with no manifest URL the flow
            // goes straight to the package fallback.
            if (StringUtils.isBlank(manifestUrl) && isMediaManagerBookSource(sourceUrl)) {
                logger.warn("Could not derive Luna IIIF manifest URL for BOOK source {}/{} \u2014 falling back to direct image. Source: {}",
                        collectionId, mediaId, sanitizeForLog(sourceUrl));
            }
            if (StringUtils.isNotBlank(manifestUrl)) {
                try {
                    List<BookPageMetadata> fromManifest = fetchFromManifest(manifestUrl);
                    if (!fromManifest.isEmpty()) {
                        normalizePageOrderMetadata(fromManifest);
                        return new UpstreamFetch(fromManifest, null);
                    }
                    logger.warn("Manifest at {} returned 0 pages for {}/{} \u2014 falling back to direct image",
                            sanitizeManifestUrlForLog(manifestUrl), collectionId, mediaId);
                } catch (Exception manifestEx) {
                    // This path is taken only on an exception. An empty manifest from a
                    // non-Media-Manager source still reaches the package fallback below, which
                    // returns nothing for such sources and so ends in "unverifiable".
                    if (!isMediaManagerBookSource(sourceUrl)) {
                        // Non-Media-Manager sources have no package fallback;
                        // failing here prevents reporting unverifiable metadata.
                        logger.warn("Manifest fetch failed for published/IIIF source {}/{} ({}), no direct fallback",
                                collectionId, mediaId, manifestEx.getMessage());
                        return new UpstreamFetch(Collections.emptyList(), "unverifiable");
                    }
                    logger.warn("Luna IIIF manifest unavailable for BOOK {}/{} at {} \u2014 falling back to direct image: {}",
                            collectionId, mediaId, sanitizeManifestUrlForLog(manifestUrl), manifestEx.getMessage());
                }
            }

            UpstreamFetch packageFallback = fetchMediaManagerPackageFallbackOnly(collectionId, mediaId);
            if (!packageFallback.pages.isEmpty()) {
                return packageFallback;
            }

            return new UpstreamFetch(Collections.emptyList(), "unverifiable");
        } catch (Exception ex) {
            logger.error("Unexpected error while building page metadata for {}/{}: {}", collectionId, mediaId, ex.getMessage(), ex);
            return new UpstreamFetch(Collections.emptyList(), "unverifiable");
        }
    }

    /**
     * Loads pages from the Media Manager package only, without trying the
     * manifest. Returns an empty page list when the package client is not
     * available, the source is not a Media Manager BOOK URL, or loading fails.
     */
    private UpstreamFetch fetchMediaManagerPackageFallbackOnly(String collectionId, String mediaId) {
        try {
            // The source URL is resolved again because this method is also reached from
            // fetchFromUpstream without a prior lookup. A client that is absent or disabled yields
            // an empty list with no reason.
            String sourceUrl = aiMediaRequestBuilder.resolveBookSourceUrl(collectionId, mediaId);
            if (aiBookPackageClient != null && aiBookPackageClient.isEnabled()) {
                // Only call the package client when the source is a Media
                // Manager BOOK URL.
                if (StringUtils.isBlank(sourceUrl) || !isMediaManagerBookSource(sourceUrl)) {
                    return new UpstreamFetch(Collections.emptyList(), null);
                }
                // ALL_PAGES requests the whole book once, so paging is served from the cache.
                AiBookPackage pkg = aiBookPackageClient.fetchPackage(collectionId, mediaId, sourceUrl, ALL_PAGES);
                if (pkg == null || pkg.getPages() == null) {
                    return new UpstreamFetch(Collections.emptyList(), null);
                }
                List<BookPageMetadata> result = new ArrayList<>(pkg.getPages().size());
                int i = 0;
                for (AiBookPackagePage page : pkg.getPages()) {
                    BookPageMetadata meta = new BookPageMetadata();
                    // The package's own pageIndex is kept. A blank label falls back to the 1-based
                    // position, so the third page becomes "3".
                    meta.pageIndex = page.getPageIndex();
                    meta.label = StringUtils.defaultIfBlank(page.getLabel(), String.valueOf(i + 1));
                    meta.width = page.getWidth();
                    meta.height = page.getHeight();
                    meta.iiifImageServiceUrl = null; // package fallback has no IIIF service URL
                    meta.fallbackImageUrl = page.getImageUrl();
                    result.add(meta);
                    i++;
                }
                normalizePageOrderMetadata(result);
                return new UpstreamFetch(result, null);
            }
        } catch (Exception ex) {
            logger.warn("Media Manager package fallback failed for {}/{}: {}", collectionId, mediaId, ex.getMessage());
        }
        return new UpstreamFetch(Collections.emptyList(), null);
    }

    private List<BookPageMetadata> fetchFromManifest(String manifestUrl) throws Exception {
        // Throwing rather than returning empty sends the caller to its catch block, where
        // non-Media-Manager sources stop with "unverifiable".
        if (aiBookPackageRestTemplate == null) {
            throw new IllegalStateException("aiBookPackageRestTemplate is not configured");
        }
        String manifestJson = aiBookPackageRestTemplate.getForObject(manifestUrl, String.class);
        if (StringUtils.isBlank(manifestJson)) {
            // A blank body counts as zero pages, so the caller moves on to the package fallback.
            return Collections.emptyList();
        }
        JsonNode root = objectMapper.readTree(manifestJson);

        // v3 parsing runs only when v2 yields no usable canvases, including a v2 manifest whose
        // sequence holds no valid canvases.
        List<BookPageMetadata> pages = parseIiifV2Pages(root);
        if (!pages.isEmpty()) {
            return pages;
        }
        return parseIiifV3Pages(root);
    }

    /** IIIF v2: {@code sequences[0].canvases[]}. */
    private List<BookPageMetadata> parseIiifV2Pages(JsonNode root) {
        JsonNode sequences = root.path("sequences");
        if (!sequences.isArray() || sequences.size() == 0) {
            return Collections.emptyList();
        }
        JsonNode canvases = sequences.get(0).path("canvases");
        if (!canvases.isArray()) {
            return Collections.emptyList();
        }

        List<BookPageMetadata> pages = new ArrayList<>();
        // idx counts only accepted canvases, so skipped entries leave no gaps. For example, [A,
        // invalid, B] gives indexes 0 and 1.
        int idx = 0;
        for (JsonNode canvas : canvases) {
            if (!isIiifCanvas(canvas)) {
                continue;
            }
            BookPageMetadata page = new BookPageMetadata();
            page.pageIndex = idx;
            page.canvasId = readCanvasId(canvas);
            page.label = readCanvasLabel(canvas, idx);
            page.width = canvas.path("width").asInt(0);
            page.height = canvas.path("height").asInt(0);
            // Only the first image's resource service is read.
            page.iiifImageServiceUrl = extractIiifServiceFromV2Canvas(canvas);
            page.fallbackImageUrl = null;
            pages.add(page);
            idx++;
        }
        return pages;
    }

    /** IIIF v3: {@code items[0].items[0].body.service[0].id} (with v2-style fallbacks). */
    private List<BookPageMetadata> parseIiifV3Pages(JsonNode root) {
        JsonNode items = root.path("items");
        if (!items.isArray()) {
            return Collections.emptyList();
        }
        List<BookPageMetadata> pages = new ArrayList<>();
        int idx = 0;
        for (JsonNode canvas : items) {
            if (!isIiifCanvas(canvas)) {
                continue;
            }
            JsonNode body = extractV3Body(canvas);
            BookPageMetadata page = new BookPageMetadata();
            page.pageIndex = idx;
            page.canvasId = readCanvasId(canvas);
            page.label = readCanvasLabel(canvas, idx);
            // The canvas dimension wins. The first annotation body's dimension is used only when
            // the canvas lacks a numeric value, and 0 is used when both lack one.
            page.width = canvas.path("width").asInt(body.path("width").asInt(0));
            page.height = canvas.path("height").asInt(body.path("height").asInt(0));
            page.iiifImageServiceUrl = extractIiifServiceFromServiceNode(body.path("service"));
            page.fallbackImageUrl = null;
            pages.add(page);
            idx++;
        }
        return pages;
    }

    private JsonNode extractV3Body(JsonNode canvas) {
        JsonNode annoPages = canvas.path("items");
        if (!annoPages.isArray() || annoPages.size() == 0) {
            // A MissingNode lets later path() calls on the body return defaults instead of null.
            return MissingNode.getInstance();
        }
        JsonNode annotations = annoPages.get(0).path("items");
        if (!annotations.isArray() || annotations.size() == 0) {
            return MissingNode.getInstance();
        }
        return annotations.get(0).path("body");
    }

    private String readCanvasId(JsonNode canvas) {
        String id = textValue(canvas, "@id");
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        id = textValue(canvas, "id");
        return StringUtils.isNotBlank(id) ? id : null;
    }

    private boolean isIiifCanvas(JsonNode canvas) {
        // A canvas needs a non-blank id. Both "type" and "@type" must each be absent or end with
        // "Canvas", ignoring case, so "sc:Canvas" and "Canvas" both pass.
        if (canvas == null || !canvas.isObject() || StringUtils.isBlank(readCanvasId(canvas))) {
            return false;
        }
        String type = textValue(canvas, "type");
        String atType = textValue(canvas, "@type");
        return (StringUtils.isBlank(type) || StringUtils.endsWithIgnoreCase(type, "Canvas"))
                && (StringUtils.isBlank(atType) || StringUtils.endsWithIgnoreCase(atType, "Canvas"));
    }

    private String readCanvasLabel(JsonNode canvas, int fallbackIndex) {
        JsonNode label = canvas.path("label");
        if (label.isTextual()) {
            return StringUtils.defaultIfBlank(label.asText(), String.valueOf(fallbackIndex + 1));
        }
        String atValue = textValue(label, "@value");
        if (StringUtils.isNotBlank(atValue)) {
            return atValue;
        }
        JsonNode none = label.path("none");
        if (none.isArray() && none.size() > 0 && none.get(0).isTextual()) {
            return StringUtils.defaultIfBlank(none.get(0).asText(), String.valueOf(fallbackIndex + 1));
        }
        if (label.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = label.fields();
            while (fields.hasNext()) {
                JsonNode values = fields.next().getValue();
                if (!values.isArray()) {
                    continue;
                }
                for (JsonNode value : values) {
                    if (value.isTextual() && StringUtils.isNotBlank(value.asText())) {
                        return value.asText();
                    }
                }
            }
        }
        return String.valueOf(fallbackIndex + 1);
    }

    /**
     * Keep diagnostics useful for host routing failures while dropping user
     * info, query and fragment from URLs written to logs.
     */
    private static String sanitizeManifestUrlForLog(String manifestUrl) {
        if (StringUtils.isBlank(manifestUrl)) {
            return manifestUrl;
        }
        try {
            URI uri = new URI(manifestUrl);
            if (StringUtils.isNotBlank(uri.getHost())) {
                return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
            }
        } catch (Exception ignored) {
            // Fall through to manual redaction for opaque or malformed input.
        }

        // The fragment is cut first, then the query, then any user info between "://" and the next
        // '@'.
        String sanitized = StringUtils.substringBefore(StringUtils.substringBefore(manifestUrl, "#"), "?");
        int schemeEnd = sanitized.indexOf("://");
        int userInfoEnd = sanitized.indexOf('@', schemeEnd >= 0 ? schemeEnd + 3 : 0);
        if (schemeEnd >= 0 && userInfoEnd > schemeEnd) {
            sanitized = sanitized.substring(0, schemeEnd + 3) + sanitized.substring(userInfoEnd + 1);
        }
        return sanitized;
    }

    private String extractIiifServiceFromV2Canvas(JsonNode canvas) {
        JsonNode images = canvas.path("images");
        if (!images.isArray() || images.size() == 0) {
            return null;
        }
        JsonNode resource = images.get(0).path("resource");
        return extractIiifServiceFromServiceNode(resource.path("service"));
    }

    private String extractIiifServiceFromServiceNode(JsonNode serviceNode) {
        if (serviceNode == null || serviceNode.isMissingNode() || serviceNode.isNull()) {
            return null;
        }
        JsonNode node = serviceNode;
        if (node.isArray()) {
            // Only the first service in an array is used. A plain string service is taken as the
            // URL itself.
            if (node.size() == 0) return null;
            node = node.get(0);
        }
        if (node.isTextual()) {
            return node.asText();
        }
        String id = textValue(node, "@id");
        if (StringUtils.isNotBlank(id)) return id;
        id = textValue(node, "id");
        if (StringUtils.isNotBlank(id)) return id;
        return null;
    }

    private String textValue(JsonNode node, String fieldName) {
        JsonNode val = node.path(fieldName);
        return val.isTextual() ? val.asText() : null;
    }

    private boolean isMediaManagerBookSource(String sourceUrl) {
        if (StringUtils.isBlank(sourceUrl)) return false;
        String lower = StringUtils.lowerCase(sourceUrl);
        // The match ignores case and also accepts the percent-encoded "/book/" form.
        return lower.contains("/mediamanager/srvr")
                && (lower.contains("mediafile=/book/") || lower.contains("mediafile=%2fbook%2f"));
    }

    /**
     * Defensive trim: if {@code imageUrl} looks like a full IIIF image request
     * ({@code .../full/...}) or an {@code info.json} URL, keep just the service
     * base.
     */
    static String extractIiifServiceUrl(String imageUrl) {
        if (StringUtils.isBlank(imageUrl)) {
            return imageUrl;
        }
        // idx must be greater than 0, so a value that begins with "/full/" is returned unchanged.
        // "/full/" is checked before "/info.json". For example,
        // .../iiif/abc/full/full/0/default.jpg becomes .../iiif/abc.
        int idx = imageUrl.indexOf("/full/");
        if (idx > 0) {
            return imageUrl.substring(0, idx);
        }
        idx = imageUrl.indexOf("/info.json");
        if (idx > 0) {
            return imageUrl.substring(0, idx);
        }
        return imageUrl;
    }

    /**
     * Strip query params from a URL before it is written to logs, keeping only
     * the {@code mediafile} parameter used to correlate the call with a BOOK
     * record. URLs without a query are truncated to 240 characters.
     */
    private static String sanitizeForLog(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        int qMark = url.indexOf('?');
        if (qMark < 0) {
            return url.length() > 240 ? url.substring(0, 240) + "..." : url;
        }
        String base = url.substring(0, qMark);
        String query = url.substring(qMark + 1);
        StringBuilder kept = new StringBuilder(base).append('?');
        for (String pair : StringUtils.split(query, '&')) {
            String name = StringUtils.substringBefore(pair, "=");
            if (StringUtils.equalsIgnoreCase(name, "mediafile")) {
                kept.append(pair);
                break;
            }
        }
        return kept.toString();
    }

    private static class CacheEntry {
        final List<BookPageMetadata> pages;
        final String reason;
        final long expiresAt;

        CacheEntry(List<BookPageMetadata> pages, String reason) {
            this.pages = pages;
            this.reason = reason;
            this.expiresAt = System.currentTimeMillis() + CACHE_TTL_MS;
        }

        boolean isExpired() {
            // The check is strictly greater, so an entry is still valid at exactly expiresAt.
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * Rewrites the list in place and mutates the shared page objects. Indexes are re-stamped from
     * list position only when some index repeats; otherwise upstream indexes stay as they are,
     * even with gaps. Labels are replaced only when every page carries the same non-blank label,
     * e.g. three pages all labelled "Page" become "1", "2", "3". Lists of zero or one page are
     * left untouched.
     */
    static void normalizePageOrderMetadata(List<BookPageMetadata> pages) {
        if (pages == null || pages.size() <= 1) {
            return;
        }

        boolean duplicateIndexDetected = false;
        Set<Integer> seen = new HashSet<>();
        for (BookPageMetadata page : pages) {
            if (!seen.add(page.pageIndex)) {
                duplicateIndexDetected = true;
                break;
            }
        }
        if (duplicateIndexDetected) {
            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).pageIndex = i;
            }
        }

        String firstLabel = pages.get(0).label;
        boolean allSameLabel = StringUtils.isNotBlank(firstLabel);
        for (int i = 1; i < pages.size(); i++) {
            if (!StringUtils.equals(firstLabel, pages.get(i).label)) {
                allSameLabel = false;
                break;
            }
        }
        if (allSameLabel) {
            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).label = String.valueOf(i + 1);
            }
        }
    }
}
