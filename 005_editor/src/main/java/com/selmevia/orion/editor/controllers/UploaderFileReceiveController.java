/*
 * Receives uploads from a client uploader and acts on them. Media files are written to disk under
 * the base media directory. Data files are handed to the editor for batch import. Tab-separated
 * mapping files become auto-link requests. Two endpoints serve or probe a batch's import log. Each
 * multipart handler reads collectionId, batchId and ticket from the form parameters, checks the
 * ticket with the uploader security service against the caller's remote address, and returns a
 * failure value when it is not valid. The base media directory, the log directory derived from it,
 * the marshaller, the editor and the helper built from the editor are all set through setters, so
 * they must be wired before requests arrive. The import handlers build log names as collectionId +
 * "_batch-" + batchId inside logDir, which is the same Data/logs folder the two log endpoints look
 * in.
 */
package com.selmevia.orion.editor.controllers;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.jobs.ImportDataFileTask;
import com.selmevia.orion.editor.jobs.LogObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * The "**" prefix lets every route below match under any leading path segments.
 */
@Controller
@RequestMapping(value = "**/uploaderfilereceiver")
public class UploaderFileReceiveController {

    /**
     * Editor used for schema lookup, saving files, loading batch data and applying links;
     * setInscribe assigns it and builds controllerHelper from it at the same time.
     */
    protected Editor inscribe;

    /**
     * Stays null until setInscribe runs; the handlers use it to put the user resolved from the
     * ticket into the HTTP session.
     */
    protected ControllerHelper controllerHelper = null;
    /**
     * Turns the XML body of the verify request into an ImageResFileList.
     */
    private Jaxb2Marshaller jaxb2Marshaller = null;

    private final static Logger logger = Logger.getLogger(UploaderFileReceiveController.class);

    /**
     * Platform separator used to build media upload paths; the log paths below are built with "/"
     * instead.
     */
    public final static String SEP = System.getProperty("file.separator");
    public final static String JSON = "application/json";
    public final static int BUF_SIZE = 4096;

    private String baseMediaDir = "";
    /**
     * Derived in setBaseMediaDir as baseMediaDir + "/Data/logs/", so it tracks the base directory.
     */
    private String logDir = "";
    private UploaderSecurityService uploaderSecurityService = null;
    private UserService userService= null;

    /**
     * This runs before the file media bytes upload. Parses the posted image list;
     * no check against the server is made, so it always answers 1.
     *
     * @param body
     * @param batchId
     * @param collectionId
     * @param request
     * @param response
     * @return int
     */
    @RequestMapping(value = "/server/upload/verify/{collectionId}/{batchId}", method = RequestMethod.POST)
    public
    @ResponseBody
    Integer fileExistCheck(@RequestBody String body, @PathVariable("batchId") Integer batchId,
                                        @PathVariable("collectionId") String collectionId, HttpServletRequest request,
                                        HttpServletResponse response){

        boolean exists = false;

        // The body is an XML document read through JAXB; a parse failure is printed and leaves the
        // list null.
        Source source = new StreamSource(new StringReader(body));
        ImageResFileList imageResFileList = null;

        try {
            imageResFileList = (ImageResFileList)jaxb2Marshaller.unmarshal(source);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageResFileList != null) {
            imageResFileList.getImageResFiles();
        }

        if(exists){
            return 0;
        } else{
            return 1;
        }
    }


    /**
     * This uploads the images to the server, into a directory per form key and batch lps value.
     *
     * @param batchId
     * @param request
     * @param response
     */

    @RequestMapping(value = "/server/file/upload/{batchId}", method = RequestMethod.POST)
    public @ResponseBody String processUpload(@PathVariable("batchId") Integer batchId,
                                        HttpServletRequest request, HttpServletResponse response){

        // True only for a multipart content type; any other request goes to the else branch and
        // gets "0".
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        String path = baseMediaDir;

        if (isMultipart){

            // The cast relies on Spring's multipart resolver having wrapped the request.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();
            // Values in the servlet parameter map are String arrays, whatever the declared type
            // says, so each value is cast to String[] below.
            Map<String, String> paramMap = multipartRequest.getParameterMap();

            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object ticket = paramMap.get("ticket");

            // Only the first value of each parameter is used. A missing parameter gives null here,
            // and indexing it throws outside any try block.
            String lunaCollectionId = ((String[])collectionId)[0];
            String bId = ((String[])paramBatchId)[0];
            String[] tik = ((String[])ticket);

            // Nothing is written to disk until the ticket has been accepted for this remote
            // address.
            if (!uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr())) {
                return "0";
            }

            if (Integer.toString(batchId) != bId){
                // A batch ID mismatch is currently ignored.
            }

            // The collection comes from the posted collectionId form value, not from the path. The
            // batch is then looked up by the posted batch id within that collection.
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            MediaBatch batch = null;
            MediaBatchService mediaBatchService = new MediaBatchService();

            // A parse or SQL failure is only printed, so batch stays null. The first file then
            // fails at batch.getLps() and the generic catch returns "0".
            try{
                batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(bId), collection);
            } catch(NumberFormatException e1){
                e1.printStackTrace();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            if (fileMap != null){

                // Each multipart field name is used as a directory name below baseMediaDir, and
                // every file sent under that field lands in the same directory.
                Iterator<String> iter = fileMap.keySet().iterator();

                while (iter.hasNext()){

                    try {
                        String dirName = (String)iter.next();
                        List<MultipartFile> fileList = (List<MultipartFile>) fileMap.get(dirName);

                        for (MultipartFile mpf: fileList){

                            // Example: path "/media", field "images" and lps value "L1" give
                            // "/media/images/L1"; a file named photo.jpg is then written to
                            // "/media/images/L1/photo.jpg".
                            String dirPath = path + SEP + dirName + SEP + batch.getLps().getLpsValue();
                            // Compares canonical paths, so a field name or lps value containing
                            // ".." that resolves outside baseMediaDir throws. The catch below then
                            // returns "0".
                            if (!isWithinDir(new File(path + SEP), new File(dirPath))) {
                                throw new IOException("Upload directory outside media folder: " + dirName);
                            }
                            // Creates any missing parent directories; the boolean result is not
                            // checked.
                            new File(dirPath).mkdirs();

                            // getName drops any directory part of the client's file name, so
                            // "a/b/c.jpg" becomes "c.jpg". An existing file with the same name is
                            // overwritten.
                            File localFile = new File(dirPath + SEP + FilenameUtils.getName(mpf.getOriginalFilename()));

                            // The whole upload is held in memory by getBytes; the finally block
                            // closes the stream even if the write fails.
                            OutputStream out = new FileOutputStream(localFile);
                            try {
                                out.write(mpf.getBytes());
                            } finally {
                                out.close();
                            }
                        }

                    } catch (IOException iox) {
                        iox.printStackTrace();
                        return "0"; // Failure
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "0";
                    }
                }
            }
            // remove ticket
            uploaderSecurityService.removeTicket(tik[0], null, request.getRemoteAddr());
            return "1";
        }
        else{
            return "0";
        }
    }

    @RequestMapping(value = "/file/upload/data/log/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public ResponseEntity<FileSystemResource> downloadDataImportLog(
            @PathVariable("batchId") Integer batchId,
            @PathVariable("collectionId") String collectionId, HttpServletRequest request, HttpServletResponse response) throws IOException, Exception {

        HttpHeaders responseHeaders = new HttpHeaders();
        HttpStatus httpStatus = null;
        ResponseEntity<FileSystemResource> responseEntity = null;
        // Example: collectionId "abc" and batchId 7 give "abc_batch-7.log" under
        // baseMediaDir/Data/logs/, the same folder that logDir points to.
        String logFileName = collectionId + "_batch-" + batchId + ".log";
        String logFilePath = baseMediaDir + "/Data/logs/" + logFileName;

        responseHeaders.setContentType(MediaType.TEXT_PLAIN);
        responseHeaders.set("Content-Disposition", "attachment;filename=" + logFileName);

        File file = new File(logFilePath);
        FileSystemResource resource = null;

        // When the file is missing the response is 404 with a null body, but the content type and
        // attachment headers are still set.
        if (file.exists()) {
            httpStatus = HttpStatus.OK;
            resource = new FileSystemResource(logFilePath);
        } else {
            httpStatus = HttpStatus.NOT_FOUND;
        }

        // The raw constructor is used, so the generic type of the body is not checked.
        responseEntity = new ResponseEntity(resource, responseHeaders, httpStatus);
        return responseEntity;
    }

    /**
     * Checks whether the data import log of the batch exists
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws Exception
     */
    @RequestMapping(value = "/file/upload/data/logs/existing/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public ResponseEntity<String> checkDataImportLogExists(
            @PathVariable("batchId") Integer batchId,
            @PathVariable("collectionId") String collectionId, HttpServletRequest request, HttpServletResponse response) throws IOException, Exception {

        HttpHeaders responseHeaders = new HttpHeaders();
        HttpStatus httpStatus = null;
        ResponseEntity<String> responseEntity = null;
        String logFileName = collectionId + "_batch-" + batchId + ".log";
        String logFilePath = baseMediaDir + "/Data/logs/" + logFileName;

        responseHeaders.setContentType(MediaType.TEXT_PLAIN);

        File file = new File(logFilePath);

        // Existence is signalled only by the status code: 202 ACCEPTED when the file is present,
        // Spring's METHOD_FAILURE (420) when it is not. The body is always empty.
        if (file.exists()) {
            httpStatus = HttpStatus.ACCEPTED;
        } else {
            httpStatus = HttpStatus.METHOD_FAILURE;
        }

        responseEntity = new ResponseEntity("", responseHeaders, httpStatus);
        return responseEntity;
    }

    /**
     * Receives the uploaded data file and imports its records into the batch
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws Exception
     */

    @RequestMapping(value = "/file/data/upload/{batchId}", method = RequestMethod.POST)
    public @ResponseBody String processDataUpload(
            @PathVariable("batchId") long batchId,
            HttpServletRequest request, HttpServletResponse response) throws IOException, Exception {

        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // isSuccess and recordCount are shared by every file in the request, and recordCount ends
        // up holding the last loaded file's count.
        boolean isSuccess = false;
        int recordCount = 0;
        User user = null;

        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();
            Map<String, String> paramMap = multipartRequest.getParameterMap();

            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object ticket = paramMap.get("ticket");
            Object recordAutoEnabled = paramMap.get("recordAutoEnabled");

            String[] collId = ((String[]) collectionId);
            String[] bId = ((String[]) paramBatchId);
            String[] tik = ((String[]) ticket);
            String[] recordAutoEnabledValues = ((String[]) recordAutoEnabled);
            // Boolean.parseBoolean yields true only for "true" in any letter case; anything else
            // gives false. A missing parameter throws before the ticket is checked.
            boolean bRecordAutoEnabled = Boolean.parseBoolean(recordAutoEnabledValues[0]);

            if (!uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr())) {
                return "0"; // Failure
            }

            // != compares String references, not text, so this condition is true even when the two
            // ids hold the same digits.
            if (Long.toString(batchId) != bId[0]) {
                // A batch ID mismatch is currently ignored.
            }

            if (fileMap != null) {

                Iterator<String> iter = fileMap.keySet().iterator();
                // Schema and collection are resolved once per request from the first collectionId
                // value, then reused for every file.
                Schema schema = inscribe.getSchema(collId[0]);
                Collection collection = CollectionService.getCollectionByLunaCollectionId(collId[0]);

                    while (iter.hasNext()) {

                        try {
                            String formKey = (String) iter.next();
                            List<MultipartFile> fileList = (List<MultipartFile>) fileMap.get(formKey);

                            for (MultipartFile mpf : fileList) {
                                // The temp and log directories are recreated for each file. Each
                                // file gets its own LogObject, and its name matches the one the
                                // log endpoints look for.
                                String tempDirPath = baseMediaDir + SEP + "temp";
                                new File(tempDirPath).mkdirs();
                                new File(logDir).mkdirs();
                                LogObject logObj = new LogObject(logDir, collId[0] + "_batch-" + batchId, true);
                                // Stored in the temp folder under its base name, so an earlier
                                // temp file with the same name is replaced.
                                File f = new File(tempDirPath, FilenameUtils.getName(mpf.getOriginalFilename()));
                                mpf.transferTo(f);
                                // The file is copied through the file manager only when a schema
                                // exists for the collection.
                                if (schema != null) {
                                    inscribe.getFileManager().saveFile(schema.getLunaCollectionId(), f);
                                }
                                ImportDataFileTask task = new ImportDataFileTask();
                                // If the collection lookup returned null, this throws; the outer
                                // catch then sets isSuccess to false and moves on to the next
                                // field.
                                task.setLunaCollectionId(collection.getId());

                                // If the user cannot be resolved, the error is logged and user
                                // keeps its previous value (null for the first file), and the
                                // import still proceeds.
                                try {
                                    String username = uploaderSecurityService.getUsername(tik[0],
                                            null, request.getRemoteAddr());
                                    user = userService.getUser(username);
                                    controllerHelper.setSession(request, user);
                                } catch (Exception e) {
                                    logger.error("Getting user detail failed ", e);
                                }

                                task.setUser(user);

                                // Record is chosen when the schema's collection id is a valid
                                // collection, otherwise Media.
                                if (schema != null && schema.getLunaCollectionId().isValidCollection()) {
                                    task.setType(Template.entityType.Record);
                                } else{
                                    task.setType(Template.entityType.Media);
                                }

                                task.setInscribe(inscribe);
                                task.setSchema(schema);
                                task.setFileName(mpf.getOriginalFilename());
                                /*
                                   Start data import process.
                                 */
                                String ext = FileUtils.getFileExtension(mpf.getOriginalFilename());

                                // Only extensions the editor accepts are loaded. The load gets the
                                // original file name, not the temp file, and always uses the
                                // Record entity type.
                                if (inscribe.isValidDataFileExtension(ext)) {
                                    try {
                                        recordCount = inscribe.loadBatchDataFile(schema, Template.entityType.Record,
                                                null, mpf.getOriginalFilename(), user, logObj, batchId,
                                                bRecordAutoEnabled);

                                        // A load of zero records leaves isSuccess unchanged
                                        // instead of clearing it.
                                        if (recordCount > 0) {
                                            isSuccess = true;
                                        }

                                        logObj.log("Processed records: "+ recordCount);

                                    } catch (Exception ex) {
                                        logger.error("Error while processing  the import data file", ex);
                                    }
                                }
                                // Runs for every file, whether or not its extension was accepted
                                // for import.
                                f.delete();
                            }
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            isSuccess = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            isSuccess = false;
                        }
                     }
            }
        }

        // Example: two files, the first loading 5 records and the second 0. isSuccess is true and
        // recordCount is 0, so the answer is "0".
        if(isSuccess) {
          return String.valueOf(recordCount);
        } else {
          return "0";
        }
    }


    /**
     * This runs after the mapping file has been uploaded
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws Exception
     */

    @RequestMapping(value = "/file/upload/mappings", method = RequestMethod.POST)
    public ResponseEntity<String> processMappingFileUpload(HttpServletRequest request, HttpServletResponse response) throws IOException, Exception {


        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        String batchId =  null;
        User user = null;

        HttpHeaders responseHeaders = new HttpHeaders();
        
        // The map is shared across all files in the request, so each call to applyLinking receives
        // the values gathered from every file read so far.
        HashMap<String, List> suppliedValueToMediaMappings = new HashMap<String, List>();

        int linkOption = 0;

        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();
            Map<String, String> paramMap = multipartRequest.getParameterMap();

            Object paramCollectionId = paramMap.get("collectionId");
            Object paramAutoLinkOption = paramMap.get("autoLinkOption");
            Object paramAutoLinkField = paramMap.get("autoLinkField");
            Object paramBatchId = paramMap.get("batchId");
            Object ticket = paramMap.get("ticket");

            // All five parameters are required; a missing one throws before the ticket check.
            String lunaCollectionId = ((String[]) paramCollectionId)[0];
            String autoLinkOption = ((String[]) paramAutoLinkOption)[0];
            String autoLinkField = ((String[]) paramAutoLinkField)[0];
            String [] tik = ((String[]) ticket);
            batchId = ((String[]) paramBatchId)[0];

             // An invalid ticket gets 403 with the reason in the LunaStatus header and no body.
             if (!uploaderSecurityService.isTicketValid(tik[0], null, request.getRemoteAddr())) {
                 responseHeaders.set("LunaStatus", "Invalid Ticket!");
                 return new ResponseEntity<String>(null, responseHeaders, HttpStatus.FORBIDDEN);
            }

            if (fileMap != null) {

                Iterator<String> iter = fileMap.keySet().iterator();

                while (iter.hasNext()) {

                    try {

                        String formKey = (String) iter.next();
                        List<MultipartFile> fileList = (List<MultipartFile>) fileMap.get(formKey);

                        for (MultipartFile mpf : fileList) {

                            String tempDirPath = baseMediaDir + SEP + "temp";
                            new File(tempDirPath).mkdirs();
                            new File(logDir).mkdirs();
                            LogObject logObj = new LogObject(logDir, lunaCollectionId + "_batch-" + batchId, true);
                            File f = new File(tempDirPath, FilenameUtils.getName(mpf.getOriginalFilename()));
                            mpf.transferTo(f);


                            /**
                             * Check File Extension only txt is supported
                             */

                            if(!FilenameUtils.isExtension(f.getName(), new String[]{"TXT", "txt"})){
                                // Only the exact suffixes "txt" and "TXT" pass, so "Txt" is
                                // rejected. A rejected file is logged, deleted and answered with
                                // METHOD_FAILURE, but links from earlier files in the request stay
                                // applied.
                                logObj.log("Invalid File Extension! (" + f.getName() + ")");
                                f.delete();
                                responseHeaders.set("LunaStatus", "Invalid File Extension!");
                                return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                            }

                            /*
                                Start Auto Link Process
                             */

                            /**
                                Read tab separated file, generate map of key value pairs
                                key is lower-cased Supplied Value, value is list of filenames
                             */


                            CSVReader reader = new CSVReader(new FileReader(f.getAbsolutePath()),'\t');
                            try {
                            // readAll loads every row, split on tabs. Column 0 is the file name
                            // and column 1 the supplied value; a row with only one column throws,
                            // and the outer catch returns METHOD_FAILURE.
                            List<String[]> mappings = reader.readAll();

                            for (String[] mapping : mappings) {

                                // Example: the rows "a.jpg<TAB>Rose" and "b.jpg<TAB>rose" both
                                // lower-case to "rose" and give {"rose": ["a.jpg", "b.jpg"]}.
                                String filename = mapping[0];
                                String value = mapping[1].toLowerCase();
                                List mediaList = null;

                                if(suppliedValueToMediaMappings.containsKey(value)){
                                    mediaList = suppliedValueToMediaMappings.get(value);
                                } else {
                                    mediaList = new ArrayList();
                                }

                                mediaList.add(filename);
                                suppliedValueToMediaMappings.put(value, mediaList);

                            }

                            } finally {
                            // Closes the reader and removes the temp file even when parsing
                            // failed; a failed delete is only logged.
                            reader.close();


                            if (f.exists()) {
                                boolean isDeleted = f.delete();
                                if (!isDeleted) {
                                    logger.error("File: " + f.getAbsolutePath() + " could not be deleted");
                                }
                            }
                            }

                            // Resolves the user from the ticket; on failure the error is logged
                            // and the linking still runs with the previous user value.
                            try {
                                String username = uploaderSecurityService.getUsername(tik[0],
                                        null, request.getRemoteAddr());
                                user = userService.getUser(username);
                                controllerHelper.setSession(request, user);
                            } catch (Exception e) {
                                logger.error("Getting user detail failed ", e);
                            }


                            // autoLinkOption must be a decimal integer; a NumberFormatException
                            // ends in the METHOD_FAILURE answer below.
                            linkOption = Integer.parseInt(autoLinkOption);

                            inscribe.applyLinking(linkOption, autoLinkField, lunaCollectionId, batchId, user, suppliedValueToMediaMappings);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        responseHeaders.set("LunaStatus", "Error in applying links!");
                        return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                    }
                }
            }
        }

        // Also reached when the request is not multipart or carries no files; the answer is then
        // 201 with an empty body.
        responseHeaders.set("LunaStatus", "created");

        return new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator appended to
     * the prefix stops "/media2" from counting as inside "/media", while "/media/x" and "/media"
     * itself both pass.
     */
    private static boolean isWithinDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Setting the base directory also resets logDir, so logDir always follows the latest base.
     */
    public void setBaseMediaDir(String baseMediaDir) {
        this.baseMediaDir = baseMediaDir;
        this.logDir = this.baseMediaDir + "/Data/logs/";
    }

    public void setJaxb2Marshaller(Jaxb2Marshaller marshaller){
        jaxb2Marshaller = marshaller;
    }

    /**
     * Each call builds a new ControllerHelper around the given editor, so the helper always
     * matches inscribe.
     */
    public void setInscribe(Editor editor){
        inscribe = editor;
        controllerHelper = new ControllerHelper(inscribe);
    }

    @Autowired
    public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
        this.uploaderSecurityService = uploaderSecurityService;
    }

    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
