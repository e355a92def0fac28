/*
 * Collects parser callbacks into Luna media objects grouped per parsed document and saves them all
 * through an ImporterFacade. init resets state once, initAtParse opens a new per-document list,
 * and createNewLunaMedia adds a media to it. Later media properties and field values go either to
 * the current media or to every media of the current document. Field definitions and flags build
 * up in one map keyed by field name, shared across documents. export attaches the merged field
 * list and collection extras, fills missing titles and hands all media to the importer, which
 * setImporter must supply first.
 */
package com.talrabex.las.export.luna;

import com.talrabex.las.export.Exporter;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.logic.ImporterFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//The thing is about Luna is that it
// 1. supports multiple images for one Luna media object.
// 2. supports multiple instances of metadata fields for one Luna media object.

public class LunaExporter implements Exporter {

    protected final Log logger = LogFactory.getLog(getClass());

    //#1 we need multiple LunaMedia objects Instead of one.
    protected MediaCollection mediaCollection = null;
    protected ImporterFacade importer = null;
    /**
     * One list per initAtParse call; export walks all of them.
     */
    protected List<List<Media>> lunaMediaListOfDocuments = null;
    protected Map<String, MediaField> mediaFieldMap = null;

    /**
     * Media of the document being parsed now. The list made by init is never added to
     * lunaMediaListOfDocuments, so initAtParse must run before createNewLunaMedia for media to
     * reach export.
     */
    protected List<Media> lunaMediaList = null;
    /**
     * Most recent media from createNewLunaMedia; url and objectId values go only to it, so it is
     * null until that call.
     */
    protected LunaMedia lunaMedia = null;
    /**
     * Name of the field whose value becomes the display title, set through the displayTitle media
     * property.
     */
    protected String displayTitleFieldName = null;
    /**
     * Last value emitted for that field, used by export as the fallback title.
     */
    protected String displayTitleFieldValue = null;
    protected String themeFieldValue = null;
    protected String introductionTextFieldValue = null;

    /**
     * Next sort position handed to a summary-description field; restarts at 0 in init and
     * initAtParse.
     */
    protected int summaryDescriptionFieldSort = 0;
    /**
     * Number of url values seen for the current media, which selects the url slot.
     */
    protected int urlSize = 0;

    protected boolean exportSuccess = false;
    protected String entityTypeNameForPrimaryEntityId = null;

    public void init() {
        lunaMediaList = new ArrayList<Media>();
        //#1 we need multiple LunaMedia objects Instead of one.
        mediaCollection = new MediaCollection();
        mediaFieldMap = new HashMap<String, MediaField>();
        summaryDescriptionFieldSort = 0;
        lunaMediaListOfDocuments = new ArrayList<List<Media>>();
        urlSize = 0;
    }

    /**
     * Starts a new document: the fresh list is registered right away, so media created afterwards
     * are exported. The summary sort and url counters restart too.
     */
    public void initAtParse() {
        lunaMediaList = new ArrayList<Media>();
        lunaMediaListOfDocuments.add(lunaMediaList);
        summaryDescriptionFieldSort = 0;
        urlSize = 0;
    }

    /**
     * Maps each property onto the shared collection or a held value. theme and introductionText
     * wait until export builds the extended properties, and accessLevel, vcId, uniqueCollectionId
     * and userGroup change nothing.
     */
    public void addCollectionProperty(CollectionProperty property, String value) {
        if(property.equals(Exporter.CollectionProperty.groupName)){
            mediaCollection.setGroupName(value);
        }else if(property.equals(Exporter.CollectionProperty.theme)){
            themeFieldValue = value;
        }else if(property.equals(Exporter.CollectionProperty.introductionText)){
            introductionTextFieldValue = value;
        }else if(property.equals(Exporter.CollectionProperty.accessLevel)){
            //Not implemented in Luna for now
        }else if(property.equals(Exporter.CollectionProperty.collectionId)){
            mediaCollection.setCollectionId(value);
        }else if(property.equals(Exporter.CollectionProperty.institutionId)){
            // The institution id also goes to every media already in the current document; media
            // created later get none from here.
            mediaCollection.setInstitutionId(value);
            for(Media m : lunaMediaList){
                LunaMedia lm = (LunaMedia)m;
                //#1
                lm.setInstitutionId(value);
            }
        }else if(property.equals(Exporter.CollectionProperty.id)){
            mediaCollection.setId(value);
        }else if(property.equals(Exporter.CollectionProperty.serverAddress)){
            mediaCollection.setServerAddress(value);
        }else if(property.equals(Exporter.CollectionProperty.id)){
            mediaCollection.setId(value);
        }
        logger.debug("addCollectionProperty(CollectionProperty, value) : CollectionProperty = " + property + ", value = " + value);
    }

    /**
     * Each media points at the one shared collection, so collection properties set later still
     * reach it. urlSize resets so the new media's first url fills slot 0.
     */
    public void createNewLunaMedia(){
        lunaMedia = new LunaMedia();
        lunaMediaList.add(lunaMedia);
        lunaMedia.setCollection(mediaCollection);
        urlSize = 0;
    }

    public void addMediaProperty(MediaProperty property, String value){
        // The id goes to every media of the current document, not just the latest.
        if(property.equals(Exporter.MediaProperty.id)){
            for(Media m : lunaMediaList){
                LunaMedia lm = (LunaMedia)m;
                //#1
                lm.setId(value);
            }
        }else if(property.equals(Exporter.MediaProperty.url)){
            // Urls fill slots in arrival order: the first goes to size 0 and the fourth to size 3,
            // while a fifth or later only advances the counter.
            if(urlSize == 0){
                //#1
                lunaMedia.setUrlSize0(value);
            }else if(urlSize == 1){
                lunaMedia.setUrlSize1(value);
            }else if(urlSize == 2){
                lunaMedia.setUrlSize2(value);
            }else if(urlSize == 3){
                lunaMedia.setUrlSize3(value);
            }
            urlSize++;
        }else if(property.equals(Exporter.MediaProperty.objectId)){
            // A value that does not parse as an int leaves the object id unchanged.
            try{
                int intValue = Integer.parseInt(value);
                //#1
                lunaMedia.setObjectId(intValue);
            }catch(Exception e){
            }
        }else if(property.equals(Exporter.MediaProperty.displayTitle)){
            // This stores a field name, not a title; emitFieldValue and addFieldDef compare
            // against it.
            displayTitleFieldName = value;
        }
        logger.debug("addCollectionProperty(CollectionProperty, value) : MediaProperty = " + property + ", value = " + value);
    }

    /**
     * Adds one value object, shared by reference, to every media of the current document; a null
     * name is ignored. If no definition exists under the name, the value holds a null field.
     */
    public void emitFieldValue(String fieldName, String value){
        if(fieldName == null){
            return;
        }

        MediaField mediaField = mediaFieldMap.get(fieldName);

        MediaFieldValue mfv = new MediaFieldValue();
        mfv.setField(mediaField);
        mfv.setValue(value);

        for(Media m : lunaMediaList){
            LunaMedia lm = (LunaMedia)m;
            lm.add(mfv);
            // Matching the display-title field also sets each media's own title, so export's
            // fallback does not replace it.
            if(fieldName.equals(displayTitleFieldName)){
                lm.setDisplayTitle(value);
            }
            logger.debug("2 emit(String, value) : name = " + fieldName + ", value = " + value);
        }

        if(fieldName.equals(displayTitleFieldName)){
            displayTitleFieldValue = value;
        }
    }

    /**
     * Creates or updates the definition under the name. The display-title flag is only set if the
     * displayTitle media property arrived before this call.
     */
    public void addFieldDef(int id, String fieldName){
        MediaField f = mediaFieldMap.get(fieldName);
        if(f == null){
            f  = new MediaField();
        }
        f.setFieldId(id);
        f.setFieldName(fieldName);
        mediaFieldMap.put(fieldName, f);

        //if this is the field DisplayTitleField Name make it a display title field
        if(fieldName != null && fieldName.equals(displayTitleFieldName)){
            f.setDisplayTitleField(true);
        }
    }

    /**
     * A type of 3 sets the date flag and any other type clears it, overriding an earlier dateField
     * property.
     */
    public void addFieldDef(String fieldName, int type, String displayName, int displayOrder){
        MediaField f = mediaFieldMap.get(fieldName);
        if(f == null){
            f  = new MediaField();
        }
        f.setFieldType(type);
        f.setDisplayOrder(displayOrder);
        f.setDisplayName(displayName);
        f.setDateField(type == 3);
        mediaFieldMap.put(fieldName, f);
    
        logger.debug("addFieldDef(...) : fieldName = " + fieldName + ", type = " + type + ", displayName = " + displayName + ", displayOrder = " + displayOrder);
    }

    /**
     * Unknown names get a new definition, so flags may come before addFieldDef; displayTitleField
     * is not handled here.
     */
    public void addFieldProperty(String fieldName, FieldProperty property){
        MediaField f = mediaFieldMap.get(fieldName);
        if(f == null){
            f  = new MediaField();
        }

        if(FieldProperty.sortable.equals(property)){
            f.setSortable(true);
        }else if(FieldProperty.previewField.equals(property)){
            f.setPreviewField(true);
        }else if(FieldProperty.summaryDescriptionField.equals(property)){
            f.setSummaryDescriptionField(true);
            // Summary fields are numbered in call order within one document: the first becomes 0,
            // the second 1.
            f.setSummaryDescriptionFieldSort(summaryDescriptionFieldSort++);
        }else if(FieldProperty.dateField.equals(property)){
            f.setDateField(true);
        }else if(FieldProperty.standardField.equals(property)){
            f.setStandardField(true);
        }
        mediaFieldMap.put(fieldName, f);
        logger.debug("addFieldProperty(String, FieldProperty): fieldName = " + fieldName + " FieldProperty = " + property);
    }

    public void addFieldProperty(String fieldName, MediaField.W4Type w4Type){
        MediaField f = mediaFieldMap.get(fieldName);
        if(f == null){
            f  = new MediaField();
        }
        // Stored as the enum constant's name.
        f.setW4Type(w4Type.name());
        mediaFieldMap.put(fieldName, f);
        logger.debug("addFieldProperty(String, W4Type): name = " + fieldName + " " + w4Type);
    }

    /**
     * Requires setImporter first. Builds the extended collection properties from the held theme
     * and introduction text.
     */
    public boolean export(){
        ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
        ecp.setCollectionId(mediaCollection.getCollectionId());
        ecp.setTheme(themeFieldValue);
        ecp.setIntroductionText(introductionTextFieldValue);
        mediaCollection.setExtendedCollectionProperties(ecp);

        List<Media> allTheLunaMediasOfThisCollection = new ArrayList<Media>();

        //#1 union the media field list and give the same list to
        //each LunaMedia's collection.
        List<MediaField> mfList = new ArrayList<MediaField>();
        // One list of every field definition, given to all media, since they all hold the same
        // collection.
        for(MediaField f : mediaFieldMap.values()){
            mfList.add(f);
        }

        for(List<Media> allLMs : lunaMediaListOfDocuments){
            for(Media m : allLMs){
                m.getCollection().setMediaFields(mfList);
                // A media without a title of its own gets the last captured title value.
                if(m.getDisplayTitle() == null){
                    m.setDisplayTitle(displayTitleFieldValue);
                }
                allTheLunaMediasOfThisCollection.add(m);
            }
        }
        // Media from all documents go in one call; the returned success is cached for
        // exportSuccess.
        ActionResponse response = importer.saveMedia(allTheLunaMediasOfThisCollection);
        exportSuccess = response.succeeded();
        logger.debug("export(): success = " + exportSuccess);
        return exportSuccess;
    }

    public boolean exportSuccess(){
        return exportSuccess;
    }

    /**
     * Must be set before export, which calls it.
     */
    public void setImporter(ImporterFacade i){
        importer = i;
    }

    public ImporterFacade getImporter(){
        return importer;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public String getEntityTypeNameForPrimaryEntityId() {
        return entityTypeNameForPrimaryEntityId;
    }

    public void setEntityTypeNameForPrimaryEntityId(String theEntityTypeNameForPrimaryEntityId) {
        this.entityTypeNameForPrimaryEntityId = theEntityTypeNameForPrimaryEntityId;
    }



}
