/*
 * Sends AI generation requests to a remote HTTP service under aiServerBaseUrl in three ways: a
 * blocking call, a streamed call, or an async submit followed by polling. For a group,
 * createGroupJob names it and runMultipleAsyncJobs submits each request, then polls each job id on
 * a background thread. The polling threads publish an AiJobCompletedEvent per job and one
 * AiGroupCompletedEvent when all have ended. Job results, media ids, users and statuses live in
 * in-memory concurrent maps shared by those threads, getGroupStatus and the update methods, so
 * they exist only in this process.
 */
package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.dto.AiRequestBody;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.event.AiGroupCompletedEvent;
import com.selmevia.orion.editor.event.AiJobCompletedEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClient;

@Service
public class AiGenerationService {
	
	/**
	 * Prefix of the group ids built by createGroupJob, followed by a random UUID.
	 */
	public final String LIBRARY_JOB_PREFIX = "lunaLib_";
	
	/**
	 * Job statuses go into jobIdToStatusMap and AiJobCompletedEvent; the group statuses below go
	 * into AiGroupCompletedEvent.
	 */
	public static final String JOB_STATUS_SUBMITTED = "submitted";
	public static final String JOB_STATUS_GENERATED = "generated";
	public static final String JOB_STATUS_SAVED = "saved";
	
	public static final String JOB_STATUS_NOT_FOUND = "not_found";

	public static final String JOB_STATUS_TIMEOUT = "timeout";

	public static final String JOB_STATUS_FAILED = "failed";
	
	public static final String JOB_STATUS_PARTIALLY_FAILED = "partially_failed";
	
	public static final String GROUP_STATUS_STARTED = "started";
	public static final String GROUP_STATUS_PARTIALLY_FINISHED = "partially_finished";
	public static final String GROUP_STATUS_FINISHED = "finished";
	public static final String GROUP_STATUS_FAILED = "failed";

	private static final Logger logger = LoggerFactory.getLogger(AiGenerationService.class);

	/**
	 * Group id to a map from that group's job ids to their latest result text, which starts as
	 * "submitted" and is replaced by the polled body or an error JSON string.
	 */
	private final Map<String, Map<String, String>> groupResults = new ConcurrentHashMap<>();
	/**
	 * Job id to the media id of the request it was submitted for; getGroupStatus reads it back.
	 */
	private final Map<String, String> jobIdToIdMap = new ConcurrentHashMap<>();
    private final Map<String, User> jobIdToUserMap = new ConcurrentHashMap<>();
    /**
     * Job id to status, written by the polling threads and updateJobStatus and read by
     * getGroupStatus.
     */
    private final Map<String, String> jobIdToStatusMap = new ConcurrentHashMap<>();

	private final RestTemplate restTemplate = new RestTemplate();
	private final ObjectMapper mapper = new ObjectMapper();
	private final WebClient webClient;

	@Value("${lunaAi.hostAddress:https://localhost}")
	private String lunaAiHostAddress;

	private String aiServerBaseUrl;
	private final ApplicationEventPublisher eventPublisher;

	public AiGenerationService(ApplicationEventPublisher eventPublisher, @Value("${lunaAi.hostAddress:https://localhost}") String hostAddress) {
		this.aiServerBaseUrl = hostAddress + "/api/ai";
		this.eventPublisher = eventPublisher;

		HttpClient httpClient = HttpClient.create();

		this.webClient = WebClient.builder()
				.baseUrl(aiServerBaseUrl)
				.clientConnector(new ReactorClientHttpConnector(httpClient))
				.defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
				.build();

		logger.info("AiGenerationService initialized using WebClient with explicit ReactorClientHttpConnector");
	}

	/** ✅ Public method for controller to update individual job status */
	public void updateJobStatus(String jobId, String status) {
        // Overwrites the in-memory status that getGroupStatus reports, with no check that the job
        // id is known.
        jobIdToStatusMap.put(jobId, status);
	}

	/** ✅ Public method for controller to mark a group job as completed */
	public void updateGroupStatus(String groupId, String jobId, String status) {
		 // Retrieve the map of individual job results for this group
        Map<String, String> resultMap = groupResults.get(groupId);

        // If the group exists and contains the individual job
        if (resultMap != null && resultMap.containsKey(jobId)) {
            // Retrieve the individual job result object
            Object result = resultMap.get(jobId);
            if (result instanceof Map) {
                // If the result is a Map, update its "status" field
                ((Map) result).put("status", status);
                logger.info("Job {} in group {} marked as {}", jobId, groupId, status);
            }
        } else {
            logger.warn("Group {} not found when marking job {} as {}", groupId, jobId, status);
        } 
	}

	/** ✅ Run multiple async jobs and return immediately */
	@Async("aiTaskExecutor")
	public void runMultipleAsyncJobs(String groupId, List<AiRequestBody> requests, User user) {
		
		Map<String, String> individualJobIds = new ConcurrentHashMap<>();
		Map <String, String> errorMedia = new ConcurrentHashMap<>();
		
		// The group is registered before any submission, so getGroupStatus finds it, possibly
		// still empty, while jobs are being submitted.
		groupResults.put(groupId, individualJobIds);

		List<CompletableFuture<Void>> futures = new ArrayList<>();
		AtomicBoolean hasErrors = new AtomicBoolean(false); // track if any submission fails
		    
		for (AiRequestBody req : requests) {
			
			// Each request is submitted synchronously; a null job id means the POST or its parsing
			// failed, and that request gets no poller.
			String jobId = submitAsyncJob(req);			
			if (jobId != null) {
				
				individualJobIds.put(jobId, "submitted");
				String lunaCollectionIdStr = req.getLunaCollectionId();
				/** Store mapping of jobId if needed */
                jobIdToIdMap.put(jobId, req.getMediaId());
                jobIdToUserMap.put(jobId, user);
                jobIdToStatusMap.put(jobId, JOB_STATUS_SUBMITTED);
				
				/** ✅ Poll in a background thread instead of blocking main one */
				CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
					try {
						// With no executor given, this runs on the common fork-join pool; 17280
						// attempts with 5 s sleeps add up to 86,400 s of waiting, plus request
						// time.
						String result = pollAsyncResult(jobId, 17280, 5); // waits up to 24 hours, this could be a configuration later
						// pollAsyncResult returns its timeout and interrupt messages instead of
						// throwing, so they also take this path with the generated status; only
						// thrown exceptions reach the failed branch.
						individualJobIds.put(jobId, result);
						jobIdToStatusMap.put(jobId, JOB_STATUS_GENERATED);
						
						// Publish 'generated' event
						eventPublisher.publishEvent(new AiJobCompletedEvent(this, groupId, jobId, req.getMediaId() ,result, user, new LunaCollectionId(lunaCollectionIdStr) , JOB_STATUS_GENERATED));
						
					} catch (Exception e) {
						// The exception message is wrapped in a small JSON error string that
						// becomes the job's result.
						String errorMessage = "{\"error\":\"" + e.getMessage() + "\"}";
						individualJobIds.put(jobId, errorMessage);
						jobIdToStatusMap.put(jobId, JOB_STATUS_FAILED);
					
						// Publish 'failed' event
						eventPublisher.publishEvent(new AiJobCompletedEvent(this, groupId, jobId, req.getMediaId() ,errorMessage, user, new LunaCollectionId(lunaCollectionIdStr), JOB_STATUS_FAILED));
					}
				});
				futures.add(future);
			
			} else {
				hasErrors.set(true);
				 // The key is the media id, so the count below counts distinct media ids whose
				 // submission failed.
				 errorMedia.put(req.getMediaId(),"");
			}
		}
		// Optional: handle when all are done (non-blocking)
		CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
				.thenRunAsync(() -> {
	                // Runs once every poller future has ended; if no job was submitted the list is
	                // empty and this runs at once.
	                logger.info("All jobs completed for group {}", groupId);

	                // Decide final status based on results
	                String status = GROUP_STATUS_FINISHED;
	                // Only submission failures decide the group status, so a job whose polling
	                // failed still counts as finished. With 3 requests, 1 failed submission gives
	                // partially_finished, 3 give failed and 0 give finished.
	                if(hasErrors.get()) {
	                	if(errorMedia.keySet().size() == requests.size()) {
	                		status = GROUP_STATUS_FAILED;
	                	} else {
	                		status = GROUP_STATUS_PARTIALLY_FINISHED;
	                	}
	                }
	                eventPublisher.publishEvent(
	                    new AiGroupCompletedEvent(this, groupId, status)
	                );
	            });	
	}

	/** ✅ Create a unique group ID and start async jobs */
	public String createGroupJob(List<AiRequestBody> requests, User user) {
		String groupId = LIBRARY_JOB_PREFIX + UUID.randomUUID().toString();
		// The group id is returned once runMultipleAsyncJobs returns, so callers can pass it to
		// getGroupStatus.
		runMultipleAsyncJobs(groupId, requests, user);
		return groupId;
	}

	/** ✅ Check the latest status of all jobs in a group */
	public Map<String, Object> getGroupStatus(String groupId) {
		Map<String, Object> mergedResultMap = new HashMap<>();
		Map<String, String> resultMap = groupResults.get(groupId);
		
		if(resultMap==null) {
			// An unknown group yields a single-entry map with status not_found instead of per-job
			// entries.
			return Map.of("status", JOB_STATUS_NOT_FOUND);
		}
		// Each job id maps to an entry with its media id, its result text (empty when absent) and
		// its status from jobIdToStatusMap.
		for(String jobId: resultMap.keySet()) {
			Map<String, Object> result = new HashMap<>();
			
			String mediaId = jobIdToIdMap.get(jobId);
			
			String jobResult= resultMap.get(jobId);
			String status = resultMap.get("status");
			
			if(jobResult == null) {
				jobResult = "";
			}
			result.put("mediaId", mediaId);
			result.put("results", jobResult);
			result.put("status", jobIdToStatusMap.get(jobId));
			mergedResultMap.put(jobId, result);
		}

		return mergedResultMap;
	}

	/** Blocking version */
	public String generateAiResultsBlocking(AiRequestBody body) {
		try {
			String url = aiServerBaseUrl + "/generate";
			logger.info("Submitting to: " + url);

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);

			HttpEntity<AiRequestBody> entity = new HttpEntity<>(body, headers);
			// RestTemplate throws on 4xx and 5xx responses, so those also end in the catch.
			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

			logger.info("Received AI JSON result ({} chars)",
					response.getBody() != null ? response.getBody().length() : 0);
			return response.getBody();
		} catch (Exception e) {
			logger.error("Failed to call AI service: {}", e.getMessage(), e);
			// Failures return an error JSON string instead of throwing, so callers must check the
			// body; a null body is returned as it is.
			return String.format("{\"error\":\"%s\"}", e.getMessage());
		}
	}

	/** Streaming version (optional) */
	public Disposable generateAiResultsStreaming(AiRequestBody body, Consumer<String> onChunk) {
		logger.info("Starting async streaming via WebClient...");

		Flux<String> stream = webClient.post()
				.uri("/generate/stream")
				.accept(MediaType.TEXT_EVENT_STREAM)
				.body(BodyInserters.fromValue(body))
				.retrieve()
				.bodyToFlux(String.class)
				.timeout(Duration.ofMinutes(10)) // overall stream timeout
				.doOnNext(chunk -> {
					logger.debug("Stream chunk: {}", chunk);
					onChunk.accept(chunk);
				})
				.doOnError(err -> {
					logger.error("Streaming error: {}", err.getMessage());
					// Errors, including that timeout, reach the consumer as one error JSON chunk
					// before the stream ends.
					onChunk.accept(String.format("{\"error\":\"%s\"}", err.getMessage()));
				})
				.doOnComplete(() -> logger.info("✅ Streaming completed"));

		// Nothing is sent until this subscribe; the caller can dispose the returned handle to
		// cancel the request.
		return stream.subscribe();
	}

	/** 🔄 Submit long-running job (returns immediately with jobId) */
	public String submitAsyncJob(AiRequestBody body) {
		try {
			String url = aiServerBaseUrl + "/generate/async";

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);

			HttpEntity<AiRequestBody> entity = new HttpEntity<>(body, headers);
			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

			logger.info("Async job submitted, response={}", response.getBody());
			JsonNode node = mapper.readTree(response.getBody());
			// asText(null) yields null when the response has no jobId field, so such a response
			// counts as a failed submission.
			String jobId = node.path("jobId").asText(null);
			logger.info("Async job started with jobId={}", jobId);
			return jobId;
		} catch (Exception e) {
			logger.error("Failed to submit async job: {}", e.getMessage(), e);
			// null is the failure signal that runMultipleAsyncJobs checks.
			return null;
		}
	}

	/** ⏳ Poll until job is complete (simple long-poll version) */
	public String pollAsyncResult(String jobId, int maxAttempts, int delaySeconds) {
		logger.info("in pollAsyncResult, jobId="+ (jobId == null ? "null" : jobId));
		// A null id returns an error string at once, with no request made.
		if (jobId == null)
			return "{\"error\":\"jobId is null\"}";

		String url = aiServerBaseUrl + "/result/" + jobId;
		for (int i = 1; i <= maxAttempts; i++) {
			try {
				ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
				logger.info(">>>>Poll attempt {}: status={}", i, response.getStatusCode());

				// Only 200 ends polling; any other success code, such as 202, means the job is
				// still running and leads to a sleep.
				if (response.getStatusCode() == HttpStatus.OK) {
					logger.info(">>>>Async job completed: job {}, returning result.", jobId);
					return response.getBody();
				} else {
					logger.debug(">>>>Job still processing ({}). Retrying in {}s...", jobId, delaySeconds);
					TimeUnit.SECONDS.sleep(delaySeconds);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the calling thread still sees it after this
				// method returns its error string.
				Thread.currentThread().interrupt();
				return String.format("{\"error\":\"polling interrupted\",\"jobId\":\"%s\"}", jobId);
			} catch (Exception e) {
				logger.error(">>>>Polling error for job {}: {}", jobId, e.getMessage());
				try {
					TimeUnit.SECONDS.sleep(delaySeconds);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return String.format("{\"error\":\"polling interrupted\",\"jobId\":\"%s\"}", jobId);
				}
			}
		}

		// Reached after maxAttempts polls without a 200, e.g. 3 attempts with a 5 s delay end here
		// after about 15 s of sleeping.
		return String.format("{\"status\":\"timeout\",\"jobId\":\"%s\"}", jobId);
	}

	/** Optionally override base URL dynamically */
	public void setAiServerBaseUrl(String aiServerBaseUrl) {
		// Only the RestTemplate calls read this field; the WebClient keeps the base URL it was
		// built with.
		this.aiServerBaseUrl = aiServerBaseUrl;
	}

	public String getAiServerBaseUrl() {
		return aiServerBaseUrl;
	}
}
