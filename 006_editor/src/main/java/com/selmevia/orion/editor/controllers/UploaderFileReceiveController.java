/*
 * Handles HTTP uploads from an uploader client: media files are written under the base media
 * directory, while data, authority and mapping files are staged in a temp folder and handed to the
 * Editor's loaders or linking call. It also serves per-batch import logs, runs image analysis on
 * one media item, and imports supplementary files for an existing media item. Every handler checks
 * the batch through requireOwnedBatch before it reads a log or touches any uploaded file. For
 * non-multipart requests, the upload handlers skip that check and exit early. Handlers share
 * baseMediaDir and logDir, which setBaseMediaDir sets together. They also share inscribe and
 * controllerHelper, which setInscribe creates together, so both setters must run before any
 * request is served.
 */
package com.selmevia.orion.editor.controllers;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.GoogleVisionService;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.jobs.ImportDataFileTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;

/**
 * Receives file for media import from the uploader.
 */
@Controller
@RequestMapping("/uploaderfilereceiver")
public class UploaderFileReceiveController {

    /**
     * Editor behind all schema lookups, file storage, record loading, media search and media
     * saves; assigned only through setInscribe.
     */
    protected Editor inscribe;
    /**
     * Null until setInscribe builds it from the editor; every handler uses it to resolve the
     * requesting user.
     */
    protected ControllerHelper controllerHelper = null;

    /**
     * Turns the XML carried in the imageResFileList and options form parameters into
     * ImageResFileList and StringMap objects.
     */
    private Jaxb2Marshaller jaxb2Marshaller = null;
    private static final Logger logger = Logger.getLogger(UploaderFileReceiveController.class);
    /**
     * Platform path separator used when joining baseMediaDir, field names, LPS values and file
     * names into media paths.
     */
    public static final String SEP = System.getProperty("file.separator");
    public static final String JSON = "application/json";
    public static final int BUF_SIZE = 4096;

    /**
     * The property value replaces the empty default when the bean is created (setBaseMediaDir).
     */
    private String baseMediaDir = "";
    /**
     * Always baseMediaDir plus "/Data/logs/"; downloadDataImportLog and checkDataImportLogExists
     * rebuild the same directory by hand, so the three must change together.
     */
    private String logDir = "";

    private UploaderSecurityService uploaderSecurityService = null;
    /**
     * Used by imageAnalysisHandler to request analysis, first by media reference and then with the
     * media XML.
     */
    private GoogleVisionService googleVisionService = null;

    private UserService userService = null;

    /**
     * Confirms the caller may use the batch, then parses the imageResFileList form parameter as
     * XML. The reply is 0 when exists is true and 1 otherwise. An unparseable list is rejected
     * with 400 before any reply value is chosen.
     */
    @RequestMapping(value = "/server/upload/verify/{collectionId}/{batchId}", method = RequestMethod.POST)
    @ResponseBody
    public Integer fileExistCheck(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") Integer batchId,
                                  @PathVariable("collectionId") String collectionId) throws SQLException {
        requireOwnedBatch(request, collectionId, batchId);
        boolean exists = false;

        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        Object fileListParam = paramMap.get("imageResFileList");

        // Only the first value of the parameter is read. If the parameter is absent, get returns
        // null and indexing it throws a NullPointerException.
        String fileList = ((String[]) fileListParam)[0];
        Source source = new StreamSource(new StringReader(fileList));
        ImageResFileList imageResFileList = null;
        try {
            // Any unmarshalling failure, including a root element of another JAXB type that fails
            // the cast, becomes a 400 "Invalid file list" with the cause attached.
            imageResFileList = (ImageResFileList) jaxb2Marshaller.unmarshal(source);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid file list", e);
        }

        imageResFileList.getImageResFiles();

        if (exists)
            return 0;
        return 1;
    }

    @RequestMapping(value = "/server/file/upload/{batchId}", method = RequestMethod.POST)
    @ResponseBody
    public String processUpload(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") Integer batchId)
                                                                                                                                  throws SQLException {

        // A request counts as multipart only for POST with a content type starting with
        // "multipart/". Lower-casing uses Locale.ROOT so the comparison does not change with the
        // server's default locale.
        boolean isMultipart = "POST".equalsIgnoreCase(request.getMethod())
                              && (request.getContentType() != null)
                              && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/");
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramBookName = paramMap.get("bookName");
            // The collectionId and batchId form parameters are required: a missing one makes the
            // cast yield null and the [0] index throw.
            String lunaCollectionId = ((String[]) collectionId)[0];
            String bId = ((String[]) paramBatchId)[0];
            String bookName = null;
            if (paramBookName != null) {
                bookName = ((String[]) paramBookName)[0];
            }
            if (Integer.toString(batchId) != bId) {
            }

            CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            // Ownership is checked against the path batchId rather than the form value. The
            // returned batch supplies the LPS value that names the per-batch directory.
            MediaBatch batch = requireOwnedBatch(request, lunaCollectionId, batchId);

            if (fileMap != null) {
                // Each multipart field name becomes a directory level under baseMediaDir, so the
                // client chooses the top-level folder, such as a size or BOOK folder.
                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    // The try sits inside the field loop, so the first failing file returns "0"
                    // immediately; files already written by this request stay on disk.
                    try {
                        String dirName = iter.next();
                        List<MultipartFile> fileList = fileMap.get(dirName);
                        for (MultipartFile mpf : fileList) {
                            // getName drops any directory part of the client's file name, so
                            // "../x/a.jpg" becomes "a.jpg". The field name is not stripped, which
                            // is why the containment check below is needed.
                            String filename = FilenameUtils.getName(mpf.getOriginalFilename());
                            String dirPath = baseMediaDir + SEP + dirName + SEP + batch.getLps().getLpsValue();
                            if (StringUtils.isNotEmpty(bookName) && ("BOOK".equals(dirName))) {
                                dirPath += SEP + bookName;
                                if (filename.endsWith(".jp2")) {
                                    dirPath += SEP + "JP2K";
                                }
                            }

                            File localFile = new File(dirPath + SEP + filename);
                            // The target must resolve inside baseMediaDir. A field name such as
                            // "../other" resolves outside it, throws IOException, and the request
                            // answers "0" without writing.
                            if (!isInsideDir(new File(baseMediaDir + SEP), localFile)) {
                                throw new IOException("Invalid upload path: " + dirName);
                            }

                            // Creates the whole directory chain. The result is ignored; if
                            // creation fails, the write that follows throws and the request
                            // answers "0".
                            new File(dirPath).mkdirs();

                            // save the file
                            if (mpf.getSize() > 1000000) {
                                // Uploads larger than 1,000,000 bytes are copied by hand in
                                // 1024-byte chunks; smaller ones go through transferTo in the else
                                // branch.
                                InputStream input = null;
                                OutputStream output = null;
                                try {
                                    input = mpf.getInputStream();

                                    output = new FileOutputStream(localFile);
                                    byte[] buf = new byte[1024];
                                    int bytesRead;
                                    // read returns -1 at end of stream, which ends the loop; each
                                    // chunk writes only the bytesRead bytes actually filled.
                                    while ((bytesRead = input.read(buf)) > 0) {
                                        output.write(buf, 0, bytesRead);
                                    }
                                } finally {

                                    // Both streams are closed in finally, so the handles are
                                    // released whether or not the copy loop threw.
                                    input.close();
                                    output.close();
                                }
                            } else {
                                mpf.transferTo(localFile);
                            }
                        }
                    } catch (IOException iox) {
                        iox.printStackTrace();
                        return ("0");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return ("0");
                    }
                }
            }
            // "1" is reached only after every field and every file in it has been written without
            // an exception.
            return ("1");
        }
        return ("0");
    }

    /**
     * Streams the import log named <collectionId>_batch-<batchId>.log from base/Data/logs as an
     * attachment; for example, collection "C1" and batch 7 give C1_batch-7.log. A missing file has
     * length 0, so the reply is 200 with an empty body rather than an error.
     */
    @RequestMapping(value = "/file/upload/data/log/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET,
                    produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<byte[]> downloadDataImportLog(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") Integer batchId,
                                                        @PathVariable("collectionId") String collectionId)
                                                                                                         throws IOException, Exception {
        requireOwnedBatch(request, collectionId, batchId);
        HttpHeaders responseHeaders = new HttpHeaders();
        String logFileName = collectionId + "_batch-" + batchId + ".log";
        String logFilePath = baseMediaDir + "/Data/logs/" + logFileName;
        responseHeaders.add("Content-Disposition", "attachment; filename=" + logFileName);
        File file = new File(logFilePath);
        // The buffer is sized from the file length cast to int, and the read below fills it in one
        // call.
        byte[] fileContent = new byte[(int) file.length()];
        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                inputStream.read(fileContent);
            }
        }
        return ResponseEntity.ok().headers(responseHeaders).body(fileContent);
    }

    /**
     * Reports whether the batch's import log exists: 202 Accepted when the file is present and 404
     * when it is not. The file name is built exactly as in downloadDataImportLog.
     */
    @RequestMapping(value = "/file/upload/data/logs/existing/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public ResponseEntity<String> checkDataImportLogExists(HttpServletRequest request, HttpServletResponse response,
                                                           @PathVariable("batchId") Integer batchId, @PathVariable("collectionId") String collectionId)
                                                                                                                                                      throws IOException,
                                                                                                                                                      Exception {
        requireOwnedBatch(request, collectionId, batchId);
        HttpHeaders responseHeaders = new HttpHeaders();
        HttpStatus httpStatus = null;
        ResponseEntity<String> responseEntity = null;
        String logFileName = collectionId + "_batch-" + batchId + ".log";
        String logFilePath = baseMediaDir + "/Data/logs/" + logFileName;
        responseHeaders.setContentType(MediaType.TEXT_PLAIN);
        File file = new File(logFilePath);
        if (file.exists()) {
            httpStatus = HttpStatus.ACCEPTED;
        } else {
            httpStatus = HttpStatus.NOT_FOUND;
        }
        // The body text is "File not found." for both statuses, so callers must decide by the
        // status code alone.
        responseEntity = new ResponseEntity<String>("File not found.", responseHeaders, httpStatus);
        return responseEntity;
    }

    /**
     * Stages each uploaded file in base/temp, stores a copy through the file manager when the
     * collection has a schema, and loads files with accepted extensions through loadBatchDataFile.
     * The reply is the record count from the most recent load, provided some load returned more
     * than zero and no later file threw; otherwise it is "0". Example: one file yielding 12
     * records answers "12"; a file whose load throws answers "0".
     */
    @RequestMapping(value = "/file/data/upload/{batchId}", method = RequestMethod.POST)
    @ResponseBody
    public String processDataUpload(HttpServletRequest request, HttpServletResponse response, @PathVariable("batchId") long batchId)
                                                                                                                                  throws IOException,
                                                                                                                                  Exception {

        boolean isMultipart = "POST".equalsIgnoreCase(request.getMethod())
                              && (request.getContentType() != null)
                              && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/");
        boolean isSuccess = false;
        int recordCount = 0;
        User user = null;
        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object recordAutoEnabled = paramMap.get("recordAutoEnabled");

            String[] collId = ((String[]) collectionId);
            String[] bId = ((String[]) paramBatchId);
            String[] recordAutoEnabledValues = ((String[]) recordAutoEnabled);
            // The collection is needed later for the task's id. If the lookup returns null, the
            // getId call inside the loop throws, is caught, and the result becomes "0".
            Collection collection = CollectionService.getCollectionByLunaCollectionId(collId[0]);
            requireOwnedBatch(request, collId[0], batchId);
            // collectionId, batchId and recordAutoEnabled must all be present. parseBoolean treats
            // anything but "true", ignoring case, as false.
            boolean bRecordAutoEnabled = Boolean.parseBoolean(recordAutoEnabledValues[0]);
            if (Long.toString(batchId) != bId[0]) {
            }

            if (fileMap != null) {
                // The schema is fetched once per request and may be null; in that case no copy is
                // saved and the task type falls to Media.
                Schema schema = inscribe.getSchema(collId[0]);

                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {
                        String formKey = iter.next();
                        List<MultipartFile> fileList = fileMap.get(formKey);
                        for (MultipartFile mpf : fileList) {
                            String filename = FilenameUtils.getName(mpf.getOriginalFilename());
                            String tempDirPath = baseMediaDir + SEP + "temp";
                            (new File(tempDirPath)).mkdirs();
                            (new File(logDir)).mkdirs();

                            // A log object is created per file under logDir with the name
                            // <collection>_batch-<batchId>. This is the name the log download and
                            // exists-check handlers look for.
                            LogObject logObj = new LogObject(logDir, collId[0] + "_batch-"
                                                                     + batchId, true);

                            // The temp copy is named by the client's base file name only, so every
                            // upload of the same name lands on the same path in base/temp.
                            File f = new File(tempDirPath, filename);
                            mpf.transferTo(f);

                            // save the file
                            if (schema != null)
                                inscribe.getFileManager().saveFile(schema.getLunaCollectionId(), f);

                            ImportDataFileTask task = new ImportDataFileTask();
                            task.setLunaCollectionId(collection.getId());
                            user = controllerHelper.getUser(request);
                            task.setUser(user);

                            // The task is typed Record only when a schema exists and its
                            // collection id reports itself valid; every other case gets Media.
                            if ((schema != null) && schema.getLunaCollectionId().isValidCollection()) {
                                task.setType(Template.entityType.Record);
                            } else {
                                task.setType(Template.entityType.Media);
                            }
                            task.setInscribe(inscribe);
                            task.setSchema(schema);
                            task.setFileName(filename);

                            String ext = FilenameUtils.getExtension(filename);

                            // Only extensions accepted by isValidDataFileExtension are loaded. The
                            // temp copy is deleted afterwards in every case.
                            if (inscribe.isValidDataFileExtension(ext)) {
                                try {
                                    // The loader receives the bare file name, not the temp path,
                                    // together with the schema, the batch id and the auto-record
                                    // flag. The entity type is always Record here, whatever the
                                    // task type was set to.
                                    recordCount = inscribe.loadBatchDataFile(schema, Template.entityType.Record, null, filename, user, logObj,
                                                                             batchId,
                                                                             bRecordAutoEnabled);

                                    if (recordCount > 0) {
                                        isSuccess = true;
                                    }
                                    logObj.log("Processed records: " + recordCount);
                                } catch (Exception ex) {
                                    logger.error("Error while processing  the import data file", ex);
                                }
                            }
                            f.delete();

                        }
                    } catch (IOException iox) {
                        // An exception stops the remaining files of the current field, marks the
                        // request failed, and moves on to the next field.
                        iox.printStackTrace();
                        isSuccess = false;

                    } catch (Exception e) {
                        e.printStackTrace();
                        isSuccess = false;

                    }

                }
            }
        }
        if (isSuccess) {
            return String.valueOf(recordCount);
        }
        return "0";
    }

    /**
     * Works like processDataUpload but requires an authorityName parameter and loads each accepted
     * file through loadAuthorityFile. The reply is the latest record count after a successful
     * load, or "0".
     */
    @RequestMapping(value = "/file/authority/upload/{batchId}", method = RequestMethod.POST)
    @ResponseBody
    public String processAuthorityUpload(HttpServletRequest request, HttpServletResponse response,
                                         @PathVariable("batchId") long batchId) throws IOException, Exception {

        boolean isMultipart = "POST".equalsIgnoreCase(request.getMethod())
                              && (request.getContentType() != null)
                              && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/");
        boolean isSuccess = false;
        int recordCount = 0;
        User user = null;
        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramAuthorityName = paramMap.get("authorityName");

            String[] collId = ((String[]) collectionId);
            String[] bId = ((String[]) paramBatchId);

            String[] authorityNameValues = ((String[]) paramAuthorityName);
            // authorityName is required; without it the null cast and [0] index throw before any
            // file is handled.
            String authorityName = authorityNameValues[0];

            CollectionService.getCollectionByLunaCollectionId(collId[0]);
            requireOwnedBatch(request, collId[0], batchId);

            if (fileMap != null) {
                Schema schema = inscribe.getSchema(collId[0]);

                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {
                        String formKey = iter.next();
                        List<MultipartFile> fileList = fileMap.get(formKey);
                        for (MultipartFile mpf : fileList) {
                            String filename = FilenameUtils.getName(mpf.getOriginalFilename());
                            String tempDirPath = baseMediaDir + SEP + "temp";
                            (new File(tempDirPath)).mkdirs();
                            (new File(logDir)).mkdirs();

                            LogObject logObj = new LogObject(logDir, collId[0] + "_batch-"
                                                                     + batchId, true);

                            File f = new File(tempDirPath, filename);
                            mpf.transferTo(f);

                            // save the file
                            inscribe.getFileManager().saveFile(schema.getLunaCollectionId(), f);

                            // Unlike the data upload, saveFile above runs without a schema check.
                            // A null schema throws there, the catch marks the request failed, and
                            // the file is not loaded.
                            user = controllerHelper.getUser(request);

                            String ext = FilenameUtils.getExtension(filename);

                            if (inscribe.isValidDataFileExtension(ext)) {
                                try {
                                    recordCount = inscribe.loadAuthorityFile(schema, authorityName, filename, user, logObj, batchId);

                                    if (recordCount > 0) {
                                        isSuccess = true;
                                    }
                                    logObj.log("Processed records: " + recordCount);
                                } catch (Exception ex) {
                                    logger.error("Error while processing  the import data file", ex);
                                }
                            }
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
        if (isSuccess) {
            return String.valueOf(recordCount);
        }
        return "0";
    }

    @RequestMapping(value = "/file/upload/mappings", method = RequestMethod.POST)
    public ResponseEntity<String> processMappingFileUpload(HttpServletRequest request,
                                                           HttpServletResponse response) throws IOException, Exception {

        boolean isMultipart = "POST".equalsIgnoreCase(request.getMethod())
                              && (request.getContentType() != null)
                              && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/");
        User user = null;
        HttpHeaders responseHeaders = new HttpHeaders();
        // Declared outside the loops, so values from all files in one request accumulate, and each
        // linking call receives everything read so far.
        LinkedHashMap<String, List> suppliedValueToMediaMappings = new LinkedHashMap<String, List>();
        int linkOption = 0;

        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();

            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object paramCollectionId = paramMap.get("collectionId");
            Object paramAutoLinkOption = paramMap.get("autoLinkOption");
            Object paramAutoLinkField = paramMap.get("autoLinkField");
            Object paramBatchId = paramMap.get("batchId");

            String lunaCollectionId = ((String[]) paramCollectionId)[0];
            String autoLinkOption = ((String[]) paramAutoLinkOption)[0];

            String autoLinkField = ((String[]) paramAutoLinkField)[0];
            String batchId = ((String[]) paramBatchId)[0];
            // A non-numeric batchId throws NumberFormatException outside the per-file try, so it
            // leaves the handler instead of producing a LunaStatus reply.
            Long parsedBatchId = Long.parseLong(batchId);
            requireOwnedBatch(request, lunaCollectionId, parsedBatchId);
            // Rewrites batchId in canonical form, so "007" becomes "7" in the log name and in the
            // linking call.
            batchId = Long.toString(parsedBatchId);

            if (fileMap != null) {
                Iterator<String> iter = fileMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {
                        String formKey = iter.next();
                        List<MultipartFile> fileList = fileMap.get(formKey);

                        for (MultipartFile mpf : fileList) {
                            String uploadedFilename = FilenameUtils.getName(mpf.getOriginalFilename());
                            String tempDirPath = baseMediaDir + SEP + "temp";
                            (new File(tempDirPath)).mkdirs();
                            (new File(logDir)).mkdirs();

                            LogObject logObj = new LogObject(logDir, lunaCollectionId + "_batch-"
                                                                     + batchId,
                                                             true);

                            File f = new File(tempDirPath, uploadedFilename);
                            mpf.transferTo(f);

                            // The extension test is case-sensitive over the listed forms: "a.txt"
                            // and "a.TXT" pass, while "a.Txt" and "a.csv" are logged, deleted and
                            // rejected.
                            if (!FilenameUtils.isExtension(f.getName(), new String[] { "TXT", "txt" })) {
                                logObj.log("Invalid File Extension! (" + f.getName() + ")");
                                f.delete();
                                responseHeaders.set("LunaStatus", "Invalid File Extension!");
                                return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                            }

                            // Read the mapping file
                            CSVReader reader = new CSVReader(new FileReader(f.getAbsolutePath()), '\t');
                            // The reader above splits on tab characters. If readAll throws,
                            // mappings stays null, so the temp file is removed in finally and the
                            // exception reaches the catch below as a 420.
                            List<String[]> mappings = null;
                            try {
                                mappings = reader.readAll();
                            } finally {
                                reader.close();
                                if (mappings == null) {
                                    f.delete();
                                }
                            }

                            for (String[] mapping : mappings) {
                                // Rows with fewer than two columns or with a blank file name or
                                // value are skipped. Columns after the second are ignored.
                                if (mapping != null && mapping.length >= 2 && !StringUtils.isBlank(mapping[0]) && !StringUtils.isBlank(mapping[1])) {
                                    String filename = mapping[0];
                                    String value = mapping[1].toLowerCase();

                                    List mediaList;
                                    // Grouping by the lower-cased value means values differing
                                    // only in case share one list; file names keep their original
                                    // case.
                                    if (suppliedValueToMediaMappings.containsKey(value)) {
                                        mediaList = suppliedValueToMediaMappings.get(value);
                                    } else {
                                        mediaList = new ArrayList<String>();
                                    }
                                    mediaList.add(filename);

                                    suppliedValueToMediaMappings.put(value, mediaList);
                                }
                            }

                            // The temp copy is removed once parsed. A failed delete is only logged
                            // and does not stop the linking step.
                            if (f.exists()) {
                                boolean isDeleted = f.delete();
                                if (!isDeleted) {
                                    logger.error("File: " + f.getAbsolutePath() + " could not be deleted");
                                }
                            }

                            // The linking user comes from the session's authenticated entity and
                            // stays null when that entity is not a User.
                            Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
                            if (authObj instanceof User) {
                                user = (User) authObj;
                            }

                            // autoLinkOption must be an integer string. Otherwise parseInt throws
                            // and the catch answers 420 "Error in applying links!".
                            linkOption = Integer.parseInt(autoLinkOption);

                            inscribe.applyLinkingByMappingFile(linkOption, autoLinkField, lunaCollectionId, Long.toString(parsedBatchId), user,
                                                               suppliedValueToMediaMappings);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        responseHeaders.set("LunaStatus", "Error in applying links!");
                        return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
                    }

                }
            }
        }
        responseHeaders.set("LunaStatus", "created");
        return new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
    }

    /**
     * Checks that the caller owns the batch and that the media belongs to it, turns the requested
     * option names into integer feature codes, and asks the vision service to analyse the first
     * search hit. Any result is attached to the media XML and saved. Both a handled multipart
     * request and a non-multipart request end in 201 with LunaStatus "created"; only the
     * ownership, media and options checks end the request with an error status.
     */
    @RequestMapping(value = "/imageAnalysis", method = RequestMethod.POST)
    public ResponseEntity<String> imageAnalysisHandler(HttpServletRequest request,
                                                       HttpServletResponse response) throws Exception {
        boolean isMultipart = "POST".equalsIgnoreCase(request.getMethod())
                              && (request.getContentType() != null)
                              && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/");
        HttpHeaders responseHeaders = new HttpHeaders();
        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Set<String> options = null;
            Object paramCollectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramMediaId = paramMap.get("mediaId");
            Object paramOptions = paramMap.get("options");

            String lunaCollectionId = ((String[]) paramCollectionId)[0];
            String mediaId = ((String[]) paramMediaId)[0];
            String batchId = ((String[]) paramBatchId)[0];
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            MediaBatch batch = requireOwnedBatch(request, lunaCollectionId, Long.parseLong(batchId));
            // The media check runs after batch ownership and reuses the MediaBatch it returned.
            requireMediaInBatch(request, collection, batch, mediaId);

            // The options parameter must be XML for a StringMap; only its keys are used as option
            // names, and a parse failure answers 400.
            Source source = new StreamSource(new StringReader(((String[]) paramOptions)[0]));
            try {
                StringMap sm = (StringMap) jaxb2Marshaller.unmarshal(source);
                options = sm.getFieldMap().keySet();
            } catch (Exception e) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid options", e);
            }
            // Looks for a local JPEG starting at size 4 and working down. A miss is only logged;
            // the analysis below does not use this file.
            File imageFile = getLocalFile(new LunaCollectionId(lunaCollectionId), mediaId, 4, batch);

            if (imageFile == null) {
                logger.error("Unable to locate local file for media: " + mediaId);
            }

            List<Integer> features = new ArrayList<Integer>();
            // Option names match case-insensitively, and unknown names are ignored. If none match,
            // features stays empty and no analysis is requested.
            for (String f : options) {
                if (f.equalsIgnoreCase("LABEL_DETECTION")) {
                    features.add(Integer.valueOf(1));
                }
                if (f.equalsIgnoreCase("LANDMARK_DETECTION")) {
                    features.add(Integer.valueOf(3));
                }
                if (f.equalsIgnoreCase("TEXT_DETECTION")) {
                    features.add(Integer.valueOf(2));
                }
                if (f.equalsIgnoreCase("DOCUMENT_TEXT_DETECTION")) {
                    features.add(Integer.valueOf(8));
                }
            }

            User user = null;
            try {
                // A failed user lookup is only printed; the search and save then run with a null
                // user.
                user = controllerHelper.getUser(request);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Lookup media using mediaID
            String query = SearchDAO.INTERNAL._MEDIAID.toString() + ":" + mediaId;
            List<String> fields = new ArrayList<String>();
            fields.add(SearchDAO.INTERNAL._MEDIA_BATCHID.toString());
            fields.add("field_title");
            fields.add("field_description");
            fields.add("field_copyright");

            InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(new LunaCollectionId(lunaCollectionId), query, fields, null,
                                                                             null, 0, -1, user);
            logger.debug("mediaSearchResult #: " + mediaSearchResult.getTotalResults());
            GoogleVisionService gvs = this.googleVisionService;

            MediaVo mediaXml = inscribe.getMediaXml(new LunaCollectionId(lunaCollectionId), mediaId, true);

            // Analysis runs only when at least one feature was requested and the search returned
            // at least one media item; the first hit is used.
            if (features.size() > 0 && mediaSearchResult != null &&
                mediaSearchResult.getMediaList().size() > 0) {
                ImageAnalysis ia = null;
                try {
                    // The first attempt passes only the media hit and features. A thrown exception
                    // is printed and leaves ia null, which triggers the second attempt below.
                    ia = gvs.requestAnalysis(mediaSearchResult.getMediaList().get(0), features);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ia == null) {
                    logger.debug("Image Analysis failed using url");
                    // Fall back to sending the media file itself when the URL-based request fails
                    ia = gvs.requestAnalysis(mediaSearchResult.getMediaList().get(0), new LunaCollectionId(lunaCollectionId),
                                             mediaXml, features);
                }
                if (ia != null) {
                    // The analysis is attached to the media XML fetched earlier, and the save is
                    // flagged as made through the uploader. A save failure is only logged, and the
                    // reply is still 201.
                    mediaXml.addImageAnalysis(ia);

                    try {
                        inscribe.saveMedia(collection.getId(), mediaXml, user, "Image Analysis added thru uploader", true);
                    } catch (Exception e) {
                        logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
                    }
                } else {
                    logger.debug("Image Analysis failed using url and by sending media file");
                }
            }
        }
        responseHeaders.set("LunaStatus", "created");
        return new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
    }

    /**
     * Stores each uploaded file through the file manager and imports the stored copies as
     * supplements of media srcMediaId. The batch comes from the source media's batch id when it
     * parses as a number of at least 1; otherwise it comes from the collection's default batch.
     * Examples: "12" gives 12, while "abc" or blank gives -1 and then the default. Multipart
     * requests answer 201; others answer 420 "Invalid Request".
     */
    @RequestMapping(value = "/server/suppl/upload/{srcMediaId}", method = RequestMethod.POST)
    public ResponseEntity<String> processSupplUpload(HttpServletRequest request, HttpServletResponse response,
                                                     @PathVariable("srcMediaId") String srcMediaId) {
        // The user is resolved before the multipart test, so it runs even for requests that are
        // rejected as invalid.
        User user = controllerHelper.getUser(request);
        Iterator<String> fileNames = null;
        List<File> supplFiles = null;

        MediaVo srcMedia = null;
        long batchId = -1;
        HttpHeaders responseHeaders = new HttpHeaders();
        // Check that we have a file upload request
        boolean isMultipart = "POST".equalsIgnoreCase(request.getMethod())
                              && (request.getContentType() != null)
                              && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/");
        String path = baseMediaDir;

        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();
            Object collectionId = paramMap.get("collectionId");
            // collectionId is a required form parameter; a missing value throws outside the try
            // block.
            String lunaCollectionId = ((String[]) collectionId)[0];
            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

            try {

                srcMedia = inscribe.getMediaXml(collection.getId(), srcMediaId, true);

                if ((srcMedia != null) && (srcMedia.getBatchId() != null) && !(srcMedia.getBatchId().trim().isEmpty())) {
                    try {
                        batchId = Long.parseLong(srcMedia.getBatchId());
                    } catch (NumberFormatException e) {
                        batchId = -1;
                    }
                }
                // Covers -1 from a missing or unparseable batch id, and also 0 or negative stored
                // ids. If the default lookup throws, batchId stays -1 and goes to the ownership
                // check as is.
                if (batchId < 1) {
                    try {

                        batchId = (new MediaImporter(inscribe)).getDefaultBatchId(collection, user);
                    } catch (Exception e) {
                        logger.error("Error in getting default batch ID", e);
                    }

                }
                requireOwnedBatch(request, lunaCollectionId, batchId);
                if (request instanceof MultipartHttpServletRequest) {

                    multipartRequest = (MultipartHttpServletRequest) request;

                    fileNames = multipartRequest.getFileNames();
                }
                if (fileNames != null) {
                    supplFiles = new ArrayList<File>();

                    while (fileNames.hasNext()) {
                        // getFile returns the first file sent under each field name.
                        MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());

                        if (uploadedFile != null) {

                            String tempDirPath = baseMediaDir + SEP + "temp";
                            (new File(tempDirPath)).mkdirs();
                            String filename = FilenameUtils.getName(uploadedFile.getOriginalFilename());

                            File f = new File(tempDirPath, filename);
                            uploadedFile.transferTo(f);

                            // save the file

                            inscribe.getFileManager().saveFile(collection.getId(), f);

                            // The importer is given the path reported for the stored copy, not the
                            // temp file in base/temp.
                            f = new File(inscribe.getFileManager().getFullPath(collection.getId(), f.getName(), null));
                            supplFiles.add(f);

                        }
                    }

                }
            } catch (ResponseStatusException e) {
                // Ownership rejections are rethrown so they reach the client with their status.
                // Any other failure is only logged, and processing continues with the files
                // collected so far.
                throw e;
            } catch (Exception e) {
                logger.error("Error in receiving files in processSupplUpload()", e);
            }

            // Import runs only when at least one file was stored. Its failure is logged, and the
            // reply stays 201.
            if ((supplFiles != null) && !(supplFiles.isEmpty())) {
                MediaImporter mediaImporter = new MediaImporter(inscribe);
                try {
                    mediaImporter.importSupplMedia(batchId, srcMedia, supplFiles, collection, user, "Supplement import thru Uploader");
                } catch (Exception e) {
                    logger.error("Error in importing suppl media", e);
                }
            }
            responseHeaders.set("LunaStatus", "created");
            return new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
        }
        responseHeaders.set("LunaStatus", "Invalid Request");
        return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
    }

    /**
     * Returns true when candidate is base itself or lies below it. Both paths are made canonical
     * first, so "." and ".." segments are resolved before comparing. Adding the separator to the
     * prefix stops a sibling such as /data/media2 from matching a base of /data/media.
     */
    private static boolean isInsideDir(File base, File candidate) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = candidate.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Returns the first existing file from the requested size down to size 1, or null if none
     * exists. For size 4 with a size-i URL ending "abc.tif", it checks base/Size4/<LPS>/abc.jpg,
     * then Size3, Size2 and Size1. The .jpg name is built from the URL's base name, whatever the
     * URL's extension.
     */
    private File getLocalFile(LunaCollectionId cid, String mediaId, int size, MediaBatch batch) throws Exception {

        MediaVo mediaXml = inscribe.getMediaXml(cid, mediaId, true);
        // Try the requested size first, then fall back to smaller sizes
        for (int i = size; i > 0; i--) {
            String url = mediaXml.getUrlSize(i);
            String dirPath = baseMediaDir + SEP + "Size" + i + SEP + batch.getLps().getLpsValue();
            File localFile = new File(dirPath + SEP + FilenameUtils.getBaseName(url) + ".jpg");
            if (localFile.exists()) {
                return localFile;
            }
        }
        return null;
    }

    /**
     * Resolves the request's user id through requireTicketUserId, then looks up the batch by id
     * within the named collection. If the collection is not found, a null batch is passed on. The
     * result of UploaderBatchVisibility.requireOwnedBatch is returned, and processUpload and
     * imageAnalysisHandler rely on that batch.
     */
    private MediaBatch requireOwnedBatch(HttpServletRequest request, String collectionId, long batchId) throws SQLException {
        User user = controllerHelper.getUser(request);
        Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
        com.selmevia.inscribe.domain.Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        MediaBatchService mediaBatchService = new MediaBatchService();
        return UploaderBatchVisibility.requireOwnedBatch(
                collection == null ? null : mediaBatchService.getMediaBatchByBatchId(batchId, collection), userId);
    }

    /**
     * Accepts the media when the repository document's batch ids pass requireOwnedOrLegacy for
     * this user. When no repository document exists, it accepts a numeric id found by
     * MediaServiceFacade and otherwise throws forbidItem.
     */
    private void requireOwnedMedia(HttpServletRequest request, com.selmevia.inscribe.domain.Collection collection, String mediaId) {
        User user = controllerHelper.getUser(request);
        Long userId = UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId()));
        // The user check above runs first, so a request without a usable user id fails there
        // before the collection is considered.
        if (collection == null) {
            throw UploaderBatchVisibility.forbidItem();
        }
        MediaVo doc = null;
        try {
            // The repository is asked with the flag true first and false second; a lookup that
            // throws is treated like a miss.
            doc = inscribe.getRepository().getMedia(collection.getId(), mediaId, true);
            if (doc == null) {
                doc = inscribe.getRepository().getMedia(collection.getId(), mediaId, false);
            }
        } catch (Exception e) {
            doc = null;
        }
        if (doc == null) {
            if (mediaId == null) {
                throw UploaderBatchVisibility.forbidItem();
            }
            long id;
            try {
                id = Long.parseLong(mediaId.trim());
            } catch (NumberFormatException e) {
                throw UploaderBatchVisibility.forbidItem();
            }
            Media media = null;
            try {
                media = MediaServiceFacade.getInstance().getMediaById(collection.getId(), id);
            } catch (Exception e) {
                media = null;
            }
            // A media record found only through the facade is accepted without any batch
            // comparison.
            if (media != null) {
                return;
            }
            throw UploaderBatchVisibility.forbidItem();
        }
        final com.selmevia.inscribe.domain.Collection resolvedCollection = collection;
        final MediaBatchService service = new MediaBatchService();
        // Each batch id on the document is resolved within the same collection; a lookup that
        // throws yields null for that id rather than aborting the check.
        UploaderBatchVisibility.requireOwnedOrLegacy(true,
                UploaderBatchVisibility.batchIdsOf(doc.getDocument()),
                id -> {
                    try {
                        return service.getMediaBatchByBatchId(id, resolvedCollection);
                    } catch (Exception e) {
                        return null;
                    }
                },
                userId);
    }

    /**
     * Requires a numeric media id. If the repository holds the document, its owner must pass
     * requireNotForeignOwned for the current user. The media is then accepted when checkedBatch
     * contains it; otherwise the decision passes to requireOwnedMedia. Example: "42" that is in
     * checkedBatch returns at once, while " 42 " is trimmed and handled the same way.
     */
    private void requireMediaInBatch(HttpServletRequest request, com.selmevia.inscribe.domain.Collection collection, MediaBatch checkedBatch,
                                     String mediaId) {
        if (mediaId == null) {
            throw UploaderBatchVisibility.forbidItem();
        }
        long id;
        try {
            id = Long.parseLong(mediaId.trim());
        } catch (NumberFormatException e) {
            throw UploaderBatchVisibility.forbidItem();
        }
        MediaVo doc = null;
        try {
            doc = inscribe.getRepository().getMedia(collection.getId(), mediaId, true);
            if (doc == null) {
                doc = inscribe.getRepository().getMedia(collection.getId(), mediaId, false);
            }
        } catch (Exception e) {
            doc = null;
        }
        if (doc != null) {
            User user = controllerHelper.getUser(request);
            UploaderBatchVisibility.requireNotForeignOwned(doc.getOwner(),
                    UploaderBatchVisibility.requireTicketUserId(user == null ? null : Long.valueOf(user.getId())));
        }
        if (UploaderBatchVisibility.batchHasMedia(checkedBatch, id)) {
            return;
        }
        requireOwnedMedia(request, collection, mediaId);
    }

    /**
     * Spring injects the uploaderFileReceive.baseMediaDir property here, and logDir is derived
     * from it in the same call, so the two always describe the same root.
     */
    @Value("${uploaderFileReceive.baseMediaDir}")
    public void setBaseMediaDir(String baseMediaDir) {
        this.baseMediaDir = baseMediaDir;
        logDir = this.baseMediaDir + "/Data/logs/";
    }

    @Autowired
    public void setJaxb2Marshaller(@Qualifier("jaxb2Marshaller") Jaxb2Marshaller jaxb2Marshaller) {
        this.jaxb2Marshaller = jaxb2Marshaller;
    }

    /**
     * Creating the ControllerHelper here ties user resolution to the same editor. Replacing the
     * editor also replaces the helper.
     */
    @Autowired
    public void setInscribe(Editor editor) {

        this.inscribe = editor;
        controllerHelper = new ControllerHelper(inscribe);
    }

    @Autowired
    public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
        this.uploaderSecurityService = uploaderSecurityService;
    }

    @Autowired
    public void setGoogleVisionService(GoogleVisionService googleVisionService) {
        this.googleVisionService = googleVisionService;
    }

    @Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

}
