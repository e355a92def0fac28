package com.selmevia.orion.editor.event.listener;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobPersistenceServiceInterface;
import com.selmevia.orion.editor.domain.service.AiGenerationService;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.event.AiGroupCompletedEvent;
import com.selmevia.orion.editor.event.AiJobCompletedEvent;
import com.selmevia.orion.editor.event.AiJobSavedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * All handlers run asynchronously on "aiTaskExecutor". A completed job is saved, which publishes
 * AiJobSavedEvent, which in turn updates the job and group statuses.
 */
@Service
public class AiResultPersistenceListener implements AiResultPersistenceListenerInterface {

    private static final Logger logger = LoggerFactory.getLogger(AiResultPersistenceListener.class);

    @Autowired
    protected Editor inscribe;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private AiJobPersistenceServiceInterface jobPersistenceService;

    @Autowired
    private AiGenerationService aiGenerationService;

    /**
     * Called when an individual AI job (image) is completed.
     * Adds the result fields to the media record, saves it and publishes an AiJobSavedEvent.
     */
    @Override
    @Async("aiTaskExecutor")
    @EventListener
    public void onAiJobCompleted(AiJobCompletedEvent event) {
        logger.info("Received completed AI job: {} (mediaId={}) (user={})",
                event.getJobId(), event.getMediaId(), event.getUser());

        LunaCollectionId lunaCollectionId = event.getLunaCollectionId();
        String mediaId = event.getMediaId();
        String results = event.getResultJson();
        // A JSON array of objects, or a single object, is written to the record. A parse failure
        // stops here, so the record is not saved and the job is not marked saved.
        List<Map<String, Object>> resultList = new ArrayList();
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(results);

            if (node.isArray()) {
                // It’s a JSON array → parse into List<Map<String,Object>>
                resultList = mapper.readValue(results, new TypeReference<List<Map<String, Object>>>() {});
                System.out.println("Parsed array with size: " + resultList.size());
            } else {
                // Otherwise, it’s a single JSON object → parse into Map<String,Object>
                Map<String, Object> obj = mapper.readValue(results, Map.class);
                resultList.add(obj);
                System.out.println("Parsed single object: " + obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {

            // If the first lookup returns nothing, it is retried once with the flag set to true.
            MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
            if(mediaRecord == null) {
                mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
            }
            if(!resultList.isEmpty()) {
                for (Map<String, Object> result : resultList) {
                    for (String fieldName : result.keySet()) {
                        Object value = result.get(fieldName);
                        // A list adds one field per item, e.g. keywords ["a","b"] gives two
                        // keywords fields. Any other value is added once via String.valueOf.
                        if (value instanceof List) {
                            // Handle List values (e.g., keywords)
                            List<?> listValue = (List<?>) value;
                            for (Object item : listValue) {
                                mediaRecord.addField(fieldName, String.valueOf(item));
                            }
                        } else {
                            // Handle single values (e.g., title)
                            mediaRecord.addField(fieldName, String.valueOf(value));
                        }
                    }
                }
            }
            // The record is saved even with no results. Any exception here skips the saved event,
            // so the job never reaches "saved".
            inscribe.saveMedia(lunaCollectionId, mediaRecord, event.getUser(), "AI result added", false);
            // Publish an event to notify listeners that the job is saved
            eventPublisher.publishEvent(new AiJobSavedEvent(this, event.getGroupId(), event.getJobId()));
            logger.info("Published AiJobSavedEvent for group={} job={}", event.getGroupId(), event.getJobId());
        }
        catch (Exception e) {
            logger.error("AI result update failed ", e);
        }
    }

    /*
     * Called when AiJobSavedEvent is published.
     * Marks the job and its group as "saved".

     * @param event The AiJobSavedEvent triggered when a job has been saved.
     */
    @Override
    @Async("aiTaskExecutor")
    @Transactional
    @EventListener
    public void onAiJobSaved(AiJobSavedEvent event) {
        // Runs in a transaction. The job is marked first, then the group is updated using this
        // job's id.
        String groupId = event.getGroupId();
        String jobId = event.getJobId();

        // Mark the individual job as saved
        aiGenerationService.updateJobStatus(jobId, "saved");

        // Update the group job status to reflect the saved job
        aiGenerationService.updateGroupStatus(groupId, jobId, "saved");
    }

    /**
     * Called when an entire group of AI jobs has completed.
     * Updates the group job's status.
     */
    @Override
    @Async("aiTaskExecutor")
    @EventListener
    public void onAiGroupCompleted(AiGroupCompletedEvent event) {
        logger.info("Group {} completed", event.getGroupJobId());
        logger.debug("[THREAD] onAiGroupCompleted running on: {}", Thread.currentThread().getName());

        try {
            // Failures are logged and not rethrown.
            jobPersistenceService.updateStatus(event.getGroupJobId(), event.getStatus());
            logger.debug("Persisted COMPLETED status for group {}", event.getGroupJobId());
        } catch (Exception e) {
            logger.error("Failed to update group status for {}: {}", event.getGroupJobId(), e.getMessage(), e);
        }
    }

    @PostConstruct
    public void init() {
        logger.info("[DEBUG] AiResultPersistenceListener initialized");
    }
}
