/*
 * Builds JSON descriptions of media records in a collection, streams them to HTTP clients, and
 * writes edits from JSON back into records. For export, ids from request parameters go through
 * buildFullMediaJson, which loads the record versions through the Editor and adds summary, batch,
 * file and image-resolution data. The result is then simplified and enriched with saved page
 * transcriptions, and written one JSON object per line. That writing runs either sequentially or
 * through a per-call bounded thread pool whose out-of-order results are put back into input order.
 * For saving, one record's fields are replaced from a JSON array, or many records get a shared
 * field patch appended; each is then committed, saved as draft or rolled back, and re-read to
 * build the response. In the streaming paths a failing record becomes a line carrying an "_error"
 * key, and the loop moves on to the next record.
 */
package com.selmevia.orion.editor.domain.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.dto.BookPageTranscriptionDto;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.AltTextField;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds only its two final injected collaborators, so one instance serves concurrent requests;
 * every thread pool it uses is created inside a call and shut down before that call returns.
 */
@Service
public class MediaDetailsServiceImpl implements MediaDetailsService {
	private static final Logger logger = LoggerFactory.getLogger(MediaDetailsServiceImpl.class);
	/**
	 * Loads media versions, summaries and resolution lists, and saves or reverts records; every
	 * read and write in this class goes through it.
	 */
	private final Editor inscribe;
	/**
	 * May be null, in which case enrichWithSavedTranscriptions leaves records without
	 * transcriptions.
	 */
	private final BookTranscriptionServiceApi bookTranscriptionService;

	@Autowired
	public MediaDetailsServiceImpl(Editor inscribe, BookTranscriptionServiceApi bookTranscriptionService) {
		this.inscribe = inscribe;
		this.bookTranscriptionService = bookTranscriptionService;
	}
	/**
	 * Pairs a finished output line with the position of its id in the input list, so that lines
	 * completed out of order can be written back in input order.
	 */
	private static class IndexedLine {
        final int index;
        final String line;
        IndexedLine(int index, String line) {
            this.index = index;
            this.line = line;
        }
    }
	/**
	 * Blank input gives def and unparseable input gives def; a parsed value is clamped into [min,
	 * max]. For example, with (4, 1, 16), "abc" gives 4, "0" gives 1 and "40" gives 16. def itself
	 * is returned without clamping.
	 */
	private int parseInt(String value, int def, int min, int max) {
        if (StringUtils.isBlank(value)) return def;
        try {
            int v = Integer.parseInt(value.trim());
            if (v < min) return min;
            if (v > max) return max;
            return v;
        } catch (Exception e) {
            return def;
        }
    }
	/**
	 * Catches every Exception and turns both "not found" and failures into error lines that keep
	 * their index. As a result, the ordered writer in streamBulkNdjson still receives a line for
	 * this position.
	 */
	private IndexedLine buildOneNdjsonLine(HttpServletRequest req, LunaCollectionId lunaCollectionId, String id, boolean showDraft, boolean forZoom, int index) {
        try {
            JsonObject full = buildFullMediaJson(req, lunaCollectionId, id, showDraft, forZoom);
            if (full == null) {
                return new IndexedLine(index, buildErrorLine(id, "Media not found"));
            }
            JsonObject simplified = toSimplifiedNdjson(full);
            // Adds the transcriptions to simplified in place, so the return value is not needed
            // here.
            enrichWithSavedTranscriptions(lunaCollectionId, id, simplified);
            return new IndexedLine(index, simplified.toString());
        } catch (Exception e) {
            logger.error("Bulk export failed for id=" + id, e);
            return new IndexedLine(index, buildErrorLine(id, "Failed to export record"));
        }
    }
	/**
	 * Builds full JSON for every id in parallel and returns the results in input order. Ids whose
	 * lookup returned null or threw are left out, so the array can be shorter than the input.
	 */
	@Override
	public JsonArray buildMediaDetailsJsonArray(HttpServletRequest req, LunaCollectionId lunaCollectionId, String[] mediaIdList, boolean showDraft, boolean forZoom) {
		JsonArray mediaList = new JsonArray();
		if (mediaIdList == null || mediaIdList.length == 0) return mediaList;

		// Sizes the pool from the CPU count, clamped to 2..8: one CPU gives 2 threads, four give
		// 4, twelve give 8. The queue holds twice that many tasks.
		int threads = Math.min(8, Math.max(2, Runtime.getRuntime().availableProcessors())); 
		int queueCapacity = threads * 2; 

		// With a bounded queue and CallerRunsPolicy, once all threads are busy and the queue is
		// full, the submitting request thread runs the next task itself instead of having it
		// rejected. This throttles submission.
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(queueCapacity);

		// Daemon threads do not keep the JVM alive, and the counter gives each thread of this pool
		// a distinct numbered name.
		ThreadFactory tf = new ThreadFactory() {
			private final AtomicInteger n = new AtomicInteger(1);
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "media-details-" + n.getAndIncrement());
				t.setDaemon(true);
				return t;
			}
		};

		ThreadPoolExecutor executor = new ThreadPoolExecutor(
				threads,
				threads,
				0L, TimeUnit.MILLISECONDS,
				queue,
				tf,
				new ThreadPoolExecutor.CallerRunsPolicy()
				);

		try {
			// Each task catches its own exception and returns null, so its future completes
			// normally and the null is filtered out below.
			List<CompletableFuture<JsonObject>> futures = Arrays.stream(mediaIdList)
					.map(id -> CompletableFuture.supplyAsync(() -> {
						long startTime = System.currentTimeMillis();
						try {
							JsonObject mediaJson = this.buildFullMediaJson(req, lunaCollectionId, id, showDraft, forZoom);
							System.out.println(">>>>>>>>>>>> Time taken (" + id + "): " + (System.currentTimeMillis() - startTime) + "ms");
							return mediaJson;
						} catch (Exception e1) {
							logger.error("Error while retrieving the media info for " + id, e1);
							System.out.println(">>>>>>>>>>>> Time taken (" + id + "): " + (System.currentTimeMillis() - startTime) + "ms");
							return null;
						}
					}, executor))
					.collect(Collectors.toList());


			// Joining in list order keeps the input order whatever order tasks finish in; any join
			// failure is treated like a null result.
			for (CompletableFuture<JsonObject> f : futures) {
				JsonObject obj = null;
				try { obj = f.join(); } catch (Exception ignored) {}
				if (obj != null) {
					mediaList.add(obj);
				}
			}
			return mediaList;
		} finally {
			// Runs after every future has been joined on the normal path; if anything threw
			// earlier, it interrupts tasks still running.
			executor.shutdownNow();
		}
	}
	/**
	 * Collects ids from repeated mediaId parameters first, then from the comma-separated mediaIds
	 * parameter. Each is normalised through InscribeMedia.getMediaId, and blanks are dropped. The
	 * LinkedHashSet removes duplicates and keeps first-seen order, so mediaId=a&mediaIds=b,,a
	 * yields the normalised a then b.
	 */
	@Override
	public List<String> resolveMediaIds(HttpServletRequest req) {
		Set<String> deduped = new LinkedHashSet<>();

		String[] repeated = req.getParameterValues("mediaId");
		if (repeated != null) {
			for (String v : repeated) {
				if (!StringUtils.isBlank(v)) {
					String mid = InscribeMedia.getMediaId(v.trim(), true);
					if (StringUtils.isNotBlank(mid)) deduped.add(mid);
				}
			}
		}

		String csv = req.getParameter("mediaIds");
		if (StringUtils.isNotBlank(csv)) {
			for (String part : csv.split(",")) {
				if (!StringUtils.isBlank(part)) {
					String mid = InscribeMedia.getMediaId(part.trim(), true);
					if (StringUtils.isNotBlank(mid)) deduped.add(mid);
				}
			}
		}

		return new ArrayList<>(deduped);
	}
	@Override
	public JsonObject toSimplifiedNdjson(JsonObject mediaJson) {
		return MediaExportJsonMapper.toSimplifiedNdjson(mediaJson);
	}
	/**
	 * Always removes any existing pageTranscriptions first, so the output holds only freshly
	 * loaded transcriptions or none. Missing ids, a missing service, a type other than BOOK or
	 * IMAGE, no saved pages, or any exception each leave the object without them. Exceptions are
	 * logged and do not fail the export.
	 */
	@Override
	public JsonObject enrichWithSavedTranscriptions(LunaCollectionId lunaCollectionId, String mediaId, JsonObject simplifiedMediaJson) {
		if (simplifiedMediaJson == null) return null;
		simplifiedMediaJson.remove("pageTranscriptions");
		if (lunaCollectionId == null || StringUtils.isBlank(mediaId) || bookTranscriptionService == null) {
			return simplifiedMediaJson;
		}
		try {
			// Classification uses the version loaded with the committed flag set, not the draft.
			MediaVo committedMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
			MediaTypeClassifier.TranscribableType type = MediaTypeClassifier.classify(committedMedia);
			if (type != MediaTypeClassifier.TranscribableType.BOOK && type != MediaTypeClassifier.TranscribableType.IMAGE) {
				return simplifiedMediaJson;
			}
			List<BookPageTranscriptionDto> savedPages =
					bookTranscriptionService.getSavedTranscriptions(lunaCollectionId.toString(), mediaId);
			if (savedPages == null || savedPages.isEmpty()) {
				return simplifiedMediaJson;
			}
			JsonArray transcriptions = new JsonArray();
			// Each saved page becomes one object in the order the service returned them. A null
			// transcription or status becomes "", and a null label is left out rather than written
			// as null.
			for (BookPageTranscriptionDto page : savedPages) {
				JsonObject transcription = new JsonObject();
				transcription.addProperty("pageIndex", page.getPageIndex());
				if (page.getPageLabel() != null) {
					transcription.addProperty("label", page.getPageLabel());
				}
				transcription.addProperty("transcription",
						page.getTranscription() != null ? page.getTranscription() : "");
				transcription.addProperty("status",
						page.getStatus() != null ? page.getStatus() : "");
				transcriptions.add(transcription);
			}
			simplifiedMediaJson.add("pageTranscriptions", transcriptions);
		} catch (Exception e) {
			logger.warn("Could not include page transcriptions in export for " + mediaId, e);
		}
		return simplifiedMediaJson;
	}
	/**
	 * Returns null for absent or JSON null. A primitive is returned as its plain string, so 5
	 * becomes "5" and a JSON string loses its quotes; an array or object becomes its serialized
	 * JSON text.
	 */
	private String safeString(JsonElement el) {
		if (el == null || el.isJsonNull()) return null;
		return el.isJsonPrimitive() ? el.getAsString() : el.toString();
	}

	@Override
	public void streamBulkNdjson(HttpServletRequest req, HttpServletResponse resp, LunaCollectionId lunaCollectionId, List<String> ids, boolean showDraft, boolean forZoom) throws IOException {
		// An absent parameter means concurrent; any value that Boolean.parseBoolean does not read
		// as true, such as "yes", turns concurrency off.
		final boolean concurrent = (req.getParameter("concurrent") == null) ? true : Boolean.parseBoolean(req.getParameter("concurrent"));
		// Lists of fewer than 10 ids always take the sequential path, whatever the parameters say.
		if (!concurrent || ids.size() < 10) {
			streamBulkNdjsonSequential(req, resp, lunaCollectionId, ids, showDraft, forZoom);
			return;
		}
		// Thread count, queue size and flush interval all come from request parameters through
		// parseInt. For example, threads=40 gives 16, and a missing queue parameter gives twice
		// the thread count.
		final int threadCount = parseInt(req.getParameter("threads"), 4, 1, 16);
		final int queueCapacity = parseInt(req.getParameter("queue"), threadCount * 2, 2, 128);
		final int flushEvery = parseInt(req.getParameter("flushEvery"), 25, 1, 1000);
		final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(queueCapacity);
		final ThreadFactory threadFactory = new ThreadFactory() {
			private final AtomicInteger n = new AtomicInteger(1);
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ndjson-export-" + n.getAndIncrement());
				t.setDaemon(true);
				return t;
			}
		};

		final ThreadPoolExecutor executor = new ThreadPoolExecutor(
				threadCount,
				threadCount,
				0L, TimeUnit.MILLISECONDS,
				workQueue,
				threadFactory,
				new ThreadPoolExecutor.CallerRunsPolicy()
				);
		// Hands back futures in completion order, not submission order, which is why each line
		// carries its index.
		final CompletionService<IndexedLine> completion = new ExecutorCompletionService<>(executor);
		int submitted = 0;
		// Every task is submitted before any line is written. Once the pool is saturated,
		// CallerRunsPolicy makes the request thread build lines itself, and finished lines wait in
		// the completion service until the write loop begins.
		for (int i = 0; i < ids.size(); i++) {
			final int index = i;
			final String id = ids.get(i);
			completion.submit(() -> buildOneNdjsonLine(req, lunaCollectionId, id, showDraft, forZoom, index));
			submitted++;
		}
		// Completed lines are buffered here until they can be written in input order.
		Map<Integer, String> pending = new HashMap<>();
		int nextToWrite = 0;
		int successCount = 0;
		int errorCount = 0;
		try (ServletOutputStream os = resp.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			// Takes exactly as many results as were submitted. If interrupted, it restores the
			// interrupt flag and stops writing, and the stream is still flushed and closed.
			for (int completedCount = 0; completedCount < submitted; completedCount++) {
				Future<IndexedLine> future;
				try {
					future = completion.take();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
				IndexedLine r;
				try {
					r = future.get();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				} catch (ExecutionException ee) {
					errorCount++;
					continue;
				}
				// Buffers each line by index and then drains every consecutive line from
				// nextToWrite. For example, if results arrive for 2, then 0, then 1: 2 waits, 0 is
				// written, and the arrival of 1 writes 1 and then 2.
				pending.put(r.index, r.line);
				while (pending.containsKey(nextToWrite)) {
					String line = pending.remove(nextToWrite);
					writer.write(line);
					writer.write('\n');

					// Counts errors by searching the written text for the quoted _error key that
					// buildErrorLine produces.
					if (line.contains("\"_error\"")) {
						errorCount++;
					} else {
						successCount++;
					}
					nextToWrite++;
					// Flushes after every flushEvery written lines, for example after the 25th,
					// 50th and so on when the default is used.
					if ((nextToWrite % flushEvery) == 0) {
						writer.flush();
						os.flush();
					}
				}
			}
			writer.flush();
			os.flush();
		}
		finally {
			// Runs even when writing fails, so the pool is stopped and the counts are logged in
			// every case.
			executor.shutdownNow();
			logger.info("streamBulkNdjson(concurrent) completed total=" + ids.size() + " success=" + successCount + " error=" + errorCount + " threads=" + threadCount + " queue=" + queueCapacity);
		}
	}
	/**
	 * Does the same per-record work as buildOneNdjsonLine on the request thread and writes each
	 * line immediately, in input order.
	 */
	private void streamBulkNdjsonSequential(HttpServletRequest req, HttpServletResponse resp, LunaCollectionId lunaCollectionId, List<String> ids, boolean showDraft, boolean forZoom) throws IOException {
		int successCount = 0;
		int errorCount = 0;
		try (ServletOutputStream os = resp.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			for (int i = 0; i < ids.size(); i++) {
				final String id = ids.get(i);
				try {
					JsonObject full = buildFullMediaJson(req, lunaCollectionId, id, showDraft, forZoom);
					if (full == null) {
						writer.write(buildErrorLine(id, "Media not found"));
						writer.write('\n');
						errorCount++;
						continue;
					}
					JsonObject simplified = toSimplifiedNdjson(full);
					enrichWithSavedTranscriptions(lunaCollectionId, id, simplified);
					writer.write(simplified.toString());
					writer.write('\n');
					successCount++;
				} catch (Exception e) {
					logger.error("Bulk export failed for id=" + id, e);
					writer.write(buildErrorLine(id, "Failed to export record"));
					writer.write('\n');
					errorCount++;
				}
				// i % 25 == 0 flushes after the 1st, 26th, 51st record and so on, so the client
				// receives the first line right away.
				if ((i % 25) == 0) {
					writer.flush();
					os.flush();
				}
			}
			writer.flush();
			os.flush();
		}
		logger.info("streamBulkNdjson(sequential) completed total=" + ids.size() + " success=" + successCount + " error=" + errorCount);
	}
	/**
	 * Error lines keep mediaId, fileName and fields keys with empty values next to the _error
	 * message; a null id is written as "".
	 */
	private String buildErrorLine(String mediaId, String msg) {
		JsonObject err = new JsonObject();
		err.addProperty("mediaId", mediaId == null ? "" : mediaId);
		err.addProperty("fileName", "");
		err.add("fields", new JsonObject());
		err.addProperty("_error", msg);
		return err.toString();
	}
	/**
	 * Replaces entries in place. A null slot stays null, and an entry that cannot be normalised
	 * becomes null in the array.
	 */
	private void normalizeImageResFileNames(ImageResFile[] resInfos, MediaVo mediaDraft, Collection collection, boolean hasRefMedia) {
		if (resInfos == null || resInfos.length == 0) return;
		for (int i = 0; i < resInfos.length; i++) {
			final ImageResFile resInfo = resInfos[i];
			final ImageResFile normalized = normalizeImageResFileName(resInfo, mediaDraft, collection, hasRefMedia);
			if (normalized != resInfo) {
				resInfos[i] = normalized;
			}
		}
	}
	/**
	 * Same rule as the array overload, applied to a mutable list through set.
	 */
	private void normalizeImageResFileNames(List<ImageResFile> resInfos, MediaVo mediaDraft, Collection collection, boolean hasRefMedia) {
		if (resInfos == null || resInfos.isEmpty()) return;
		for (int i = 0; i < resInfos.size(); i++) {
			final ImageResFile resInfo = resInfos.get(i);
			final ImageResFile normalized = normalizeImageResFileName(resInfo, mediaDraft, collection, hasRefMedia);
			if (normalized != resInfo) {
				resInfos.set(i, normalized);
			}
		}
	}
	/**
	 * Keeps the entry unchanged when its file name already parses as a URL and converts to a URI.
	 * When it is malformed, the file name is replaced with a URL built from the draft for that
	 * resolution size and the collection, and null is returned if none can be built. Any other
	 * failure also returns null.
	 */
	private ImageResFile normalizeImageResFileName(ImageResFile resInfo, MediaVo mediaDraft, Collection collection, boolean hasRefMedia) {
		if (resInfo == null) return null;
		try {
			URL u = new URL(resInfo.getResFileName());
			u.toURI();
			return resInfo;
		} catch (MalformedURLException me) {
			String url = MediaVo.fillSpsInUrl(mediaDraft.getUrlSize(resInfo.getResolutionSize(), true, false, hasRefMedia), collection);
			if (url != null) {
				resInfo.setResFileName(url);
				return resInfo;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Returns null for a blank id, a collection that cannot be resolved, or a record with neither
	 * version present. Otherwise it returns the draft's form JSON, extended with collection,
	 * batch, file, media-type, alt-text-source, image and reference-media keys.
	 */
	@Override
	public JsonObject buildFullMediaJson(HttpServletRequest req, LunaCollectionId lunaCollectionId, String id, boolean showDraft, boolean forZoom) throws Exception {
		if (StringUtils.isBlank(id)) return null;
		String mediaId;
		Collection collection = null;
		// Non-numeric ids are normalised through InscribeMedia.getMediaId, and numeric ids are
		// used as given.
		if (!StringUtils.isNumeric(id)) {
			mediaId = InscribeMedia.getMediaId(id, true);
			if (lunaCollectionId == null) {
				collection = CollectionService.getCollectionById(lunaCollectionId);
			}
		} else {
			mediaId = id;
		}
		// Resolves the collection from lunaCollectionId when it is still unresolved.
		if (collection == null && lunaCollectionId != null) {
			collection = CollectionService.getCollectionById(lunaCollectionId);
		}
		if (collection == null) {
			logger.warn("Collection could not be resolved for id=" + id + " mediaId=" + mediaId);
			return null;
		}
		// The first load follows showDraft; the second always reads the committed version. When only one
		// version exists it serves as both.
		MediaVo mediaDraft = inscribe.getMediaXml(collection.getId(), mediaId, !showDraft);
		MediaVo mediaCommitted = inscribe.getMediaXml(collection.getId(), mediaId, true);
		if (mediaDraft == null && mediaCommitted == null) {
			return null;
		}
		// Falls back to the committed version, so everything below reads from a non-null
		// mediaDraft.
		if (mediaDraft == null) {
			mediaDraft = mediaCommitted;
		}
		// A failed summary lookup is logged and the record is still built without it. A non-blank
		// summary is passed to toJSONForm as the external value of ai_generated_summary.
		String generatedSummary = "";
		try {
			generatedSummary = inscribe.getGeneratedSummary(lunaCollectionId, mediaId);
		} catch (Exception e) {
			logger.error("Generated Summary was not fetched for " + mediaId, e);
		}
		JsonObject mediaJson;
		if (StringUtils.isBlank(generatedSummary)) {
			mediaJson = mediaDraft.toJSONForm(collection.getId(), inscribe, mediaCommitted);
		} else {
			final Map<String, String> externalFieldValueMap = new HashMap<>();
			externalFieldValueMap.put("ai_generated_summary", generatedSummary);
			mediaJson = mediaDraft.toJSONForm(collection.getId(), inscribe, mediaCommitted, externalFieldValueMap);
		}
		mediaJson.add("collectionId", new JsonPrimitive(collection.getCollectionIdString()));
		List<ImageResFile> imageResInfos = inscribe.getMediaInfoList(lunaCollectionId, mediaDraft);
		// Orders entries by ascending resolution size; at equal size a JPEG entry sorts first.
		Comparator<ImageResFile> imageResComparator = new Comparator<ImageResFile>() {

			@Override
			public int compare(ImageResFile imgRes1, ImageResFile imgRes2) {
				if (imgRes1.getResolutionSize() == imgRes2.getResolutionSize()) {
					if (StringUtils.equals(imgRes1.getFormat(), "JPEG"))
						return -1;
					else if (StringUtils.equals(imgRes2.getFormat(), "JPEG"))
						return 1;
					else
						return 0;
				} else {
					return imgRes1.getResolutionSize() - imgRes2.getResolutionSize();
				}
			}
		};
		Collections.sort(imageResInfos, imageResComparator);

		// Sets the number of slots: the entry count when forZoom is set, otherwise 3, but never
		// fewer than 4. For example, forZoom with 6 entries gives 6 slots, forZoom with 2 gives 4,
		// and no zoom gives 4.
		int maxResSize = forZoom ? imageResInfos.size() : 3;
		if (maxResSize < 4) maxResSize = 4;
		ImageResFile[] sortedImgResInfos = new ImageResFile[maxResSize];

		// Places each entry in the slot whose index equals its resolution size, not its sorted
		// position. Only the first maxResSize sorted entries are considered, sizes outside the
		// slot range are dropped, and empty slots stay null.
		for (int i = 0; i < Math.min(imageResInfos.size(), maxResSize); i++) {
			int resSize = imageResInfos.get(i).getResolutionSize();
			if (resSize >= 0 && resSize < sortedImgResInfos.length)
				sortedImgResInfos[resSize] = imageResInfos.get(i);
		}
		// Primary images are normalised with the reference flag off, and the committed version's
		// reference media with it on.
		normalizeImageResFileNames(sortedImgResInfos, mediaDraft, collection, false);
		List<ImageResFile> refMediaResInfos = (mediaCommitted == null) ? null : mediaCommitted.getRefMediaInfoList();
		if (refMediaResInfos != null) {
			normalizeImageResFileNames(refMediaResInfos, mediaDraft, collection, true);
		}
		String batchIdStr = mediaDraft.getBatchId();
		// A failed batch lookup, or a batch id that is not a number, is logged; batchName is then
		// "".
		MediaBatchService mediaBatchService = new MediaBatchService();
		MediaBatch mb = null;
		try {
			if (StringUtils.isNotBlank(batchIdStr)) {
				mb = mediaBatchService.getMediaBatchById(Long.valueOf(batchIdStr), collection, true);
			}
		} catch (Exception e) {
			logger.error("Failed to resolve MediaBatch for batchId=" + batchIdStr + " mediaId=" + mediaId, e);
		}
		mediaJson.add("batchId", new JsonPrimitive(batchIdStr == null ? "" : batchIdStr));
		mediaJson.add("batchName", new JsonPrimitive(mb == null ? "" : mb.getBatchName()));
		mediaJson.add("supplFileList", new Gson().toJsonTree(mediaDraft.getMediaSupplListJson()));
		mediaJson.add("mediaType", new JsonPrimitive(mediaDraft.getMediaType()));
		String altTextSource = mediaDraft.getFieldSource("lunaalttext");
		// Writes JSON null rather than omitting the key when no alt-text source is recorded.
		mediaJson.add("altTextSource", altTextSource == null ? JsonNull.INSTANCE : new JsonPrimitive(altTextSource));
		mediaJson.add("fileName", new JsonPrimitive(mediaDraft.getFileName()));
		// Null slots are kept, so imageInfo is always as long as the slot array and stays indexed
		// by resolution size.
		mediaJson.add("imageInfo", new Gson().toJsonTree(Arrays.asList(sortedImgResInfos)));
		String filename = mediaDraft.getFileName();
		// The extension is the text after the last dot, so "scan.01.tif" gives "tif"; names
		// without a dot get no fileExt key.
		if (StringUtils.isNotEmpty(filename) && filename.contains(".")) {
			mediaJson.add("fileExt", new JsonPrimitive(filename.substring(filename.lastIndexOf(".") + 1)));
		}
		if (refMediaResInfos != null && refMediaResInfos.size() > 0) {
			mediaJson.add("refMediaInfo", new Gson().toJsonTree(refMediaResInfos));
		}
		return mediaJson;
	}
	/**
	 * Applies the same fields object to every listed record and streams one result line per id, in
	 * input order. The request is answered with 400 when mediaIds is not a non-empty array or
	 * fields is not a non-empty object; both checks run before the output stream is opened.
	 */
	@Override
	public void streamBulkPatchNdjson(HttpServletRequest request, HttpServletResponse response, LunaCollectionId lunaCollectionId, User user, JsonObject rootPayload) throws IOException {
		JsonArray mediaIdsJson = null;
		if (rootPayload.has("mediaIds") && rootPayload.get("mediaIds").isJsonArray()) {
			mediaIdsJson = rootPayload.getAsJsonArray("mediaIds");
		}
		if (mediaIdsJson == null || mediaIdsJson.size() == 0) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing mediaIds[]");
			return;
		}
		// A missing actionReq means saveDraft. An explicit JSON null becomes null here, and
		// executeAction also saves that case as a draft.
		String actionReq = rootPayload.has("actionReq") ? safeString(rootPayload.get("actionReq")) : "saveDraft";
		JsonObject fieldsObj = null;
		if (rootPayload.has("fields") && rootPayload.get("fields").isJsonObject()) {
			fieldsObj = rootPayload.getAsJsonObject("fields");
		}
		if (fieldsObj == null || fieldsObj.entrySet().isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing fields object");
			return;
		}
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < mediaIdsJson.size(); i++) {
			String raw = safeString(mediaIdsJson.get(i));
			// All-digit ids such as "1234" are kept as given, while other non-blank ids are
			// normalised. Blank or null ids are kept so that they produce a "Missing mediaId"
			// line.
			if (StringUtils.isNotBlank(raw) && !NumberUtils.isDigits(raw)) {
				ids.add(InscribeMedia.getMediaId(raw.trim(), true));
			} else {
				ids.add(raw);
			}
		}
		try (ServletOutputStream os = response.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
			for (int i = 0; i < ids.size(); i++) {
				String mediaId = ids.get(i);
				try {
					JsonObject result = bulkPatchOneRecord(lunaCollectionId, user, mediaId, fieldsObj, actionReq);
					writer.write(result.toString());
					writer.write('\n');
				} catch (Exception e) {
					logger.error("bulkPatch failed for mediaId=" + mediaId, e);
					JsonObject err = new JsonObject();
					err.addProperty("mediaId", mediaId);
					err.addProperty("_error", "Bulk patch failed");
					writer.write(err.toString());
					writer.write('\n');
				}
				// Flushes after the 1st, 26th, 51st record and so on; a per-record failure is
				// written as an error line and the loop continues.
				if ((i % 25) == 0) {
					writer.flush();
					os.flush();
				}
			}
			writer.flush();
			os.flush();
		}
	}
	/**
	 * Replaces all fields of one record from the payload, sets its access flags and runs the
	 * requested action. Every failure comes back as an error object rather than an exception.
	 */
	@Override
	public JsonObject saveOneMediaRecordFromJson(LunaCollectionId lunaCollectionId, User user, JsonObject gsonObj) {
		final String mediaId = gsonObj.has("mediaId") ? safeString(gsonObj.get("mediaId")) : null;
		if (StringUtils.isBlank(mediaId)) {
			return buildSaveErrorResponse("", "Missing mediaId");
		}
		try {
			MediaVo mediaRecord = loadDraftOrCommitted(lunaCollectionId, mediaId);
			if (mediaRecord == null) {
				return buildSaveErrorResponse(mediaId, "Media not found");
			}
			// A missing or non-array fields value becomes an empty array, in which case
			// applyFieldsToMediaRecord calls removeAllFields and then adds nothing.
			JsonArray gsonfieldArray = (gsonObj.has("fields") && gsonObj.get("fields").isJsonArray())
					? gsonObj.getAsJsonArray("fields")
							: new JsonArray();
			applyFieldsToMediaRecord(mediaRecord, gsonfieldArray);
			applyAccessFlags(mediaRecord, gsonObj);
			String action = gsonObj.has("actionReq") ? safeString(gsonObj.get("actionReq")) : "saveDraft";
			executeAction(lunaCollectionId, mediaRecord, user, mediaId, action);
			return buildSaveResponseJson(lunaCollectionId, mediaId);
		} catch (Exception e) {
			logger.error("saveOneMediaRecordFromJson failed for mediaId=" + mediaId, e);
			return buildSaveErrorResponse(mediaId, "Save failed");
		}
	}
	/**
	 * Tries the version loaded with the committed flag off first, and falls back to the committed
	 * one only when that returns null.
	 */
	private MediaVo loadDraftOrCommitted(LunaCollectionId lunaCollectionId, String mediaId) throws Exception {
		MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
		if (mediaRecord == null) {
			mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
		}
		return mediaRecord;
	}
	/**
	 * Unlike saveOneMediaRecordFromJson, this neither clears fields nor touches access flags
	 * before running the action.
	 */
	private JsonObject bulkPatchOneRecord(LunaCollectionId lunaCollectionId, User user, String mediaId, JsonObject patchFields, String actionReq) throws Exception {
		if (StringUtils.isBlank(mediaId)) {
			return buildSaveErrorResponse("", "Missing mediaId");
		}
		MediaVo mediaRecord = loadDraftOrCommitted(lunaCollectionId, mediaId);
		if (mediaRecord == null) {
			return buildSaveErrorResponse(mediaId, "Media not found");
		}
		applyPatchFieldsAppend(mediaRecord, patchFields);
		executeAction(lunaCollectionId, mediaRecord, user, mediaId, actionReq);
		return buildSaveResponseJson(lunaCollectionId, mediaId);
	}
	/**
	 * Stored alt text and its source are read before removeAllFields, because they are needed
	 * afterwards to decide the source. Entries that are not objects, lack a field_name_value_pair
	 * array, have fewer than two elements or have a blank name are skipped. A null value becomes
	 * "". Alt-text fields are held back and written once through setSingleField; only the first is
	 * kept, and later ones are dropped with a warning.
	 */
	private void applyFieldsToMediaRecord(MediaVo mediaRecord, JsonArray gsonfieldArray) {
		final String storedAltText = mediaRecord.getFieldValueIgnoreCase("lunaalttext");
		final String storedAltTextSource = mediaRecord.getFieldSource("lunaalttext");
		String submittedAltText = null;
		boolean hasSubmittedAltText = false;
		boolean droppedDuplicateAltText = false;
		mediaRecord.removeAllFields();
		for (int i = 0; i < gsonfieldArray.size(); i++) {
			try {
				JsonElement el = gsonfieldArray.get(i);
				if (el == null || !el.isJsonObject()) continue;
				JsonObject fieldObj = el.getAsJsonObject();
				if (!fieldObj.has("field_name_value_pair") || !fieldObj.get("field_name_value_pair").isJsonArray()) {
					continue;
				}
				JsonArray pair = fieldObj.getAsJsonArray("field_name_value_pair");
				if (pair.size() < 2) continue;
				String fieldName = safeString(pair.get(0));
				if (StringUtils.isBlank(fieldName)) continue;
				String fieldValue = safeString(pair.get(1));
				if (fieldValue == null) fieldValue = "";
				if (AltTextField.isAltTextField(fieldName)) {
					if (hasSubmittedAltText) {
						droppedDuplicateAltText = true;
					} else {
						submittedAltText = fieldValue;
						hasSubmittedAltText = true;
					}
				} else {
					mediaRecord.addField(fieldName, fieldValue);
				}
			} catch (Exception e) {
				logger.error("applyFieldsToMediaRecord failed ", e);
			}
		}
		if (droppedDuplicateAltText) {
			logger.warn("Duplicate Alt Text fields dropped while saving media record");
		}
		if (hasSubmittedAltText) {
			// Keep the stored source only when the submitted alt text matches the stored value;
			// any change clears the source.
			String source = StringUtils.equals(StringUtils.trimToEmpty(storedAltText),
					StringUtils.trimToEmpty(submittedAltText)) ? storedAltTextSource : null;
			// For example, with "A cat" stored under source S, submitting " A cat " keeps S
			// because the trimmed values match, while submitting "A dog" writes a null source.
			mediaRecord.setSingleField("lunaalttext", submittedAltText, source);
		}
	}
	/**
	 * Adds each key of the patch through addField without clearing existing fields first. A null
	 * value becomes "", primitives become their plain string, and objects or arrays become JSON
	 * text. Any alt-text key is written through setSingleField with a null source, so a patched
	 * alt text always loses its stored source.
	 */
	private void applyPatchFieldsAppend(MediaVo mediaRecord, JsonObject patchFields) {
		for (Map.Entry<String, JsonElement> e : patchFields.entrySet()) {
			try {
				String fieldName = e.getKey();
				if (StringUtils.isBlank(fieldName)) continue;
				JsonElement valueEl = e.getValue();
				String fieldValue = "";
				if (valueEl != null && !valueEl.isJsonNull()) {
					if (valueEl.isJsonPrimitive()) {
						fieldValue = valueEl.getAsString();
					} else {
						fieldValue = valueEl.toString();
					}
				}
				if (AltTextField.isAltTextField(fieldName)) {
					mediaRecord.setSingleField("lunaalttext", fieldValue, null);
					continue;
				}
				mediaRecord.addField(fieldName, fieldValue);
			} catch (Exception ex) {
				logger.error("applyPatchFieldsAppend ", ex);
			}
		}
	}
	/**
	 * Any "access" array, even an empty one, makes the record public. Index 0 is never read, and
	 * indices 1 to 3 give read, edit and delete. For example, [x, true, false, true] sets public,
	 * read and delete. When the array is absent, only setPublic(false) is called and the other
	 * three setters are skipped.
	 */
	private void applyAccessFlags(MediaVo mediaRecord, JsonObject gsonObj) {
		boolean isPublic = false;
		boolean isPublicRead = false;
		boolean isPublicEdit = false;
		boolean isPublicDelete = false;
		if (gsonObj.has("access") && gsonObj.get("access").isJsonArray()) {
			JsonArray accessPermissionValue = gsonObj.getAsJsonArray("access");
			isPublic = true;
			if (accessPermissionValue.size() > 1 && accessPermissionValue.get(1).getAsBoolean()) isPublicRead = true;
			if (accessPermissionValue.size() > 2 && accessPermissionValue.get(2).getAsBoolean()) isPublicEdit = true;
			if (accessPermissionValue.size() > 3 && accessPermissionValue.get(3).getAsBoolean()) isPublicDelete = true;
		}
		mediaRecord.setPublic(isPublic);
		if (isPublic) {
			mediaRecord.setPublicRead(isPublicRead);
			mediaRecord.setPublicEdit(isPublicEdit);
			mediaRecord.setPublicDelete(isPublicDelete);
		}
	}
	/**
	 * "commit" saves with the flag set and "rollback" reverts the stored record. "saveDraft", any
	 * other value and null all save with the flag clear. The rollback branch does not use
	 * mediaRecord, so fields applied to it beforehand are not saved.
	 */
	private void executeAction(LunaCollectionId lunaCollectionId, MediaVo mediaRecord, User user, String mediaId, String action) throws Exception {
		if ("commit".equals(action)) {
			inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", true);
		} else if ("saveDraft".equals(action)) {
			inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", false);
		} else if ("rollback".equals(action)) {
			inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
		} else {
			inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", false);
		}
	}
	/**
	 * Re-reads both versions after the action. isDraft is false only when the draft read is null
	 * and a committed version exists; in every other case where a record is found it is true.
	 */
	private JsonObject buildSaveResponseJson(LunaCollectionId lunaCollectionId, String mediaId) throws Exception {
		MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
		MediaVo mediaRecordCommitted = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
		boolean isDraft = false;
		if (mediaRecord == null && mediaRecordCommitted != null) {
			mediaRecord = mediaRecordCommitted;
		} else {
			isDraft = true;
		}
		if (mediaRecord == null) {
			return buildSaveErrorResponse(mediaId, "Media not found after save");
		}
		JsonObject mediaJson = mediaRecord.toJSONForm(lunaCollectionId, inscribe, mediaRecordCommitted);
		String altTextSource = mediaRecord.getFieldSource("lunaalttext");
		mediaJson.add("altTextSource", altTextSource == null ? JsonNull.INSTANCE : new JsonPrimitive(altTextSource));
		if (mediaRecord.getMediaType() != null) {
			mediaJson.add("mediaType", new JsonPrimitive(mediaRecord.getMediaType()));
		}
		mediaJson.add("isDraft", new JsonPrimitive(isDraft));
		return mediaJson;
	}
	/**
	 * A null id becomes "" and a null message becomes "Unknown error", so both keys are always
	 * present.
	 */
	private JsonObject buildSaveErrorResponse(String mediaId, String message) {
		JsonObject err = new JsonObject();
		err.addProperty("mediaId", mediaId == null ? "" : mediaId);
		err.addProperty("_error", message == null ? "Unknown error" : message);
		return err;
	}
}
