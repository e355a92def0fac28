/*
 * Serves HTTP endpoints that an uploader client uses to create and inspect media batches, register
 * uploaded image files as media, save them into the editor repository, attach metadata, link media
 * to records, and delete media, records and batches. Read endpoints take query parameters and
 * mostly answer from the search index through the injected Editor, returning counts as strings.
 * Write endpoints read a multipart parameter map and check a ticket against the caller's remote
 * address. They then load the user named by that ticket, store that user in the session, do the
 * work and call removeTicket. Spring fills the Editor, the marshaller and the two services through
 * setters, and setInscribe also builds the ControllerHelper that the handlers use.
 */
package com.selmevia.orion.editor.controllers;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.jaxb.CollectionList;
import com.selmevia.inscribe.domain.jaxb.FileImportStatusList;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.MediaBatchList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.awt.Dimension;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * REST controller class for Uploader WebServices
 */
@Controller
@RequestMapping(value = "**/uploaderwebservice")
public class UploaderWebServiceController {
    
    /**
     * Facade used for index searches, schema lookups, media and record persistence, linking and
     * index commits. It is assigned only in setInscribe, which rebuilds controllerHelper from it
     * at the same time.
     */
    protected Editor inscribe;
    /**
     * Built from inscribe inside setInscribe and null until that setter has run. Every handler
     * that calls getUser or setSession therefore depends on injection having happened first.
     */
    protected ControllerHelper controllerHelper = null;
    private static final Logger logger = Logger.getLogger(UploaderWebServiceController.class);
    
    /**
     * Turns the posted XML strings mediaBatchElement, imageResFileList, mediaBatch and
     * recordToMediaMappings into domain objects. Each handler casts the unmarshalled result to the
     * type it expects.
     */
    private Jaxb2Marshaller jaxb2Marshaller = null;
    private UserService userService = null;
    /**
     * Platform path separator, read once from the file.separator system property when the class is
     * loaded.
     */
    public static final String SEP = System.getProperty("file.separator");
    
    /**
     * Validates, resolves and removes uploader tickets, and generates private keys. Every ticket
     * call in this controller passes the ticket string, null and the request's remote address, in
     * that order.
     */
    private UploaderSecurityService uploaderSecurityService = null;
    
    /**
     * Returns a MediaBatch by id
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param mediaBatchId
     *            Required, MediaBatch id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getMediaBatchById", method = RequestMethod.GET)
    public @ResponseBody
    MediaBatch getMediaBatchByIdHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
                                        @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String mediaBatchId,
                                        @RequestParam(value = "userId", required = false, defaultValue = "") String userId, HttpServletRequest request,
                                        HttpServletResponse response) throws Exception {
        
        // The helper returns null when the id does not parse as a long or the lookup throws, so
        // the checks below see null instead of an exception.
        MediaBatch mediaBatch = getMediaBatchById(mediaBatchId, collectionId);

        // Because of short-circuiting, userId is parsed only when the collection id is not a valid
        // collection and a batch was found. On that path userId must be numeric, because
        // Long.parseLong throws on the empty default. Example: the batch was created by user 12
        // and the request sends userId 15, so the batch is discarded.
        if (!new LunaCollectionId(collectionId).isValidCollection() && mediaBatch != null && mediaBatch.getUserId() != Long.parseLong(userId))
            mediaBatch = null; // batch of the default collection is only returned to the user who created it
        
        // A missing or withheld batch is answered with an empty MediaBatch instead of null, so the
        // client always receives an object body.
        if (mediaBatch == null)
            return new MediaBatch();
        else
            return mediaBatch;
    }
        
    /**
     * Returns the count of Media results matching the given batch id
     * 
     * @param lunaCollectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param mediaBatchId
     *            Required, MediaBatch id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getMediaResultCountByBatchId", method = RequestMethod.GET)
    public @ResponseBody
    String getMediaResultCountByBatchIdHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                                               @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String mediaBatchId,
                                               HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // The client may send a tilde-delimited id. It is converted to the dash form used in index
        // values before it goes into the collection query.
        String lcId = lunaCollectionId.replaceAll("~", "-");
        // A present batch id yields a query of the form <_MEDIA_BATCHID field>:42. Otherwise the
        // query covers everything in the collection.
        String query = mediaBatchId != null ? SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + mediaBatchId : SearchDAO.INTERNAL._COLLECTION.toString() + ":" + lcId;
        // Restricts hits to the two entity types that carry media: combined InscribeMedia entries
        // and plain Media entries.
        String filterQuery = SearchDAO.INTERNAL._TYPE + ":(" + Template.entityType.InscribeMedia.toString() + " " + Template.entityType.Media.toString() + ")";

        List<String> facetFields = new ArrayList<String>();
        // The media-id field is both faceted and returned. Its facet entry, keyed by the field
        // name, supplies the count that is sent back.
        facetFields.add(SearchDAO.INTERNAL._MEDIAID.toString());

        try {
            // Only one row is requested (offset 0, size 1), because the answer comes from the
            // facet data and not from the returned rows.
            SearchResponseDAO mediaResults = inscribe.findRecords(null, null, null, query, filterQuery, facetFields, null, facetFields, 0, 1);  
            if (mediaResults == null)
                return "0";
            // getFacetFields(1) yields a map from field name to integer. A null response and a
            // null map both answer "0".
            Map<String, Integer> mediaFacetMap = mediaResults.getFacetFields(1);
            if (mediaFacetMap == null)
                return "0";
            // If the media-id key is absent, get returns null and toString throws. The catch below
            // turns that into "0" as well.
            return mediaFacetMap.get(facetFields.get(0)).toString();

        } catch (Exception e) {
            // Every search failure is logged and answered as a zero count, so an error and an
            // empty batch produce the same reply.
            logger.error(e.toString());
            return "0";
        }
    }
        
    /**
     * Returns a list of records with complete MediaInfo based on filename list
     * 
     * @param lunaCollectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id to query
     * @param pageOffset
     *            Required, Internally used for paging the search results, Values between 0 and Integer.MAXVALUE
     * @param pageSize
     *            Required, Internally used for setting the page size when searching, Values between 0 and Integer.MAXVALUE
     * @param nameList
     *            filenames to search for, separated by "]|#"
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getRecordsByMediaFilenames", method = RequestMethod.POST)
    public @ResponseBody
    InscribeMediaRecordList getRecordsByMediaFilenamesHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                                                              @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
                                                              @RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
                                                              @RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize, HttpServletRequest request,
                                                              HttpServletResponse response) throws Exception {
        
        List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
        String[] filenames = null;
        String[] fields = null;
        // A blank collection id ends the request with null before the request is cast to a
        // multipart request.
        if (lunaCollectionId == null || StringUtils.isBlank(lunaCollectionId))
            return null;
                
        
        // The request must arrive as multipart form data, because the parameter map is read
        // through MultipartHttpServletRequest.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        
        Object paramValue = paramMap.get("nameList");
        if(paramValue != null){
            String nameList = ((String[])paramValue)[0];
            // nameList is a single string whose names are joined by the three-character separator
            // "]|#". splitByWholeSeparator treats that whole sequence as one delimiter, so
            // "a.jpg]|#b.tif" gives [a.jpg, b.tif]. A missing parameter leaves filenames null.
            filenames = StringUtils.splitByWholeSeparator(nameList, "]|#");
        }
        
        paramValue = paramMap.get("fieldList");
        if(paramValue != null){
            String fieldList = ((String[])paramValue)[0];
            // fieldList is comma separated. StringUtils.split drops empty tokens, so
            // "title,,creator" yields two extra fields.
            fields = StringUtils.split(fieldList, ",");
        }
        
        // Every returned record carries these nine fields: id, filename, three size URLs, media
        // type, status, collection and media id. Fields requested by the client are appended after
        // them as sent.
        List<String> recordFields = new ArrayList<String>();
        recordFields.add(SearchDAO.INTERNAL._ID.toString());
        recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
        recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
        recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
        recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        if (fields != null && fields.length > 0) {
            for (String f : fields) {
                recordFields.add(f);
            }
        }
        
        // The resolved collection's isDefault flag decides whether the posted filenames are
        // filtered against the batch.
        Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
        MediaBatchService mediaBatchService = new MediaBatchService();
       
        List<String> filenameList = new ArrayList<String>();
        // Filtering runs only for a non-default collection with a name list. In that case batchId
        // must parse as a long for every per-file lookup.
        if (!collection.isDefault() && filenames != null) {
            // Keep only filenames without a batch element or whose batch element has status 4
            for (String fn : filenames) {
                MediaBatchElement mbe = mediaBatchService.getMediaBatchElementByFilename(Long.valueOf(batchId), fn, collection);
                // Example: names a, b and c have no element, an element with status 1, and an
                // element with status 4. The resulting array holds a and c.
                if (mbe == null || mbe.getElementStatus() == 4) {
                   filenameList.add(fn);
                }
            }
            // The filtered list replaces the original array. If every name is dropped, filenames
            // becomes an empty array, not null.
            filenames = filenameList.toArray(new String[filenameList.size()]);
        }
        
        // StringUtils.join returns null for a null array, so the log line shows null when no names
        // were sent.
        logger.debug("getFullMediaRecords(): " + StringUtils.join(filenames, ","));
        // filenames may be null when nameList was absent. The user comes from the session through
        // controllerHelper, not from a ticket, because this endpoint reads none.
        inscribeMediaRecords = inscribe.getFullMediaRecords(lunaCollectionId, batchId, recordFields, filenames, controllerHelper.getUser(request));
        InscribeMediaRecordList inscribeMediaRecordList = new InscribeMediaRecordList(inscribeMediaRecords);
        return inscribeMediaRecordList;
    }
    
    /**
     * @param lunaCollectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id to query
     * @param pageOffset
     *            Required, Internally used for paging the search results, Values between 0 and Integer.MAXVALUE
     * @param pageSize
     *            Required, Internally used for setting the page size when searching, Values between 0 and Integer.MAXVALUE
     * @param mediaFileName
     *            Required, filename to restrict the search to, ignored if empty
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getMediasByBatch", method = RequestMethod.GET)
    public @ResponseBody
    InscribeMediaList getMediaByBatchHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                                             @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
                                             @RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
                                             @RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize,
                                             @RequestParam(value = "mediaFileName", required = true, defaultValue = "") String mediaFileName, HttpServletRequest request,
                                             HttpServletResponse response) throws Exception {
        
        // The response object is always returned. Its media list stays null when there is no batch
        // id or the search finds nothing.
        InscribeMediaList inscribeMediaList = new InscribeMediaList();
        LunaCollectionId thisLunaCollId = null;
        
        // An empty collection id leaves thisLunaCollId null, and findMedia receives null as the
        // collection.
        if (StringUtils.isNotEmpty(lunaCollectionId))
            thisLunaCollId = new LunaCollectionId(lunaCollectionId);
                
        // The returned fields follow the record query but use _MEDIA_STATUS and leave out
        // collection and media id.
        List<String> fields = new ArrayList<String>(6);
        fields.add(SearchDAO.INTERNAL._ID.toString());
        fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        fields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
        fields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
        fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        fields.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());
        
        String query = "";
        List<InscribeMedia> medias = null;
        
        if (batchId != null) {
            query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
            // A non-empty filename narrows the batch query, for example to <batch field>:7 AND
            // <FILENAME field>:img1.jpg. The filename is inserted as sent.
            if (mediaFileName != null && StringUtils.isNotEmpty(mediaFileName))
                query += " AND " + MediaVo.INDEX_FIELD.FILENAME + ":" + mediaFileName;
            
            // pageOffset and pageSize go straight to the search; their defaults are 0 and 1000.
            InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(thisLunaCollId, query, null, fields, null, null, pageOffset, pageSize);
            // A non-empty media list is taken as is. An empty list is left as null in the
            // response.
            if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
                medias = mediaSearchResult.getMediaList();
            }
        }
        
        inscribeMediaList.setMedias(medias);
        
        return inscribeMediaList;
    }
    
    /**
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/createMediaBatch", method = RequestMethod.POST)
    public @ResponseBody
    String createMediaBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        User user = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // The client receives -1 when the request is not multipart or when batch creation fails.
        long newBatchId = -1;
        
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");
            Object ticket = paramMap.get("ticket");
            // Each named parameter must be present; the first value of its array is used.
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            
            String[] tik = ((String[])ticket);
            // An invalid ticket returns null, and removeTicket is not called on that path.
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            
            if (!isValidTicket) {
                return null;
            }
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                // The username carried by the ticket is resolved to a User, which is also stored
                // in the session. A failure is only logged, so user may still be null afterwards.
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
                } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
                }
            
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            try {
                // The new batch is created with the user's id as a string. A null user makes getId
                // throw inside this try, so the failure is logged and -1 is returned.
                MediaBatch batch = inscribe.getMediaManager().createBatch(collection, null, String.valueOf(user.getId()), null);
                if (batch != null) {
                    newBatchId = batch.getBatchId();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Batch creation failed - " + e.toString());
            }
            logger.info("New Batch Created, batchId = " + newBatchId);
            // The ticket is removed after the creation attempt, whether or not a batch was
            // created.
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
        
        // The batch id is sent back as plain text, for example "57".
        return String.valueOf(newBatchId);
    }
    
    /**
     * @param lunaCollectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getRecordsByBatch", method = RequestMethod.POST)
    public @ResponseBody
    InscribeMediaRecordList getRecordsByBatchHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                                                     @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,                                                                                                      
                                                     HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
        // The collection and its schema are resolved before the ticket check. The template's field
        // list serves as the default field set when no fieldList is posted.
        Schema schema = inscribe.getSchema(collection.getCollectionIdString());
        List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
        String[] fields = null;
        User user = null;
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        
        Object paramValue = paramMap.get("fieldList");
        Object ticket = paramMap.get("ticket");
        String[] tik = ((String[])ticket);
        // The ticket is validated before any record is read. An invalid ticket returns null
        // without removal.
        boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
        
        if (!isValidTicket) {
            return null;
        }
        
        if(paramValue != null){
            String fieldList = ((String[])paramValue)[0];
            fields = StringUtils.split(fieldList, ",");
        }
        
        if (batchId != null) {
            // Fixed fields are id, collection, commit and media id. Posted fieldList entries are
            // appended; without them, every template field of the schema is appended.
            List<String> recordFields = new ArrayList<String>();
            recordFields.add(SearchDAO.INTERNAL._ID.toString());
            recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
            recordFields.add(SearchDAO.INTERNAL._COMMIT.toString());
            recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
            if (fields != null && fields.length > 0) {
                for (String f : fields) {
                    recordFields.add(f);
                }
            } else if (schema != null) {
                // The template returns its field list without a type, and each entry is treated as
                // a String field name by this cast.
                List<String> flds = (List<String>)schema.getTemplate().getFieldList();
                recordFields.addAll(flds);

            }
            
            try{
            //we are passing username through ticket
            String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
            user = userService.getUser(username);
            controllerHelper.setSession(request, user);
            } catch(Exception e) {
                logger.error("Getting user detail failed ", e);
            }
            
            // Passing null for the filenames fetches the whole batch instead of selected files.
            // The user is the ticket's user and may be null if the lookup failed.
            inscribeMediaRecords = inscribe.getFullMediaRecords(lunaCollectionId, batchId,recordFields,null,user);
           
        }
        
        // The ticket is removed on every path that gets past the validity check.
        uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        InscribeMediaRecordList inscribeMediaRecordList = new InscribeMediaRecordList(inscribeMediaRecords);
        return inscribeMediaRecordList;
    }

    /**
     * @param lunaCollectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    
    @RequestMapping(value = "/getRecordCountByBatchId", method = RequestMethod.GET)
    public @ResponseBody
    String getRecordCountByBatchIdHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                                          @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
                                          HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        if (batchId != null) {
            String lcId = lunaCollectionId.replaceAll("~", "-");
            // Same construction as the media count, but on _RECORD_BATCHID, counting record ids
            // among InscribeMedia and Record entries.
            String query = batchId != null ? SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" + batchId : SearchDAO.INTERNAL._COLLECTION.toString() + ":" + lcId;
            String filterQuery = SearchDAO.INTERNAL._TYPE + ":(" + Template.entityType.InscribeMedia.toString() + " " + Template.entityType.Record.toString() + ")";
            
            List<String> facetFields = new ArrayList<String>();
            facetFields.add(SearchDAO.INTERNAL._RECORDID.toString());
            
            try {
                SearchResponseDAO recordResults = inscribe.findRecords(null, null, null, query, filterQuery, facetFields, null,
                                                                        facetFields, 0, 1); 
                if (recordResults == null)
                    return "0";
                Map<String, Integer> recordIdFacetMap = recordResults.getFacetFields(1);
                // Unlike the media count, a missing facet key is checked explicitly here and
                // answers "0".
                if (recordIdFacetMap == null || !recordIdFacetMap.containsKey(facetFields.get(0)))
                    return "0";
                return recordIdFacetMap.get(facetFields.get(0)).toString();
                
            } catch (Exception e) {
                // Any search failure is printed and answered as "0", the same reply as an empty
                // batch.
                e.printStackTrace();
                return "0";
            }
        }
        return "0";
    }
    
    /**
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getFieldList", method = RequestMethod.GET)
    public @ResponseBody
    StringMap getFieldListHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                                  HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // The schema is looked up from the collection id as sent. The insertion-ordered map
        // returned by getRecordFields is wrapped in a StringMap for marshalling.
        LinkedHashMap<String, String> m= inscribe.getRecordFields(inscribe.getSchema(lunaCollectionId), null);
        StringMap sm = new StringMap(m);
                
        return sm;
    }

    /**
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getMediaBatches", method = RequestMethod.GET)
    public @ResponseBody
    MediaBatchList getMediaBatchesHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
                                         @RequestParam(value = "userId", required = false) String userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        // An unknown collection id answers null instead of an empty list.
        if (collection == null) {
            return null;
        }

        Connection conn = null;
        MediaBatchList mediaBatchList = new MediaBatchList();

        CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
        try {
            // A connection is taken from the DAO singleton and passed to the query. The finally
            // block closes it even when the query throws.
            conn = mediaBatchDao.getConnection();
            List<MediaBatch> mediaBatches = null;
            
            // For the default collection, userId is optional in the mapping but must be numeric
            // here. An absent or non-numeric value throws inside the try, is printed, and leaves
            // the list without batches.
            if (collection.isDefault()) // Default collection, return only the batches of the given user
                mediaBatches = CcMediaBatchDao.getInstance().getMediaBatchesByUser(collection, Long.parseLong(userId), conn);
            else                        // custom collection, return everything
                mediaBatches = CcMediaBatchDao.getInstance().getMediaBatchesByCollection(collection, conn);
            
            mediaBatchList.setMediaBatches(mediaBatches);
        } catch (Exception e) {
            e.printStackTrace(); 
        } finally {
            mediaBatchDao.closeConnection(conn);
        }

        // The list object is returned even after a failure, so the client gets an empty list
        // object instead of an error status.
        return mediaBatchList;
    }

    /**
     * Updates an existing MediaBatchElement
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id representing the MediaBatch the MediaBatchElement is contained within
     * @param mediaBatchElement
     *            Required, String representing an XML object of a MediaBatchElement to update
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/updateMediaBatchElement", method = RequestMethod.POST)
    public @ResponseBody
    MediaBatch updateMediaBatchElementHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // A request that is not multipart skips all work and receives null.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramMediaBatchElement = paramMap.get("mediaBatchElement");
            Object ticket = paramMap.get("ticket");
            String lunaCollectionId = ((String[])collectionId)[0];
            String mediaBatchId = ((String[])paramBatchId)[0];
            String mediaBatchElementXml = ((String[])paramMediaBatchElement)[0];
            String[] tik = ((String[])ticket);
            // The ticket is checked against the caller's address. An invalid ticket returns null
            // without removing it.
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            if (!isValidTicket) {
                return null;
            }
            
            Source source = new StreamSource(new StringReader(mediaBatchElementXml));
            MediaBatchElement thisMediaBatchElement = null;
            try {
                // A parse failure, or XML whose root maps to another type and so fails the cast,
                // is caught and leaves the element null.
                thisMediaBatchElement = (MediaBatchElement)jaxb2Marshaller.unmarshal(source);
                
            } catch (Exception e) {
                e.printStackTrace();
            }

            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            MediaBatchService mediaBatchService = new MediaBatchService();

            // For a null element, the ticket is removed and null is returned before any update
            // runs.
            if (thisMediaBatchElement == null) {
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
                return null;
            }
            // The update is a static call with the batch id parsed from the form. A non-numeric
            // batchId throws out of the handler before the ticket is removed.
            boolean success = MediaBatchService.updateBatchElement(Long.parseLong(mediaBatchId), thisMediaBatchElement);
            
            // The ticket is removed whether or not the update succeeded. After a failed update the
            // method falls through and returns null.
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
            if (success) {
                // On success the batch is read again, so the client sees the whole batch as stored
                // after the change.
                return mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);
            }
        }
        return (MediaBatch)null;
    }

    /**
     * Registers one Media from a posted list of resolution files of the same image. An ImageFile
     * is built per entry; the first sets the media type and filename. Every entry is added as a
     * resolution whose URL comes from the batch collection's getSps lookup, then the media is
     * persisted. The reply is 201 with the Media on success; other outcomes get METHOD_FAILURE and
     * a LunaStatus header text. A request that is not multipart gets a null ResponseEntity.
     */
    @RequestMapping(value = "/addMediaFilesData", method = RequestMethod.POST)
    public ResponseEntity<Media> addMediaFilesDataHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
       
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<Media> responseEntity = null;
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object ticket = paramMap.get("ticket");
            Object imageResFileListParam = paramMap.get("imageResFileList");
            String lunaCollectionId = ((String[])collectionId)[0];
            String mediaBatchId = ((String[])paramBatchId)[0];
            String imageResFileListXml = ((String[])imageResFileListParam)[0];
            String[] tik = ((String[])ticket);
            // An invalid ticket returns a null ResponseEntity, and removeTicket is not called.
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            if (!isValidTicket) {
                return null;
            }
                            
            Source source = new StreamSource(new StringReader(imageResFileListXml));
            ImageResFileList imageResFileList = null;
            try {
                // An XML parse or cast failure is printed and leaves the list null, which is
                // answered below.
                imageResFileList = (ImageResFileList)jaxb2Marshaller.unmarshal(source);
            } catch (Exception e) {
                 e.printStackTrace();
            }
         
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            MediaBatch batch = null;
            MediaBatchService mediaBatchService = new MediaBatchService();
            // The batch is loaded before the null checks, because its collection and getLps value
            // are needed when the Media is built. A non-numeric batchId throws here, out of the
            // handler.
            batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);
            
            // With no parsed list, the ticket is removed and METHOD_FAILURE is returned with
            // "imageResFileList is null!".
            if (imageResFileList == null) {
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
                responseHeaders.set("LunaStatus", "imageResFileList is null!");
                return new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
            }
            List<ImageResFile> imageResFiles = imageResFileList.getImageResFiles();
            
            List<ImageFile> mediaFiles = new ArrayList<ImageFile>();
            
            if (imageResFiles != null) {
                
                for (ImageResFile irf : imageResFiles) {
                    // Each entry becomes an ImageFile built from width and height as a Dimension,
                    // the resolution size, the URL, the format converted to an int code, the media
                    // type and the resolution file name.
                    ImageFile imageFile = new ImageFile(new Dimension(irf.getWidth(), irf.getHeight()), irf.getResolutionSize(), irf.getSpsUrl(), ImageFile.getFormatTypeToInt(irf.getFormat()), irf.getMediaType(), irf.getResFileName());
                    mediaFiles.add(imageFile);
                }
                                
                try {
                    // The first file sets the media's type and filename. An empty list makes
                    // get(0) throw, which the catch reports as "could not create media!".
                    ImageFile firstimageFile = mediaFiles.get(0);
                                    
                    // The Media starts with id -1 under the batch collection's unique collection
                    // id.
                    Media media = new Media(batch.getCollection().getId().getUniqueCollectionId(), -1L, firstimageFile.mediaType, batch.getLps(), firstimageFile.filename);
                    for(ImageFile imageFile : mediaFiles){
                        // Every file, including the first, is added as a resolution. Its format is
                        // converted back to a string, and its URL is taken from the collection for
                        // that format, media type and resolution.
                        media.addImageResolution(imageFile.filename, imageFile.resolution, 
                                ImageFile.getFormatTypeToString(imageFile.format), 
                                imageFile.imageSize.width, 
                                imageFile.imageSize.height, 
                                batch.getCollection().getSps(ImageFile.getFormatTypeToString(imageFile.format), imageFile.mediaType, 
                                        imageFile.resolution).getUrl());
                                
                    }
                    MediaService mediaService = new MediaService();
                    // A positive return from createMedia counts as created. Zero or a negative
                    // value answers METHOD_FAILURE with no body.
                    if (mediaService.createMedia(media) > 0) {
                        responseHeaders.set("LunaStatus", "created");
                        responseEntity = new ResponseEntity<Media>(media, responseHeaders, HttpStatus.CREATED);
                        
                    } else {
                        responseHeaders.set("LunaStatus", "could not create media!");
                        responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                    }
                } catch (Exception e) {
                    responseHeaders.set("LunaStatus", "could not create media!");
                    responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                    e.printStackTrace();
                }

            } else {
                // A parsed list that holds no imageResFiles list answers METHOD_FAILURE; the
                // ticket is still removed below.
                responseHeaders.set("LunaStatus", "imageResFiles is null!");
                responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
            }
            // Reached after both the success and the failure branches above, so the ticket is
            // removed on each of them.
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
        return responseEntity;
    }

    /**
     * Updates an existing MediaBatch
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param mediaBatch
     *            Required, String representing an XML object of the MediaBatch to update
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/updateMediaBatch", method = RequestMethod.POST)
    public @ResponseBody
    MediaBatch updateMediaBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object mediaBatch = paramMap.get("mediaBatch");
            Object ticket = paramMap.get("ticket");
            
            String lunaCollectionId = ((String[])collectionId)[0];
            String mediaBatchXml = ((String[])mediaBatch)[0];
            String[] tik = ((String[])ticket);
            // An invalid ticket returns null, and the ticket stays in place.
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            if (!isValidTicket) {
                return null;
            }
            
            Source source = new StreamSource(new StringReader(mediaBatchXml));
            MediaBatch thisMediaBatch = null;
            try {
                // A parse or cast failure is printed and leaves thisMediaBatch null, which is
                // handled below.
                thisMediaBatch = (MediaBatch)jaxb2Marshaller.unmarshal(source);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            MediaBatchService mediaBatchService = new MediaBatchService();
            // For a null batch, the ticket is removed and null is returned before any update.
            if (thisMediaBatch == null) {
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
                return null;
            }
            // The update is driven by the parsed batch alone; no separate batchId form field is
            // read.
            boolean success = MediaBatchService.updateMediaBatch(thisMediaBatch);
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
            
            if (success) {
                // On success the batch is read again by the id taken from the posted XML.
                return mediaBatchService.getMediaBatchByBatchId(thisMediaBatch.getBatchId(), collection);
            }
        }
        return (MediaBatch)null;
    }

    /**
     * Saves a media of a MediaBatch to the Editor repository
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id representing the MediaBatch the media is contained within
     * @param mediaId
     *            Required, String representing uuid of a mediaId to save to Editor
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/saveMediaToEditor", method = RequestMethod.POST)
    public @ResponseBody
    String saveMediaToEditorHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        User user = null;
        boolean bMediaAutoEnabled = false;
        String mediaAutoEnabledString = "";
        
        
        // The reply stays "0" until a media save returns normally.
        String isSuccess = "0";
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramMediaId = paramMap.get("mediaId");
            Object ticket = paramMap.get("ticket");
            Object mediaAutoEnabled = paramMap.get("mediaAutoEnabled");
          
            
            String lunaCollectionId = ((String[])collectionId)[0];
            String mediaBatchId = ((String[])paramBatchId)[0];
            String mediaId = ((String[])paramMediaId)[0];
            
            String[] tik = ((String[])ticket);
            
            mediaAutoEnabledString = ((String[])mediaAutoEnabled)[0];
            // mediaAutoEnabled must be present. Boolean.parseBoolean is true only for "true" in
            // any letter case, so any other value leaves the media status untouched.
            bMediaAutoEnabled = Boolean.parseBoolean(mediaAutoEnabledString);
           
            
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            if (!isValidTicket) {
                return null;
            }
            
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            MediaBatch mediaBatch = null;
            MediaBatchService mediaBatchService = new MediaBatchService();
            // A non-numeric batchId throws out of the handler here, before the ticket is removed.
            mediaBatch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);           
            MediaService mediaService = new MediaService();
            for (MediaBatchElement mbe : mediaBatch.getBatchElements()) {
                // Only elements with status 1 are processed. Their stored Media is renamed to the
                // element's source file name and, when auto-enable is on, given status 1. It is
                // then attached to the element before generation.
                if(mbe.getElementStatus() == 1){
                	String originalFileName = mbe.getSrcFileName();
                	Media media = mediaService.getMediaById(collection.getId().getUniqueCollectionId(), mbe.getMediaId());
                    media.setFileName(originalFileName);
                    if(bMediaAutoEnabled){
                    	media.setStatus((short) 1);
                    }
                    mbe.setMedia(media);
                }
            }
            
            // The generator receives the batch with media attached to the status-1 elements. A
            // null or empty result skips saving and answers "0".
            List<MediaVo> editorMediaList = inscribe.getMediaGenerator().generateEditorMedia(mediaBatch);
            
            if(editorMediaList != null && editorMediaList.size() > 0){
                try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
                } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
                }
                
                // Without a user, nothing is saved: the ticket is removed and "0" is returned.
                if (user == null) {
                    uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
                    return isSuccess;
                }
                for(MediaVo mediaXml : editorMediaList){
                  // Only the generated document whose id equals the posted mediaId is saved, after
                  // its owner, its source tag and its "uploaded" meta info are set. Example: three
                  // documents where the second matches gives one save and the reply "1".
                  if(mediaId.equals(mediaXml.getId())){
                      mediaXml.setOwner(user.getId());
                      mediaXml.addMiscData("mediaSource", "UploaderClient");
                      mediaXml.setMetaInfo(user, "uploaded");
                      try{
                          inscribe.saveMedia(collection.getId(), mediaXml, user, "Media upload thru uploader", true);
                          // Success is recorded only after saveMedia returns. A save failure is
                          // logged and leaves the reply unchanged.
                          isSuccess = "1";
                      }catch(Exception e){
                          e.printStackTrace();
                          logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
                      }
                  }
                }
            }
            
            // The ticket is removed after saving, on every path past the user check.
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
           
        }
        return isSuccess;
    }
    
    
    
    /**
     * Deletes existing media by mediaId
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param mediaId
     *            Required,  String representing uuid of a mediaId to delete from Editor repository
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/deleteMediaById", method = RequestMethod.POST)
    public @ResponseBody
    String mediaDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
            
        User user = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");                     
            Object paramMediaId = paramMap.get("mediaId");
            Object ticket = paramMap.get("ticket");
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            String mediaId = ((String[])paramMediaId)[0];            
            String[] tik = ((String[])ticket);
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            
            if (!isValidTicket) {
                // An invalid ticket answers "0" without removing the ticket.
                return "0";
            }
            
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
                } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
                }
            // A null id is replaced by "0" before the collection lookup.
            if (lunaCollectionId == null)
                lunaCollectionId = String.valueOf(0);
            
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            try {
                // The collection id is rebuilt from the resolved collection's id string. Because
                // the deletion and commitIndex share one try, a failure in either answers "0".
                inscribe.deleteMedia(new LunaCollectionId(collection.getCollectionIdString()), mediaId, user);
                
                inscribe.commitIndex();
            } catch (Exception e) {
                e.printStackTrace(); 
                logger.error("Media Deletion failed " + e.toString());
                // This early "0" returns before removeTicket is reached.
                return "0";
            }
            logger.info("Media deleted, mediaId = " + mediaId);
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
         // A request that is not multipart also answers "1".
         return "1";
    }
    
    /**
     * Deletes existing MediaBatch and the records and media associated with it
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id of the MediaBatch to delete
     * @param deleteTarget
     *            Required, what to delete: "Media", "Record" or "xMediaRec"
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/deleteMediaBatch", method = RequestMethod.POST)
    public ResponseEntity<String> mediaBatchDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
        User user = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<String> responseEntity = null;
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object ticket = paramMap.get("ticket");
            Object paramDeleteTarget = paramMap.get("deleteTarget");
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            String batchId = ((String[])paramBatchId)[0];
            String[] tik = ((String[])ticket);
            // deleteTarget selects what deleteRequest removes: "Media", "Record" or "xMediaRec".
            // Any other value deletes nothing.
            String deleteTarget = ((String[])paramDeleteTarget)[0];
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            if (!isValidTicket) {
                responseHeaders.set("LunaStatus", "Invalid Ticket!");
                // An invalid ticket answers FORBIDDEN with "Invalid Ticket!" and keeps the ticket.
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.FORBIDDEN);
                return responseEntity;
            }
           
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
            } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
            }
           
            try {
                Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
                
                // Collects every combined record and media entry of the batch. A null result,
                // meaning the search failed, skips the deletion step.
                List<InscribeMedia> ims = getInscribeMediaByBatchId(lunaCollectionId, user, batchId);
                List<String> idsToBeDeleted = new ArrayList<String>();
                if (ims != null) {
                    for(InscribeMedia im : ims){
                        idsToBeDeleted.add(im.getId());
                    }
                    // All ids go to deleteRequest in one call. Failures for single ids are logged
                    // there and do not reach this catch.
                    deleteRequest(deleteTarget, idsToBeDeleted.toArray(new String[idsToBeDeleted.size()]), user);
                }
                
                // the batch itself is only deleted once nothing of it is left in the index
                ims = getInscribeMediaByBatchId(lunaCollectionId, user, batchId);
                // Example: with target "Media", records of the batch still match the record-batch
                // clause, the list is non-empty and the batch stays. A null result also keeps the
                // batch; only an empty list removes it.
                if (ims != null && ims.size() == 0) {
                    inscribe.getMediaManager().deleteBatch(collection, Long.parseLong(batchId));
                }
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
                
                responseHeaders.set("LunaStatus", "OK");
                // Success answers 200 with an empty body and LunaStatus "OK", after the ticket has
                // been removed.
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
                return responseEntity;
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Batch deletion failed for batchId- " + batchId + "\n" + e.toString());
                responseHeaders.set("LunaStatus", "Could not delete batch!");
                // After this catch, control falls through to the shared failure reply below, which
                // replaces this entity with an equal one.
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
            }
        }
        
        // Reached when the request is not multipart and after a failed deletion.
        responseHeaders.set("LunaStatus", "Could not delete batch!");
        responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
        return responseEntity;
    }

    /**
     * Deletes existing MediaBatchElement
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id representing the MediaBatch the MediaBatchElement is contained within
     * @param batchElementId
     *            Required, MediaBatchElement id representing the MediaBatchElement to be deleted
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/deleteMediaBatchElement", method = RequestMethod.POST)
    public ResponseEntity<String> mediaBatchElementDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
            
        User user = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<String> responseEntity = null;
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramBatchElementId = paramMap.get("batchElementId");
            Object ticket = paramMap.get("ticket");
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            String batchId = ((String[])paramBatchId)[0];
            String batchElementId = ((String[])paramBatchElementId)[0];
            String[] tik = ((String[])ticket);
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            if (!isValidTicket) {
                responseHeaders.set("LunaStatus", "Invalid Ticket!");
                // An invalid ticket answers FORBIDDEN with "Invalid Ticket!" and keeps the ticket.
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.FORBIDDEN);
                return responseEntity;
            }
           
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
            } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
            }
           
            try {
                Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
                MediaBatchService mediaBatchService = new MediaBatchService();
                // A static call with both ids parsed as longs. A non-numeric id throws into the
                // catch, which removes the ticket.
                MediaBatchService.deleteBatchElement(Long.parseLong(batchId), Long.parseLong(batchElementId));
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
               
                responseHeaders.set("LunaStatus", "OK");
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
                return responseEntity;
            } catch (Exception e) {
                e.printStackTrace(); 
                logger.error("Batch element deletion failed for batchId- " + batchId + " batchElementId-" + batchElementId + "\n" + e.toString());
                responseHeaders.set("LunaStatus", "Could not delete batch!");
                // This entity is replaced after the catch by the final reply, so the client sees
                // the "Could not delete batch element!" text set below.
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
            }
        }
        // Reached when the request is not multipart and after a failed element deletion.
        responseHeaders.set("LunaStatus", "Could not delete batch element!");
        responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
        return responseEntity;
    }
    
    /**
     * Save media to record mappings
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param recordToMediaMappings
     *            Required, StringMap XML mapping record ids to media ids
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/saveMediaMappings", method = RequestMethod.POST)
    public @ResponseBody
    String saveMediaMappingsHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
       
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        User user = null;
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object ticket = paramMap.get("ticket");
            Object mappings = paramMap.get("recordToMediaMappings");
            String lunaCollectionId = ((String[])collectionId)[0];
            String[] tik = ((String[])ticket);
            StringMap stringMap = null;
            Map<String, String> recordToMediaMappings = null;
            String mappingsXml = ((String[])mappings)[0];
            Source source = new StreamSource(new StringReader(mappingsXml));
            try {
                // The XML is parsed before the ticket is checked. A parse failure leaves the map
                // null, and that is answered with "0" after the ticket has been validated.
                stringMap = (StringMap)jaxb2Marshaller.unmarshal(source);
                recordToMediaMappings = stringMap.getFieldMap();
            } catch (Exception e) {
                e.printStackTrace();
            } 
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            if (!isValidTicket) {
                // An invalid ticket answers "0" without removing the ticket.
                return "0";
            }
            
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            try{
                //we are passing user through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
            } catch(Exception e) {
                logger.error("Getting user detail failed ", e);
            }
            // One schema, resolved from the collection, is used for every mapping saved in the
            // loop.
            Schema schema = inscribe.getSchema(collection.getCollectionIdString());
            
            if (recordToMediaMappings == null) {
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
                return "0";
            }
            // Each entry maps one record id to one media id, so a request links at most one media
            // per record. Example: {r1: m1, r2: m2} makes two saveRecordMediaMapping calls, each
            // with a one-element list.
            for (Map.Entry<String, String> entry : recordToMediaMappings.entrySet()) {
                String recordId = entry.getKey();
                String mediaId = entry.getValue();
                logger.info("Media mappings to save: recordId=" + recordId + " mediaId=" + mediaId);
                try {               
                    ArrayList<String> mediaIdList = new ArrayList<String>();
                    mediaIdList.add(mediaId);
                    inscribe.saveRecordMediaMapping(schema, recordId, mediaIdList, user);
                } catch (Exception e) {
                    // A failed mapping is logged and the loop continues, so the reply is still
                    // "1".
                    e.printStackTrace(); 
                    logger.error("Media mappings cannot be saved-"+e.toString());
                }
            }  
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
        // A request that is not multipart also answers "1".
        return "1";
    }
    
    /**
     * Get CollectionList
     * 
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/listCollections", method = RequestMethod.GET)
    public @ResponseBody
    CollectionList collectionListHandler(HttpServletRequest request) throws Exception {
        
        List<Collection> collectionCache = inscribe.getCollectionCache();
        
        if (collectionCache != null && !collectionCache.isEmpty()) {
            // The cached collections are copied into a new list before wrapping. A missing or
            // empty cache answers null.
            List<Collection> collectionList = new ArrayList<Collection>(collectionCache);
            CollectionList cl = new CollectionList(collectionList);
            return cl;
        } else {
            return null;
        }
    }

    /**
     * Get Collection by collectionId
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @return
     * @throws Exception
     */   
    @RequestMapping(value = "/getCollectionById", method = RequestMethod.GET)
    public @ResponseBody
    Collection getCollectionHandler( 
                                    @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId) throws Exception {

        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        // An unknown id answers null; otherwise the collection is returned as is.
        if (collection == null) 
            return null;
        else 
            return collection;
    }


    /**
     * Get Collection name by collectionId
     * @param lunaCollectionId String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     * be swapped for a "-"
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getCollectionName", method = RequestMethod.GET)
    public @ResponseBody
    String getCollectionNameHandler(@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId) throws Exception {
        LunaCollectionId thisLunaCollId = new LunaCollectionId(lunaCollectionId);
        String collName = inscribe.getCollectionName(thisLunaCollId);
        // An unknown collection name is answered with an empty string instead of null.
        return collName != null? collName : "";
    }

    
    /**
     * Change batch name
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param batchId
     *            Required, MediaBatch id to query
     * @param batchName
     *            Required, Batch Name to set
     * @param response
     *            HttpServletResponse
     * @return
     */
    @RequestMapping(value = "/changeBatchName", method = RequestMethod.POST)
    public @ResponseBody
    String changeBatchNameHandler(HttpServletRequest request, HttpServletResponse response) {
        
        boolean isSuccess = false;
        User user = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramBatchName = paramMap.get("batchName");
            Object ticket = paramMap.get("ticket");
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            String batchId = ((String[])paramBatchId)[0];
            String batchName = ((String[])paramBatchName)[0];
            String[] tik = ((String[])ticket);
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());    
            if (!isValidTicket) {
                // An invalid ticket answers "0" without removing the ticket.
                return "0";
            }
             try{
                //we are passing user through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
            } catch(Exception e) {
                logger.error("Getting user detail failed ", e);
            }
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            Connection conn = null;
            CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
       
            try {
                conn = mediaBatchDao.getConnection();
                // The batch is read on a borrowed connection, renamed in memory and saved by the
                // static service call. The finally block closes the connection on every path.
                MediaBatch mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(Long.parseLong(batchId), collection, conn);
                mediaBatch.setBatchName(batchName);
                MediaBatchService mediaBatchService = new MediaBatchService();
                isSuccess = MediaBatchService.updateMediaBatchName(mediaBatch);

            } catch (Exception e) {
                e.printStackTrace(); 
                // This early "0" on an exception returns before removeTicket.
                return "0";
            } finally {
               mediaBatchDao.closeConnection(conn);
            }
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
        // The reply is "1" only when updateMediaBatchName reported success. A request that is not
        // multipart answers "0".
        if (isSuccess) {
            return "1";
        }

        return "0";
    }
    
    
    /**
     * Add JSON metadata to MediaVo file
     * 
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param mediaId
     *            Required, Media id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    
    @RequestMapping(value = "/addMetadata", method = RequestMethod.POST)
    public ResponseEntity<String> addMetadataHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        JSONObject jsonObject = null;
        User user = null;
        
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<String> responseEntity = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object paramMediaId = paramMap.get("mediaId");
            Object ticket = paramMap.get("ticket");
            Object uploadResponseJson = paramMap.get("uploadResponseJson");
            
            String lunaCollectionId = ((String[])collectionId)[0];
            String mediaId = ((String[])paramMediaId)[0];
            // The first value is kept as an Object and handed to JSONObject.fromObject, which
            // parses a JSON string.
            Object uploadResponseJsonString = ((Object[])uploadResponseJson)[0];
            String[] tik = ((String[])ticket);
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            
            if (!isValidTicket) {
                responseHeaders.set("LunaStatus", "Invalid Ticket!");
                // An invalid ticket answers FORBIDDEN with "Invalid Ticket!" and keeps the ticket.
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.FORBIDDEN);
                return responseEntity;
            }
            
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
                } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
                }
            
         
            try{
            // Unparseable JSON answers METHOD_FAILURE with "Invalid upload response!" after the
            // ticket is removed.
            jsonObject = JSONObject.fromObject(uploadResponseJsonString);
            } catch(Exception e){
                e.printStackTrace();
                responseHeaders.set("LunaStatus", "Invalid upload response!");
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
                uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
                return responseEntity;
            }
            
            // The media document is fetched by collection and mediaId with the flag true. A
            // missing document answers METHOD_FAILURE with "MediaVo Xml not found!".
            MediaVo mediaDoc = inscribe.getMediaXml(collection.getId(), mediaId, true);
            if(mediaDoc != null){
                // Both keys are optional. The summary is added with the extra true argument and
                // the full metadata with the one-argument form. Each value is cast to JSONObject,
                // so a non-object value throws out of the handler.
                if(jsonObject.get("metadataSummary") != null)
                mediaDoc.addMetadata((JSONObject)jsonObject.get("metadataSummary"), true);
                if(jsonObject.get("metadata") != null)
                mediaDoc.addMetadata((JSONObject)jsonObject.get("metadata"));
                
                try{
                    // Success answers 201 "created". A save failure answers METHOD_FAILURE and is
                    // logged.
                    inscribe.saveMedia(collection.getId(), mediaDoc, user, "Media upload thru uploader", true);
                    responseHeaders.set("LunaStatus", "created");
                    responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
                }catch(Exception e){
                    responseHeaders.set("LunaStatus", "MediaVo Xml could not be saved");
                    responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
                    e.printStackTrace();
                    logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
                }
            } else{
                responseHeaders.set("LunaStatus", "MediaVo Xml not found!");
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
            }
            
           // The ticket is removed on every path that gets past the JSON parse.
           uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
        return responseEntity;
    }
    
    /**
     * Returns JSON metadata File of a Media
     * 
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param mediaId
     *            Required, Media id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    
    @RequestMapping(value = "/getMetadata", method = RequestMethod.GET)
    public @ResponseBody
    String getMetadataHandler( @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
                                              @RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId,
                                              HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        JSONObject toReturn = new JSONObject();
        
        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);

        MediaVo mediaDoc = inscribe.getMediaXml(collection.getId(), mediaId, true);
        if(mediaDoc != null){
            Map<String, String> metadataSummary = mediaDoc.getMetadataSummaryMap();
            // The summary map is stored under "metadataSummary" only when it is non-empty.
            // json-lib turns the Map into a JSON object when it is added.
            if(metadataSummary != null && !metadataSummary.isEmpty()){
                JSONObject metadataSummaryJson = new JSONObject();
                metadataSummaryJson.accumulateAll(metadataSummary);
                toReturn.element("metadataSummary", metadataSummary);
            }
             // Full metadata comes from getMetaData(false) and is added only when non-empty. A
             // missing media document gives "{}".
             JSONObject metadataJson = mediaDoc.getMetaData(false);
             if(metadataJson != null && !metadataJson.isEmpty()){
                toReturn.element("metadata", metadataJson);
             }  
        }
           
        return toReturn.toString();
    }
    
    
    /**
     * Returns field values of a record
     * 
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param recordId
     *            Required, Record id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    
    @RequestMapping(value = "/getRecordById", method = RequestMethod.GET)
    public @ResponseBody
    String getRecordByIdHandler( @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
                                              @RequestParam(value = "recordId", required = true, defaultValue = "") String recordId,
                                              HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        JSONObject toReturn = new JSONObject();
        
        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        Schema schema = inscribe.getSchema(collection.getCollectionIdString());
        Template.entityType recordType = Template.entityType.Record;
       
        // The record is read with the session user. Only its display map of field values is
        // returned, under "fieldValueMap", and a missing record gives "{}".
        Record r = inscribe.getRecord(collection.getId(), recordId, controllerHelper.getUser(request));
        if(r != null){
            toReturn.element("fieldValueMap", r.getFieldsDisplayMap());
        }
           
        return toReturn.toString();
    }
    
    /**
     * Deletes existing Record by recordId
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param recordId
     *            Required,  String representing uuid of a recordId to delete from Editor repository
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/deleteRecordById", method = RequestMethod.POST)
    public @ResponseBody
    String recordDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
        
        User user = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");                     
            Object paramRecordId = paramMap.get("recordId");
            Object ticket = paramMap.get("ticket");
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            String recordId = ((String[])paramRecordId)[0];            
            String[] tik = ((String[])ticket);
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());
            
            if (!isValidTicket) {
                // An invalid ticket answers "0" without removing the ticket.
                return "0";
            }
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
            } catch(Exception e) {
                logger.error("Getting user detail failed ", e);
            }
           
            try {
                Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
                // The deletion and the index commit share one try, so a failure in either answers
                // "0" before the ticket is removed.
                inscribe.deleteRecord(collection.getId(), recordId, user);
                
                inscribe.commitIndex();
              
            } catch (Exception e) {
                e.printStackTrace(); 
                logger.error("Record Deletion failed " + e.toString());
                return "0";
            }
            logger.info("Record deleted, recordId = " + recordId);
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
         // A request that is not multipart also answers "1".
         return "1";
    }
    
    /**
     * Performs Auto-Linking for Records and Media in a batch
     * 
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param autoLinkOption
     *            Required, linking option to be used
     * @param autoLinkField
     *            Required, field used to match Media to Record
     * @param batchId
     *            Required, MediaBatch to run linking against 
     * @return
     */
    @RequestMapping(value = "/doAutoLinking", method = RequestMethod.POST)
    public ResponseEntity<String> autoLinkingHandler(HttpServletRequest request) {
        int linkOption = 0;
        List<String> successStatus = new ArrayList<String>();
        List<String> failedStatus = new ArrayList<String>();
        Schema schema = null;
        
        User user = null;
        
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<String> responseEntity = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");
            Object paramAutoLinkOption = paramMap.get("autoLinkOption");
            Object paramAutoLinkField = paramMap.get("autoLinkField");
            Object paramBatchId = paramMap.get("batchId");
            Object ticket = paramMap.get("ticket");
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            String autoLinkOption = ((String[])paramAutoLinkOption)[0];
            String autoLinkField = ((String[])paramAutoLinkField)[0];
            String batchId = ((String[])paramBatchId)[0];
            String[] tik = ((String[])ticket);
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());    
            if (!isValidTicket) {
                responseHeaders.set("LunaStatus", "Invalid Ticket!");
                // An invalid ticket answers FORBIDDEN with "Invalid Ticket!" and keeps the ticket.
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.FORBIDDEN);
                return responseEntity;
            }
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
                } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
                }
            
            try{
                // The schema is resolved from the collection id as sent. A null schema or a lookup
                // error answers METHOD_FAILURE before linking, without removing the ticket.
                schema = inscribe.getSchema(lunaCollectionId);
                if(schema == null){
                    responseHeaders.set("LunaStatus", "No schema exists!");
                    responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                    return responseEntity;
                }
            }catch(Exception e){
                e.printStackTrace(); 
                responseHeaders.set("LunaStatus", "Error in getting schema!");
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                return responseEntity;
            }
            // Without a link field, fall back to the schema's "filename" field
            try{
                if(schema != null && (autoLinkField == null || StringUtils.isBlank(autoLinkField))){
                    List<String> fieldList = (List) schema.getTemplate().getFieldList();
                  if(fieldList != null){  
                    for(String field : fieldList){
                        // The match ignores case but keeps the schema's own spelling, so a field
                        // named FileName becomes the link field as "FileName". With no such field,
                        // autoLinkField stays blank.
                        if( StringUtils.equalsIgnoreCase(field, "filename")){
                            autoLinkField = field;
                            break;
                        }
                    }
                  }
                }
            }catch(Exception e){
                // A failure in the fallback is printed, and linking still runs with the posted
                // field.
                e.printStackTrace(); 
            }
            try {
                // A non-numeric autoLinkOption throws NumberFormatException into the catch. It is
                // reported as "Invalid linking option", the same as any applyLinking failure.
                linkOption = Integer.parseInt(autoLinkOption);
                // Links across the whole batch; the final argument is passed as null.
                inscribe.applyLinking(linkOption, autoLinkField, lunaCollectionId, batchId, user, null);
                responseHeaders.set("LunaStatus", "created");
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
            } catch (Exception e) {
                e.printStackTrace(); 
                logger.error("Invalid linking option " + e.toString());
                responseHeaders.set("LunaStatus", "Invalid linking option");
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
            }
            // The ticket is removed after both the success and the failure branches of linking.
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
      return responseEntity;
    }

    /**
     * Performs linking of a single media file in a batch to Records
     * 
     * @param filename
     *            Required, filename of the media to link
     * @param collectionId
     *            Required, String representation of a LunaCollectionId, dash *or* tilde delimited the "~" character will
     *            be swapped for a "-"
     * @param linkOption
     *            Required, linking option to be used
     * @param linkField
     *            Required, field used to match Media to Record
     * @param batchId
     *            Required, MediaBatch to run linking against 
     * @return
     */
    @RequestMapping(value = "/links", method = RequestMethod.POST)
    public ResponseEntity<String> singleMediaLinkingHandler(HttpServletRequest request) {
        int linkOption = 0;
        Schema schema = null;
        
        User user = null;
        
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<String> responseEntity = null;
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            
            Object paramFilename =  paramMap.get("filename");
            Object paramCollectionId = paramMap.get("collectionId");
            Object paramAutoLinkOption = paramMap.get("linkOption");
            Object paramAutoLinkField = paramMap.get("linkField");
            Object paramBatchId = paramMap.get("batchId");
            Object ticket = paramMap.get("ticket");
            
            String filename = ((String[])paramFilename)[0];
            String lunaCollectionId = ((String[])paramCollectionId)[0];
            String sLinkOption = ((String[])paramAutoLinkOption)[0];
            String sLinkField = ((String[])paramAutoLinkField)[0];
            String batchId = ((String[])paramBatchId)[0];
            String[] tik = ((String[])ticket);
            
            boolean isValidTicket = uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr());    
            if (!isValidTicket) {
                responseHeaders.set("LunaStatus", "Invalid Ticket!");
                // An invalid ticket answers FORBIDDEN with "Invalid Ticket!" and keeps the ticket.
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.FORBIDDEN);
                return responseEntity;
            }
            try{
                //we are passing username through ticket
                String username = uploaderSecurityService.getUsername(tik[0], null, request.getRemoteAddr()); 
                user = userService.getUser(username);
                controllerHelper.setSession(request, user);
                } catch(Exception e) {
                    logger.error("Getting user detail failed ", e);
                }
            
            try{
                // A null schema or a lookup error answers METHOD_FAILURE before linking, without
                // removing the ticket.
                schema = inscribe.getSchema(lunaCollectionId);
                if(schema == null){
                    responseHeaders.set("LunaStatus", "No schema exists!");
                    responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                    return responseEntity;
                }
            }catch(Exception e){
                e.printStackTrace(); 
                responseHeaders.set("LunaStatus", "Error in getting schema!");
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                return responseEntity;
            }
            try {
                linkOption = Integer.parseInt(sLinkOption);
                // The number of links made is sent back in the numOfLinks header. No filename
                // fallback is applied here, so the posted linkField is used as given.
                int numOfLinks = inscribe.applySingleMediaLinking(filename, linkOption, sLinkField, lunaCollectionId, batchId, user);
                responseHeaders.set("LunaStatus", "created");
                responseHeaders.set("numOfLinks", String.valueOf(numOfLinks));
                responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
            } catch (Exception e) {
                e.printStackTrace(); 
                logger.error("Invalid linking option " + e.toString());
                responseHeaders.set("LunaStatus", "Invalid linking option");
                responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
            }
            // The ticket is removed after both the success and the failure branches of linking.
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
        }
        
      return responseEntity;
    }
    
    /**
     * Returns a private key for the given request string
     * 
     * @param requestString
     *            Required, the request string to generate the key for
     * @param algorithm
     *            The algorithm to use; if blank, null is passed on to the security service
     * @param request
     * @return
     */
    @RequestMapping(value = "/getPrivateKey", method = RequestMethod.POST)
    public @ResponseBody
    String getPrivateKeyHandler(@RequestParam(value = "requestString", required = true, defaultValue = "") String requestString,
                                @RequestParam(value = "algorithm", required = true, defaultValue = "") String algorithm, HttpServletRequest request) {
        
        // A blank algorithm is replaced by null before the call. The servlet request is passed on
        // together with the request string.
        if (StringUtils.isBlank(algorithm))
            algorithm = null;
        return uploaderSecurityService.generatePrivateKey(requestString, algorithm, request);
    }
    
    /**
     * Setter method for the Editor object
     * 
     * @param editor
     *            Editor object to set
     */
    @Autowired
    @Qualifier("inscribe")
    public void setInscribe(Editor editor) {
        
        this.inscribe = editor;
        // Replacing the editor also replaces controllerHelper, so the helper always wraps the
        // editor currently in use.
        this.controllerHelper = new ControllerHelper(inscribe);
    }
    
    /**
     * Injects the bean named jaxb2Marshaller. It has to handle MediaBatchElement,
     * ImageResFileList, MediaBatch and StringMap, because the handlers cast its output to each of
     * these.
     */
    @Autowired
    @Qualifier("jaxb2Marshaller")
    public void setJaxb2Marshaller(Jaxb2Marshaller marshaller) {
        this.jaxb2Marshaller = marshaller;
    }
    
    // Private methods
    /**
     * Returns a single MediaBatch based on the supplied BatchId
     * 
     * @param mediaBatchId
     *            Required, String representation of the id of a MediaBatch to query
     * @param collectionId
     *            Required, String representing the LunaCollectionId, dash *or* tilde delimited the "~" character will be
     *            swapped for a "-"
     * @return
     */
    private MediaBatch getMediaBatchById(String mediaBatchId, String collectionId) {
        
        // The collection lookup sits outside the try. A non-numeric batch id or a service error is
        // logged and turned into null.
        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        MediaBatchService mediaBatchService = new MediaBatchService();
        
        MediaBatch mediaBatch = null;
        try {
            mediaBatch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);
            
        } catch (Exception e) {
            logger.error("Error in getMediaBatchByIdHandler()");
            e.printStackTrace(); 
        }
        return mediaBatch;
    }
    
  /**
     * @param username
     *            Required, user whose allowed file extensions are returned
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/file/extensions/allowed", method = RequestMethod.GET)
    public @ResponseBody
    String getAllowedFileExtensions(@RequestParam(value = "username", required = true, defaultValue = "") String username) throws Exception {
        String allowedFileExtensions = "";
        // A blank username answers an empty string without calling the user service.
        if (StringUtils.isNotBlank(username))
            allowedFileExtensions = userService.getAllowedFileExtensions(username);
        return allowedFileExtensions;
    }
    
    /**
     * Returns the records and media of a batch, or null on error
     * 
     * @param lunaCollectionId
     * @param user
     * @param batchId
     * @return
     */
    private List<InscribeMedia> getInscribeMediaByBatchId(String lunaCollectionId, User user, String batchId) {
        // The same nine fields that getRecordsByMediaFilenames requests for each entry.
        List<String> recordFields = new ArrayList<String>();
        recordFields.add(SearchDAO.INTERNAL._ID.toString());
        recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
        recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
        recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
        recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        
        // The query joins a media-batch clause and a record-batch clause with a space, so entries
        // of either kind in the batch can match. A null batchId would query the whole collection
        // instead.
        String query = batchId != null ? SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId + " " + SearchDAO.INTERNAL._RECORD_BATCHID.toString()
                + ":" + batchId : SearchDAO.INTERNAL._COLLECTION.toString() + ":" + lunaCollectionId;
        
         List<LunaCollectionId> lcids = new ArrayList<LunaCollectionId>();
        
         // findRecordMedia takes a list of collections; here it holds just the one given id.
         lcids.add(new LunaCollectionId(lunaCollectionId));
       
        try {
            // first query only gets the total count, second fetches all results
            InscribeMediaSearchResult imsr = inscribe.findRecordMedia(lcids, user, query, null, null, false, recordFields, null, null, 0, 1);
            int elementCount = imsr.getTotalResults();
            // With 250 hits the second call asks for 250 rows from offset 0. A total of zero is
            // sent as page size -1 instead of 0.
            List<InscribeMedia> ims = inscribe.findRecordMedia(lcids, user, query, null, null, false, recordFields,null,null,0,  (elementCount == 0 ? -1 : elementCount)).getMediaList();
            return ims;
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        
       // Any search failure yields null. Callers treat null differently from an empty list: the
       // batch-delete handler deletes nothing and keeps the batch.
       return null; 
    }

    /**
     * Helper delete method when removing a record/media from a search result
     * 
     * @param deleteTarget
     * @param selectedIds
     * @param user
     * @return
     */
    private boolean deleteRequest(String deleteTarget, String[] selectedIds, User user) {
        
        boolean isDeleted = false;

        // A blank target or an empty id array skips every deletion, but commitIndex below still
        // runs.
        if (StringUtils.isNotEmpty(deleteTarget) && selectedIds != null && selectedIds.length > 0) {
            for (String id : selectedIds) {
                // Each combined id is split by InscribeMedia's static helpers into media id,
                // record id and collection. Either id part may be empty, depending on the entry.
                String mediaId = InscribeMedia.getMediaId(id, true);
                String recordId = InscribeMedia.getRecordId(id, true);
                LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
                if (deleteTarget.equals("Media")) {
                    try {
                            inscribe.deleteMedia(lunaCollectionId, mediaId, user);
                    } catch (Exception e) {
                        logger.error("Error while deleting media- " + mediaId, e);
                    }
                } else if (deleteTarget.equals("Record")) {
                    try {
                            inscribe.deleteRecord(lunaCollectionId, recordId, user);
                    } catch (Exception e) {
                        logger.error("Error while deleting record- " + recordId, e);
                    }
                } else if (deleteTarget.equals("xMediaRec")) {
                    try {
                        // "xMediaRec" deletes both parts when both ids are present and otherwise
                        // whichever one exists. An entry with neither id is skipped.
                        if (StringUtils.isNotEmpty(recordId) && StringUtils.isNotEmpty(mediaId)) {
                            inscribe.deleteRecordAndMedia(lunaCollectionId, recordId, mediaId, user);
                            
                        } else if (StringUtils.isNotEmpty(recordId)) {
                            inscribe.deleteRecord(lunaCollectionId, recordId, user);
                            
                        } else if (StringUtils.isNotEmpty(mediaId)) {
                            inscribe.deleteMedia(lunaCollectionId, mediaId, user);
                        }
                    } catch (Exception e) {
                        logger.error("Error while deleting media- " + mediaId, e);
                    }
                } 
            }
        }
        // A single index commit follows the whole loop, whatever the outcome of the individual
        // deletions.
        inscribe.commitIndex();
        return isDeleted;
    
    }
    
    /**
     * @param batchId
     *            Required, MediaBatch id to query
     * @param response
     *            HttpServletResponse
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/fileimport/status", method = RequestMethod.POST)
    public ResponseEntity<FileImportStatusList> fileImportStatusHandler(@RequestParam(value = "batchId", required = true, defaultValue = "") String mediaBatchId,
                                                                        HttpServletRequest request, HttpServletResponse response) throws Exception {
      
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<FileImportStatusList> responseEntity = null;
        // The request must be multipart. fileNames uses the same "]|#" joining as nameList, and a
        // missing parameter passes null names to the status lookup.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        Object paramValue = paramMap.get("fileNames");
        String[] filenames = null;
        if(paramValue != null){
            String nameList = ((String[])paramValue)[0];
            filenames = StringUtils.splitByWholeSeparator(nameList, "]|#");
        }

        try{
            // A non-numeric batchId or a lookup failure answers METHOD_FAILURE with the header
            // text "Invalid Ticket!", even though no ticket is read by this endpoint.
            long batchId = Long.parseLong(mediaBatchId);
            FileImportStatusList status = inscribe.getFileImportStatusList(batchId, filenames);
            responseHeaders.set("LunaStatus", "Success");
            responseEntity = new ResponseEntity<FileImportStatusList>(status, responseHeaders, HttpStatus.OK);
        } catch(Exception e) {
                logger.error(e.toString());
                responseHeaders.set("LunaStatus", "Invalid Ticket!");
                responseEntity = new ResponseEntity<FileImportStatusList>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
        }
        return responseEntity;
    }
    
    /**
     * Injected by type. Its ticket methods guard every multipart write handler above.
     */
    @Autowired
    public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
        this.uploaderSecurityService = uploaderSecurityService;
    }
    
    /**
     * Injected by type. It resolves ticket usernames to User objects and supplies the allowed file
     * extensions per username.
     */
    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }
    
}
