/*
 * Exports a whole collection into a zip file of XML documents: one template document describing
 * the collection and one document per media record. execute holds the per-collection lock from
 * AbstractTask, checks the required settings, and opens the zip through insightWriter. archiveData
 * then logs into the user store, selects the collection, fetches every record and writes them.
 * createAdditionalPropertyMap gathers collection-level metadata once and passes it into each
 * record's XML. The writer is closed on every path out of execute.
 */
package com.talrabex.las.task;

import com.talrabex.insight.client.security.iface.InsightSecurityException;
import com.talrabex.insight.core.catalog.iface.BaseTemplate;
import com.talrabex.insight.core.util.XMLWriter;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.collectionmanagement.CollectionBuildingIOException;
import com.talrabex.insight.server.inscribe.EntitySearchResult;
import com.talrabex.las.LASException;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.insight.entity.EntityAccess;
import com.talrabex.las.insight.entity.LASEntityManager;
import com.talrabex.las.task.field.Field;
import com.talrabex.las.util.ExceptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a Task for archiving Inscribe data to XML.
 */

public class Archiver extends AbstractTask {

    public static final long serialVersionUID = 805;

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Archives the selected collection into an XML zip file.
     * @throws LASException
     */
    @Override
    public void execute() throws LASException {

        // Archivers for the same institution, collection and VC id in this JVM synchronize on one
        // shared object, so they run one after another.
        synchronized (getTaskLock()) {
            try {
                // Validation runs before any file is created, so incomplete settings leave no zip
                // behind; the file is handed to the writer before init.
                validateInformation();
                File outputFile = createXMLZipFile();
                insightWriter.setResource(outputFile);
                insightWriter.init();
                logger.info("archiving...");
                archiveData();
            }
            catch (LASException le) {
                logger.error("Error: " + le.getMessage());
                le.printStackTrace();
                throw le;
            }
            catch (CollectionBuildingIOException ce) {
                logger.error("Error: " + ce.getMessage());
                ce.printStackTrace();
                ExceptionUtil.throwLASException("error.archive-building-template", ce.getMessage());
            }
            catch (IOException ie) {
                logger.error("Error: " + ie.getMessage());
                ie.printStackTrace();
                ExceptionUtil.throwLASException("error.archive-io-error", ie.getMessage());
            }
            finally {
                try {
                    // Closing runs even after a failure, and errors from close are ignored so they
                    // cannot replace the exception already under way.
                    insightWriter.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Validates the input.
     * This has to have:
     * 1. User Store server address
     * 2. Insight user name
     * 3. Insight user password
     * 4. Institution ID
     * 5. Collection ID
     * 6. VC ID
     * @throws LASException
     */
    protected void validateInformation() throws LASException {
        LASException e = null;
        
        // The checks run in this order, and the first missing value is the one reported.
        if (userServerAddress == null) {
        	ExceptionUtil.throwLASException("error.user-server-address-required");
        }
        
        if (userName == null) {
            ExceptionUtil.throwLASException("error.user-name-required");
        }

        if (password == null) {
            ExceptionUtil.throwLASException("error.password-required");
        }
        
        if (institutionId == null) {
            ExceptionUtil.throwLASException("error.institution-id-required");
        }
        
        // Both the default of -1 and 0 fail this check.
        if (collectionId <= 0) {
            ExceptionUtil.throwLASException("error.collection-required");
        }
        
        if (vcId == null) {
            ExceptionUtil.throwLASException("error.vc-id-required");
        }
        
        if (e != null) {
        	throw e;
        }
    }

    protected void archiveData() throws CollectionBuildingIOException, LASException, IOException {
    	long startTime = System.currentTimeMillis();
    	logger.debug("User Manager Address: " + userServerAddress);
        logger.debug("User name: " + userName);
        logger.debug("collection ID: " + collectionId);
        logger.debug("institution ID: " + institutionId);
        logger.debug("VC ID: " + vcId);
        
    	CollectionAccess cAccess = new CollectionAccess();
        try {
            // The login uses the task's own stored credentials, not a session from the
            // authentication service.
            cAccess.loginUserManager(userServerAddress, userName, password);
        }
        catch (InsightSecurityException e) {
        	logger.info("archiveData(): could not login: user manager address: " + userServerAddress + ", user name: " + userName);
        	ExceptionUtil.throwLASException("error.user-server-login", e.getMessage());
        }
        
        String collectionIdStr = Long.toString(collectionId);
        cAccess.addSelectedCollection(institutionId, collectionIdStr, vcId);
        EntityAccess eAccess = null;
        try {
        	logger.debug("archiveData(): trying to create an Entity Access.");
            eAccess = cAccess.createEntityAccess();
            logger.debug("archiveData(): created an Entity Access.");
        }
        catch (LASException le) {
        	throw le;
        }
        catch (Exception e) {
        	ExceptionUtil.throwLASException("error.access-entity", e.getMessage());
        }
        
        logger.debug("archiveData(): trying to get all entity keys.");
        // Every media record is loaded into one Vector before any record is written.
        Vector<EntitySearchResult> results = eAccess.getAllMediaRecords();
        logger.debug("archiveData(): obtained all the entity keys: size: "  + results.size());
		// The template is written before the entity documents, so it comes first in the archive.
		addTemplateXMLToArchive(cAccess, institutionId, collectionIdStr, vcId);
        
        // Built once and reused for every record in the loop.
        Map map = createAdditionalPropertyMap(cAccess);
        for (EntitySearchResult k:results) {
        	String xmlStr = eAccess.createXMLStringForEntitySearchResult(k, map);
        	logger.debug("archiveData(): created an XML string for an entity.");
            // For institution "inst1", collection 42, VC "vc7" and entity 1001 the entry is named
            // "inst1-42-vc7-1001.xml".
            String entityXMLFileName = k.getInstitutionID() + "-" + k.getCollectionID() + "-" + k.getVCID() + "-" + k.getEntityID() + ".xml";
            insightWriter.write(xmlStr, entityXMLFileName);
        }

        // Flushed after the last entry; closing is left to the finally block in execute.
        insightWriter.flush();

        
        long endTime = System.currentTimeMillis();
        // Integer division truncates, so 2,500 ms is logged as 2 sec.
        logger.debug("archiveData(): " + (endTime - startTime)/1000 + " sec.");
    }

    protected void addTemplateXMLToArchive(CollectionAccess cAccess,
                                           String institutionId,
                                           String collectionId,
                                           String vcId) throws CollectionBuildingIOException,
    															LASException,
    															IOException {
        BaseTemplate template = cAccess.buildBaseTemplate(institutionId, collectionId, vcId);

        // The buffer starts at 4096 bytes and grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096); // initialize to 4K
        PrintWriter pw = new PrintWriter(os);
        XMLWriter writer = template.toXML(pw);
        // Flushing moves the characters held in the PrintWriter into os before toString reads it;
        // toString decodes with the platform default charset.
        writer.flush();
        String xmlStr = os.toString();
        // For the same ids this gives "template-inst1-42-vc7.xml".
        String templateXMLFileName = "template-" + institutionId + "-" + collectionId + "-" + vcId + ".xml";
        insightWriter.write(xmlStr, templateXMLFileName);
    }

    @Override
    public String toString() {
        return "Archiver";
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> createAdditionalPropertyMap(CollectionAccess cAccess) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Task settings go in under fixed keys, and each metadata field array is flattened by
        // Field.toStringArray before it is stored.
        map.put("accessLevel", accessLevel);

        TrinityCollectionInfo tci = cAccess.getMedeCollection();
        String shortDescription = cAccess.getShortDescription();

        String collectionServerAddress = tci.getServerAddress();
        logger.debug("archiveData():  collectionServerAddress = " + collectionServerAddress);
        Integer uniqueCollectionId = tci.getUniqueCollectionID();
        logger.debug("archiveData():  = uniqueCollectionId " + uniqueCollectionId.toString());
        map.put("serverAddress", collectionServerAddress);
        map.put("uniqueCollectionId", uniqueCollectionId.toString());


        map.put("summary", Field.toStringArray(summaryFields));
        map.put("theme", theme);
        map.put("title", Field.toStringArray(titleFields));
        map.put("userGroup", userGroup);
        map.put("what", Field.toStringArray(whatFields));
        map.put("when", Field.toStringArray(whenFields));
        map.put("where", Field.toStringArray(whereFields));
        map.put("who", Field.toStringArray(whoFields));

        map.put("introductionText", shortDescription);

        try {

            // "collectionInfo" is added only when the field list is non-null and fetching it
            // throws nothing; otherwise the key is absent from the map.
            List list = createCollectionFieldInfo(cAccess);
            if (list != null) {
                map.put("collectionInfo", list);
            }

        }
        catch (Exception e) {

        }

        ByteArrayOutputStream os = null;
        PrintWriter pw = null;
        try {
            BaseTemplate template = cAccess.buildBaseTemplate(institutionId, Long.toString(collectionId), vcId);

            os = new ByteArrayOutputStream(4096); // initialize to 4K
            pw = new PrintWriter(os);
            XMLWriter writer = template.toXML(pw);
            writer.flush();
            os.toString();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (pw != null) {
                pw.close();
            }
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException ie) {
                }
            }
        }
        return map;
    }

    /**
     * Creates a new entity manager on the given access and returns its entity field list;
     * exceptions reach the caller, which in createAdditionalPropertyMap ignores them.
     */
    public List createCollectionFieldInfo(CollectionAccess ca) throws Exception {

        LASEntityManager entityManager = ca.createEntityManager();
        List list = entityManager.getEntityFieldList();
        return list;
    }

}
