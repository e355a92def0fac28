/*
 * Declares the store of the editor's XML documents per collection: records and their versions,
 * relationships, status, record-to-media mappings, drafts and deletions, as well as collection
 * schemas, templates, id generation and event logging. Records are addressed by collection id,
 * Template.entityType and identifier, read as dom4j Documents on behalf of a User. Overloads of
 * getRecord and saveRecord add a version number, a committed-content flag, and commit and rotate
 * flags. Collections and templates are set up through the initialize, initializeTemplates and
 * loadTemplate calls.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/** Where the editor keeps its XML documents (records, media, schemas, templates); FileRepository. */
public interface RepositoryDAO {
    /**
     * The shortest of four getRecord forms; the others add showCommited, a version number or both,
     * so a change to one form should be checked against the other three.
     */
    Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String identifier, User user) throws Exception;
    Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String identifier, User user, boolean showCommited) throws Exception;
    Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String identifier, User user, int version) throws Exception;
    Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String identifier, User user, int version, boolean showCommited) throws Exception;
    /**
     * Unlike getRecord, this takes the entity type before the collection id, and it declares only
     * FileNotFoundException rather than Exception.
     */
    Collection<Element> listVersions(Template.entityType type, LunaCollectionId lunaCollectionId, String id, User user) throws FileNotFoundException;
    Document getRelationships(LunaCollectionId lunaCollectionId, Template.entityType type, String entity, String identifier, User user) throws Exception;
    void saveRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, Document record, User user) throws Exception;
    void saveRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, Document record, User user, boolean commit) throws Exception;
    /**
     * The fullest saveRecord; the shorter forms omit rotate, then commit.
     */
    void saveRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, Document record, User user, boolean commit, boolean rotate) throws Exception;
    void saveRecordMediaMapping(LunaCollectionId lunaCollectionId, String identifier, Document mediaMappingXml) throws Exception;
    void saveStatus(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, Document doc) throws Exception;
    void deleteRecordMediaMapping(LunaCollectionId lunaCollectionId, String identifier) throws Exception;
    /**
     * deleteDraft and deleteRecord both answer with a boolean, but only deleteRecord takes the
     * User and only deleteDraft declares a checked exception.
     */
    boolean deleteDraft(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier) throws Exception;
    boolean deleteRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, User user);
    /**
     * Returns a Document, unlike the two boolean-returning deletes above.
     */
    Document unDeleteRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, User user) throws Exception;
    Schema getSchema(LunaCollectionId lunaCollectionId);
    /**
     * The int argument picks a schema version; the one-argument form leaves the version to the
     * implementation.
     */
    Schema getSchema(LunaCollectionId lunaCollectionId, int version);
    Template getTemplate(String templateName);
    MediaVo getMedia(LunaCollectionId lunaCollectionId, String mediaId, boolean showCommitted);
    String generateId(LunaCollectionId lunaCollectionId, Template.entityType type) throws Exception;
    String getCollectionName(LunaCollectionId lunaCollectionId);
    /**
     * Three initialize overloads: by collection id with a schema, by domain Collection, or by
     * domain Collection with a schema. Each returns a boolean. The domain class is written fully
     * qualified because java.util.Collection is the imported Collection in this file.
     */
    boolean initialize(LunaCollectionId lunaCollectionId, Schema newCollectionSchema) throws Exception;
    boolean initialize(com.selmevia.inscribe.domain.Collection collection) throws Exception;
    boolean initialize(com.selmevia.inscribe.domain.Collection collection, Schema newCollectionSchema) throws Exception;
    void initializeTemplates(String templateBasePath) throws Exception;
    void shutdown();
    void loadTemplate(String templateName) throws Exception;
    void loadTemplate(String templateName, String templateDescription, String username) throws Exception;
    boolean deleteTemplate(String templateName) throws Exception;
    /**
     * Collection here is java.util.Collection, the imported one, not the domain class.
     */
    Collection<LunaCollectionId> listCollections();
    Set<String> listTemplateNames();
    void logEvent(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, String event, User user);
    Collection<String> listCategories(LunaCollectionId lunaCollectionId);
    List<String> getMediaFields(LunaCollectionId lunaCollectionId);
    /**
     * Takes the collection id first and the type second, as most methods here do, but unlike
     * listVersions.
     */
    List<String> getIds(LunaCollectionId lunaCollId, Template.entityType type);
    void writeTemplate(String templateName, Document templateDoc) throws Exception;
    void writeCollectionSchema(LunaCollectionId lunaCollectionId, Schema updatedCollectionSchema) throws Exception;
    /**
     * Maps each collection id to its repository path as a string.
     */
    Map<LunaCollectionId, String> getAllCollectionRepositoryPath();
}
