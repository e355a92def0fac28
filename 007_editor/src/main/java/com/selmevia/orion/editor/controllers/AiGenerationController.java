/*
 * Exposes REST endpoints under any path ending in /ai for AI generation on media images.
 * generateAi turns each requested media id into an AiRequestBody carrying an image URL limited by
 * the user's collection resolution, the prompt options and, when asked for, the record's fields as
 * JSON. A single body is run synchronously and its result returned; several bodies become one
 * group job in AiGenerationService, the request is stored through the persistence service, and
 * clients then poll poll-group with the returned id. listUserJobs renders the current user's
 * stored jobs with collection names for display.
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
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobPersistenceServiceInterface;
import com.selmevia.orion.editor.domain.jobs.persistence.AiJobRequest;
import com.selmevia.orion.editor.domain.service.AiGenerationService;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.exporter.ImageExportProcessor;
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
    protected Editor inscribe;
    /**
     * Built from inscribe in setInscribe; it supplies the request's user and collection id.
     */
    protected ControllerHelper controllerHelper;

    @Autowired
    private AiJobPersistenceServiceInterface jobPersistenceService;

    @Autowired
    @Resource(name = "inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        controllerHelper = new ControllerHelper(inscribe);
    }

    private static final Logger logger = LoggerFactory.getLogger(AiGenerationController.class);

    /**
     * Constructor-injected service that runs single requests and creates and reports group jobs.
     */
    private final AiGenerationService aiGenerationService;

    public AiGenerationController(AiGenerationService aiGenerationService) {
        this.aiGenerationService = aiGenerationService;
    }

    @PostMapping(value = "/generate", consumes = "application/json", produces = "application/json")
    public ResponseEntity<?> generateAi(
            @RequestBody AiGenerationRequest request,
            HttpServletRequest httpRequest) {

        logger.info("🧠 Received AI generation request: {}", request);

        final String collectionId = request.getLunaCollectionId();
        final String recordId = request.getRecordId();
        final String summaryFieldName = request.getSummaryFieldName();
        final List<String> idList = request.getMediaIds();
        // Text form of the id list, such as "[12, 34]" or "null", used in logs and responses.
        final String mediaIdsString = String.valueOf(idList);
        final LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
        Schema schema = null;
        User user = controllerHelper.getUser(httpRequest);

        // A schema load failure is only logged and does not stop the request.
        try {
            schema = inscribe.getSchema(lunaCollectionId);
        } catch (Exception e) {
            logger.error("Schema load failed for {}: {}", collectionId, e.getMessage(), e);
        }

        try {
            // Validation runs in this order, so a request missing both fields reports only the
            // mediaIds error, each as a 400 with an error map.
            if (idList==null || idList.size()==0) {
                return ResponseEntity.badRequest().body(Map.of("error", "mediaIds is required"));
            }
            if (request.getGenerationType() == null || request.getGenerationType().isEmpty()) {
                return ResponseEntity.badRequest().body(Map.of("error", "generationType cannot be empty"));
            }

            List<AiRequestBody> bodies = new ArrayList<>();
            List<String> bodyIds = new ArrayList<>();
            for (String id: idList) {
                System.out.println(">>>Processing media ID: " + id);
                String recordId_ =null, mediaId_=null, collectionId_=null;

                try {
                    // An id that parses as a long, such as "12345", is taken as a plain media id
                    // with the request's record and collection ids; anything else is split into
                    // its parts by the InscribeMedia helpers.
                    Long.parseLong(id);
                    // looks like a mediaId, not a composite value
                    recordId_=recordId;
                    mediaId_=id;
                    collectionId_=collectionId;
                }
                catch (Exception ex) {
                    // composite value, parse it apart
                    recordId_ = InscribeMedia.getRecordId(id, true);
                    mediaId_ = InscribeMedia.getMediaId(id, true);
                    collectionId_ = InscribeMedia.getCollectionIdString(id);
                }

                AiRequestBody body = buildAiRequestBody(mediaId_, recordId_, collectionId_, request.getPromptTypes(), request.getGenerationType(),
                        request.getCustomPrompt(), lunaCollectionId, user, summaryFieldName);
                // A null body means no image URL could be built, so that id is skipped; bodyIds
                // grows only with bodies, so the same index links each body to the id it came
                // from.
                if (body!=null) {
                    bodies.add(body);
                    bodyIds.add(id);
                }
            }

            // Exactly one usable body is sent as a blocking call and answered with 200 and the
            // result; this also happens when several ids were sent but only one yielded a body.
            if (bodies.size()==1) {
                logger.info("Sending AI generation job for mediaId={} types={} prompts={}",
                   bodyIds.get(0), request.getGenerationType(), request.getPromptTypes());

                // Call AI service synchronously for single-item requests.
                String aiJsonResult = aiGenerationService.generateAiResultsBlocking(bodies.get(0));
                return ResponseEntity.ok(Map.of(
                        "mediaId", bodyIds.get(0),
                        "status", "success",
                        "result", aiJsonResult
                ));
            }
            else if (bodies.size()>1) {
                logger.info("Sending AI generation job for mediaId={} types={} prompts={}",
                        mediaIdsString, request.getGenerationType(), request.getPromptTypes());

                // One group id covers all the requests in the list
                String groupId = aiGenerationService.createGroupJob(bodies,user);
                jobPersistenceService.saveJobRequest(groupId,request, user);
                return ResponseEntity.accepted().body(Map.of(
                        "groupJobId", groupId,
                        "status", "processing"
                ));
            }
            else {
                // When no id yielded a body the reply is still 200, with status "error".
                return ResponseEntity.ok(Map.of(
                        "mediaId", mediaIdsString,
                        "status", "error"
                ));
            }
        } catch (Exception e) {
            logger.error("❌ Failed to process AI generation for mediaId {}: {}", mediaIdsString, e.getMessage(), e);
            // Any exception from building or sending becomes a 500; a null message falls back to
            // the exception's toString.
            return ResponseEntity.internalServerError().body(Map.of(
                    "error", e.getMessage() != null ? e.getMessage() : e.toString(),
                    "status", "failed",
                    "mediaId", mediaIdsString
            ));
        }
    }

    @GetMapping("/poll-group/{groupId}")
    public ResponseEntity<Map<String, Object>> pollGroup(@PathVariable String groupId) {
        // Wraps whatever status map the service reports for the group together with the group id.
        Map<String, Object> groupStatus = aiGenerationService.getGroupStatus(groupId);
        return ResponseEntity.ok(Map.of(
                "groupJobId", groupId,
                "results", groupStatus
        ));
    }


    /**
     * Build the AI request for a single media.
     * mediaId must be a plain Luna long media id and collectionId a plain collection id,
     * not composite values.
     * @param mediaId the media id
     * @param recordId the record id, used to include field values
     * @param promptTypesInput the selected prompt types
     * @param customPrompt the custom prompt
     * @param lunaCollectionId the collection of the request
     * @return the request body, or null if no image url could be built
     * @throws Exception if the record cannot be loaded or converted
     */
    private AiRequestBody buildAiRequestBody(
            String mediaId, String recordId, String collectionId,
            List<String> promptTypesInput, List<String> generationType,
            String customPrompt, LunaCollectionId lunaCollectionId,
            User user, String summaryFieldName
    ) throws Exception {
        // Upper bound on the resolution level sent for AI generation.
        int MAX_AI_GEN_RESOLUTION = 6;
        AiRequestBody body = new AiRequestBody();
        // Use the user's max resolution for this collection, or 0 if none is configured,
        // capped at MAX_AI_GEN_RESOLUTION.
        Map<String, Integer> resolutionByCollectionId = buildCollectionResolutionMap(
                user.getCredentials().getAuthorizedCollectionIds(),
                        user.getCredentials().getMaxResolutions());
        // For example, an entry of 8 for this collection becomes 6 after the cap, and a collection
        // not in the map gives 0.
        Integer maxResolution = resolutionByCollectionId.get(collectionId);
        int maxResolutionValue = (maxResolution == null) ? 0 : maxResolution;
        if (maxResolutionValue>MAX_AI_GEN_RESOLUTION) {
            maxResolutionValue= MAX_AI_GEN_RESOLUTION;
        }
        String mediaUrl = buildMediaUrl(mediaId, collectionId, maxResolutionValue);
        List<String> imageUrls = (mediaUrl == null) ? null : List.of(mediaUrl);
        if (imageUrls == null) {
            logger.error("No image urls found for: " + mediaId);
            return null;
        }

        body.setImageUrls(imageUrls);
        body.setLunaCollectionId(collectionId);
        body.setMediaId(mediaId);

        // Copied so that adding transcribe_text does not change the caller's prompt list.
        List<String> promptTypes = new ArrayList<>(promptTypesInput);

        // A "transcription" generation type always adds the transcribe_text option.
        if (generationType !=null && generationType.contains("transcription")) {
            promptTypes.add("transcribe_text");
        }

        // build the field value list
        if (promptTypes.contains("include_fields") && recordId!=null && !recordId.isBlank()) {
            // Field values are sent only when include_fields is selected and a non-blank record id
            // is known; the record's first entity element is converted to the API XML form and
            // then to JSON.
            Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", recordId, user, -1, false);

            Element e = (Element) r.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
            e= RecordXMLMapper.convertToApiXml(e);

            // When conversion yields null, the body is sent without field values.
            if (e!=null) {
                String json = elementToJson(e);
                body.setFieldValues(json);
            }
        }

        body.setSelectedOptions(promptTypes);
        body.setCustomPrompt(customPrompt);

        body.setSummaryFieldName(summaryFieldName);

        return body;
    }

    // Lists the AI group jobs submitted by the current user.
    @GetMapping("/jobs")
    public ModelAndView listUserJobs(HttpServletRequest httpRequest) {
        ModelAndView mv = new ModelAndView("aiJobListView");
        // The model is filled before the authentication check, so the error page gets the same
        // user settings.
        controllerHelper.populateModelForUserSettings(httpRequest, mv);
        User user = controllerHelper.getUser(httpRequest);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(httpRequest);

        Subject subject = SecurityUtils.getSubject();
        // A missing subject or user switches to errorPageView with a message instead of the job
        // list.
        if (subject == null || user == null) {
            mv.addObject("errorMessage", "User not authenticated or session expired.");
            mv.setViewName("errorPageView");
            return mv;
        }

        List<AiJobRequest> jobs = jobPersistenceService.findJobsByUserId(user.getId());

        Map<String, String> collectionNames = new HashMap<>();
        // Maps collection id strings to names so the view can show names; with a null cache the
        // map stays empty.
        List<Collection>collectionCache = inscribe.getCollectionCache();
        if (collectionCache!=null) {
            for (Collection c : collectionCache) {
                collectionNames.put(c.getCollectionIdString(), c.getCollectionName());
            }
        }

        mv.addObject("jobList", jobs);
        mv.addObject("lunaCollectionId", lunaCollectionId);
        mv.addObject("collectionNameMap", collectionNames);

        return mv;
    }


    /**
     * Returns the largest URL that MediaService has for the media; maxResolution applies only to
     * the fallback path, where the image path is built from the media XML and the collection. Any
     * exception, including a null or empty imageInfo at imageInfo[0] or a non-numeric mediaId, is
     * logged and yields null.
     */
    private String buildMediaUrl(String mediaId, String collectionId, int maxResolution) {
        try {
            MediaService mediaService = new MediaService();
            LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
            Media media = mediaService.getMediaById(lunaCollectionId, Long.parseLong(mediaId));
            if (media != null) {
                return media.getLargestUrlAvailable();
            }

            logger.debug("mediaService.getMediaById() returns null! ");
            MediaVo mediaVo = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
            if (logger.isDebugEnabled() && mediaVo != null)
                logger.debug("Media found in inscribe.getMediaXml()");

            Collection collection = CollectionService.getCollectionById(lunaCollectionId);
            Object[] imageInfo = ImageExportProcessor.buildImagePath(collection, mediaVo, maxResolution);
            if (imageInfo!=null && imageInfo.length>0) {
                logger.debug("returning imageinfo");
            }
            return String.valueOf(imageInfo[0]);

        } catch (Exception e) {
            logger.error("could not build media url: "+mediaId+", "+collectionId,e);
            return null;
        }
    }

    private Map<String, Integer> buildCollectionResolutionMap(List<String> collectionIds, List<Integer> resolutions) {
        int size = collectionIds.size();
        // Sizing for the default load factor of 0.75 lets all entries fit without rehashing; 3 ids
        // give capacity 5. resolutions must be at least as long as collectionIds.
        Map<String, Integer> resolutionByCollectionId = new HashMap<>((int) (size / 0.75f) + 1);
        for (int i = 0; i < size; i++) {
            resolutionByCollectionId.put(collectionIds.get(i), resolutions.get(i));
        }
        return resolutionByCollectionId;
    }

    /**
     * Writes the element as XML text, reads it into a Jackson tree with XmlMapper, and prints that
     * tree as indented JSON.
     */
    public String elementToJson(Element element) throws Exception {
        String xml = element.asXML();
        XmlMapper xmlMapper = new XmlMapper();
        JsonNode node = xmlMapper.readTree(xml.getBytes());
        ObjectMapper jsonMapper = new ObjectMapper();
        return jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
    }
}
