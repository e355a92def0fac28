/*
 * REST endpoints mounted under any path ending in /ai, for AI generation on media. generateAi
 * validates the request and turns each media id into an AiRequestBody, dropping ids whose media
 * URL cannot be resolved. A single body is processed blocking and its result is returned in the
 * response. Two or more become a group job: its request is persisted and 202 is returned, and the
 * client then polls pollGroup with the group id. listUserJobs renders the persisted jobs of the
 * current user with readable collection names. setInscribe must run before requests, since it
 * creates the ControllerHelper that every endpoint uses.
 */
package com.selmevia.orion.editor.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.dto.AiGenerationRequest;
import com.selmevia.inscribe.dto.AiRequestBody;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobPersistenceServiceInterface;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobRequest;
import com.selmevia.orion.editor.domain.service.AiGenerationService;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.RecordXMLMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping("**/ai")
public class AiGenerationController {

    /**
     * Set together with controllerHelper in setInscribe; used to load schemas, records and the
     * collection cache.
     */
    protected Editor inscribe;
    protected ControllerHelper controllerHelper;

    @Autowired
    private AiJobPersistenceServiceInterface jobPersistenceService;

    @Autowired
    @Resource(name = "inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        this.controllerHelper = new ControllerHelper(this.inscribe);
    }

    private static final Logger logger = LoggerFactory.getLogger(AiGenerationController.class);
    private final AiGenerationService aiGenerationService;

    /**
     * Spring injects the generation service through this only constructor; the field is final.
     */
    public AiGenerationController(AiGenerationService aiGenerationService) {
        this.aiGenerationService = aiGenerationService;
    }

    @PostMapping(value = "/generate",
            consumes = "application/json",
            produces = "application/json")
    public ResponseEntity<?> generateAi(@RequestBody AiGenerationRequest request , HttpServletRequest httpRequest) {

        logger.info("🧠 Received AI generation request: {}", request);
        String collectionId = request.getLunaCollectionId();
        String recordId = request.getRecordId();
        String summaryFieldName = request.getSummaryFieldName();
        List<String> idList = request.getMediaIds();
        // String.valueOf renders the list as "[a, b]", or "null" for a null list; used only in
        // logs and responses.
        String mediaIdsString = String.valueOf(idList);

        LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);

        Schema schema = null;
        // The user is resolved before validation, so it is available to every body and to the
        // group job.
        User user = controllerHelper.getUser(httpRequest);
        try {
            schema = inscribe.getSchema(lunaCollectionId);
        } catch (Exception e) {
            // A schema load failure is logged and does not stop the request.
            logger.error("Schema load failed for {}: {}", collectionId, e.getMessage(), e);
        }
        try {
            // Validation sits inside the try; an empty or null mediaIds gives 400 with an error
            // map.
            if(idList == null || idList.size() == 0) {
                return ResponseEntity.badRequest().body(Map.of(
                        "error", "mediaIds is required"
                ));
            }
            if(request.getGenerationType() == null || request.getGenerationType().isEmpty()) {
                return ResponseEntity.badRequest().body(Map.of(
                        "error", "generationType cannot be empty"
                ));
            }
            List<AiRequestBody> bodies = new ArrayList<>();
            List<String> processedIds = new ArrayList<>();
            // An id that parses as a long, such as "12345", uses the request's record and
            // collection. Any other id makes parseLong throw, and the InscribeMedia helpers take
            // the record, media and collection from the id itself. The parsed number is discarded;
            // the parse only selects the branch.
            for (String id : idList) {
                System.out.println(">>>Processing media ID: " + id);
                String recordId_ = null;
                String mediaId_ = null;
                String collectionId_ = null;
                // a plain numeric id belongs to the requested record, otherwise it is a composite media id
                try {
                    Long.parseLong(id);
                    recordId_ = recordId;
                    mediaId_ = id;
                    collectionId_ = collectionId;
                } catch (Exception e) {
                    recordId_ = InscribeMedia.getRecordId(id,true);
                    mediaId_ = InscribeMedia.getMediaId(id,true);
                    collectionId_ = InscribeMedia.getCollectionIdString(id);
                }

                // Build AiRequestBody
                AiRequestBody body = buildAiRequestBody(
                        mediaId_,
                        recordId_,
                        collectionId_,
                        request.getPromptTypes(),
                        request.getGenerationType(),
                        request.getCustomPrompt(),
                        lunaCollectionId,
                        user,
                        summaryFieldName
                );

                // A null body means no media URL was found; that id is skipped, and processedIds
                // stays index-aligned with bodies.
                if (body != null) {
                    bodies.add(body);
                    processedIds.add(id);
                }
            }

            // This path depends on the resolved count, not on how many ids were sent. For example,
            // mediaIds ["1","2"] where only "1" resolves gets a 200 with mediaId "1" and the
            // blocking result.
            if(bodies.size()==1) {
                logger.info("Sending AI generation job for mediaId={} types={} prompts={}",
                        processedIds.get(0), request.getGenerationType(), request.getPromptTypes());
                String aiJsonResult = aiGenerationService.generateAiResultsBlocking(bodies.get(0));

                {
                    return ResponseEntity.ok(Map.of(
                            "mediaId", processedIds.get(0),
                            "status", "success",
                            "result", aiJsonResult
                    ));
                }
            }
            else if(bodies.size()>1) {
                // Two or more resolved bodies are sent as one group job. The saved job request is
                // the original request, including any ids that were dropped.
                logger.info("Sending AI generation job for mediaId={} types={} prompts={}",
                        mediaIdsString, request.getGenerationType(), request.getPromptTypes());

                String groupId = aiGenerationService.createGroupJob(bodies, user);
                jobPersistenceService.saveJobRequest(groupId, request, user);
                // 202 Accepted with the group id; results are fetched later through
                // poll-group/{groupId}.
                return ResponseEntity.accepted().body(
                        Map.of("groupJobId", groupId, "status", "processing"));
            }
            else {
                // No id resolved to a body: the reply is still 200, with status "error" and the
                // full id list.
                return ResponseEntity.ok(Map.of(
                        "mediaId", mediaIdsString,
                        "status", "error"
                ));
            }

        } catch (Exception e) {
            // Any exception, from building bodies or from the blocking call, ends here as 500.
            // String.valueOf guards a null message, because Map.of rejects null values.
            logger.error("❌ Failed to process AI generation for mediaId {}: {}", mediaIdsString, e.getMessage(), e);
            return ResponseEntity.internalServerError().body(Map.of(
                    "error", String.valueOf(e.getMessage()),
                    "status", "failed",
                    "mediaId", mediaIdsString
            ));
        }
    }

    @GetMapping("/poll-group/{groupId}")
    public ResponseEntity<Map<String, Object>> pollGroup(@PathVariable String groupId) {
        // delegate to internal service
        Map<String, Object> groupStatus = aiGenerationService.getGroupStatus(groupId);
        // Map.of rejects null values, so getGroupStatus must return a non-null map or this call
        // throws.
        return ResponseEntity.ok(Map.of(
                "groupJobId", groupId,
                "results", groupStatus
        ));
    }

    /**
     * Builds the body for one media item. It returns null only when buildMediaUrl fails; other
     * failures propagate to generateAi's catch.
     */
    private AiRequestBody buildAiRequestBody(String mediaId, String recordId, String collectionId,
                                             List<String> promptTypesInput, List<String> generationType, String customPrompt,
                                             LunaCollectionId lunaCollectionId, User user,String summaryFieldName) throws Exception {

        AiRequestBody body = new AiRequestBody();
        String mediaUrl = buildMediaUrl(mediaId,collectionId);

        if (mediaUrl == null) {
            logger.error("No image urls found for: " + mediaId);
            return null;
        }
        // Each body carries exactly one image, the largest URL of its media.
        List<String> imageUrls = List.of(mediaUrl);
        body.setImageUrls(imageUrls);

        body.setLunaCollectionId(collectionId);

        body.setMediaId(mediaId);

        // The caller's prompt list is shared by every id in the loop, so a copy keeps
        // "transcribe_text" from piling up across bodies. promptTypesInput must be non-null.
        List<String> promptTypes = new ArrayList<>(promptTypesInput);

        // Checking for transcription and passing it to promptTypes list
        if (generationType != null && generationType.contains("transcription")) {
            promptTypes.add("transcribe_text");
        }

        // With "include_fields" and a non-blank record id, the record is loaded in the media's own
        // collection. Its first entityList/entity element is converted to the API XML form and
        // then to JSON as the field values. A blank record id sends no fields.
        if (promptTypes.contains("include_fields")) {
            if (recordId != null && !recordId.isBlank()) {
                Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", recordId, user, -1, false);

                // selectSingleNode returns the first matching node anywhere in the document; the
                // cast assumes it is an Element.
                Element primaryEntity = (Element) r.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
                Element apiEntity = RecordXMLMapper.convertToApiXml(primaryEntity);
                if (apiEntity != null) {
                    String jsonFields = elementToJson(apiEntity);
                    body.setFieldValues(jsonFields);
                }
            }
        }
        body.setSelectedOptions(promptTypes);
        body.setCustomPrompt(customPrompt);
        body.setSummaryFieldName(summaryFieldName);
        return body;
    }

    @GetMapping("/jobs")
    public ModelAndView listUserJobs(HttpServletRequest httpRequest) {
        ModelAndView mv = new ModelAndView("aiJobListView");
        controllerHelper.populateModelForUserSettings(httpRequest, mv);
        User user = controllerHelper.getUser(httpRequest);
        // Passed to the view as is, so it sees the collection context of the request.
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(httpRequest);
        Subject currentUser = SecurityUtils.getSubject();
        if (currentUser == null) {
            mv.addObject("errorMessage", "User not authenticated or session expired.");
            return new ModelAndView("errorPageView");
        }
        // user must be non-null here, as its id selects the jobs.
        List<AiJobRequest> jobs = jobPersistenceService.findJobsByUserId(user.getId());

        // Map collection names
        Map<String, String> collectionNames = new HashMap<>();
        // Builds a map from collection id string to collection name for display; a null cache
        // leaves the map empty.
        List<Collection> collectionCache = inscribe.getCollectionCache();
        if (collectionCache != null) {
            for (Collection c : collectionCache) {
                collectionNames.put(c.getCollectionIdString(), c.getCollectionName());
            }
        }

        mv.addObject("jobList", jobs);
        mv.addObject("lunaCollectionId", lunaCollectionId);
        mv.addObject("collectionNameMap", collectionNames);

        return mv;
    }

    private String buildMediaUrl(String mediaId, String collectionId) {
        // returns the largest available URL of the media, or null when it cannot be resolved
        try {
            // A new MediaService is created on every call. A non-numeric mediaId makes parseLong
            // throw, which the catch below also handles.
            MediaService mediaService = new MediaService();
            Media media = mediaService.getMediaById(new LunaCollectionId(collectionId), Long.parseLong(mediaId));
            return media.getLargestUrlAvailable();
        } catch (Exception e) {
            logger.error("could not build media url: " + mediaId + ", " + collectionId,e);
        }
        return null;
    }

    /**
     * The element is serialised to XML and read into a Jackson tree by XmlMapper, then written as
     * pretty-printed JSON. getBytes uses the platform default charset.
     */
    public String elementToJson(Element element) throws Exception {
        String xml = element.asXML();
        XmlMapper xmlMapper = new XmlMapper();
        JsonNode node = xmlMapper.readTree(xml.getBytes());

        ObjectMapper jsonMapper = new ObjectMapper();
        return jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
    }
}
