/*
 * Declares the calls a caller makes to build a media collection and save it: setup through init
 * and initAtParse, creating media, adding collection, media and field properties and values, and
 * finally export and exportSuccess. The three enums name the properties those calls accept.
 */
package com.talrabex.las.export;

import com.selmevia.insight.core.domain.MediaField;

public interface Exporter {

    /**
     * Flags that addFieldProperty can set on a field definition.
     */
    public enum FieldProperty {
                                sortable,
                                previewField,
                                summaryDescriptionField,
                                dateField,
                                displayTitleField,
                                standardField
    };

    public enum CollectionProperty {
                                groupName,
                                collectionId,
                                institutionId,
                                vcId,
                                serverAddress,
                                uniqueCollectionId,
                                id,
                                theme,
                                introductionText,
                                accessLevel,
                                userGroup
    };

    public enum MediaProperty {
                                objectId,
                                institutionId,
                                url,
                                displayTitle,
                                id
    };


    /**
     * Prepares state for a whole export; initAtParse then starts each parsed document.
     */
    public void init();

    public void initAtParse();

    public void createNewLunaMedia();

    public void addCollectionProperty(CollectionProperty property, String value);

    public void addMediaProperty(MediaProperty property, String value);

    public void emitFieldValue(String fieldName, String value);

    public void addFieldDef(int type, String fieldName);

    public void addFieldDef(String type, int size, String fieldName, int position);

    public void addFieldProperty(String fieldName, FieldProperty fieldProperty);

    public void addFieldProperty(String fieldName, MediaField.W4Type w4Type);

    /**
     * Saves what was collected and reports whether it succeeded; exportSuccess returns that same
     * result afterwards.
     */
    public boolean export();

    public boolean exportSuccess();

    public String getEntityTypeNameForPrimaryEntityId();

    public void setEntityTypeNameForPrimaryEntityId(String theEntityTypeNameForPrimaryEntityId);
}
