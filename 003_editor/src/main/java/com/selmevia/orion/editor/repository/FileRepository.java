/*
 * Keeps each collection's editor entities as XML files under a per-collection root directory
 * registered in collectionRepositoryPath, with shared templates in a Templates directory beside
 * the DEFAULT~0~0 root. initialize must run for a collection first: it registers nothing itself
 * but loads or creates the schema, raises the in-memory id counters to the highest ids found on
 * disk, and prepares Sps and media-field data. mapIdToDir turns a collection, entity type and id
 * into a directory, and reads and writes of entities go through it. saveRecord splits Record and
 * Media documents into record, fields (or fields_draft), meta and mediaMapping files, and
 * getRecord reassembles them. Writes may first rotate the old file into numbered backups that
 * getRecord can read back by version.
 */
package com.selmevia.orion.editor.repository;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.Category;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.SpsVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.importer.JDBCReader;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.repository.paths.PairTreePathAlgorithm;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.FileManagerDAO;
import com.selmevia.orion.editor.support.RepositoryDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Serves both as record repository and file manager; its state lives in the in-memory maps below,
 * so a new instance knows nothing until initialize and the template loaders refill them from disk.
 */
public class FileRepository implements RepositoryDAO, FileManagerDAO {

    private static final Logger logger = Logger.getLogger(FileRepository.class);
    /**
     * Number of numbered backups rotateFile keeps; with 5, a file may have copies .1 to .5, and
     * the .5 copy is deleted on the next rotation.
     */
    private static int ROTATE_MAX = 5;

    /**
     * Passed unchanged to PairTreePathAlgorithm.formatToPath when mapIdToDir builds the nested
     * directory for pair-tree entity types such as Record.
     */
    public int pairLength = 3;
	/**
	 * Base names of the files inside one entity directory; getRecord and saveRecord combine them
	 * with DOTXML and addVersion, so fields.2.xml is the second backup of fields.xml, and
	 * DELETED_SUFFIX is what deleteRecord appends to record.xml.
	 */
	public static final String RECORD_FILE = "record",
            META_FILE = "meta",
            RECORD_FIELDS_DRAFT = "fields_draft",
            RECORD_FIELDS = "fields",
            RECORD_MEDIA_MAPPING_FILE = "mediaMapping",
            RELATIONS_FILE = "relations",
            DOTXML = ".xml",
            SCHEMA_SUFFIX = "-collection-template",
            TEMPLATE_SUFFIX = "-template",
            DELETED_SUFFIX = ".deleted";
    /**
     * Schemas per collection, filled by loadSchema, getSchema, initialize and
     * writeCollectionSchema; its key set is what listCollections returns.
     */
    protected HashMap<LunaCollectionId, Schema> schema = new HashMap<LunaCollectionId, Schema>();
    /**
     * Templates by name, filled from the Templates directory by loadTemplate and replaced by
     * writeTemplate.
     */
    protected HashMap<String, Template> templates = new HashMap<String, Template>();
    /**
     * Text of the schema root's name element, recorded whenever a schema is loaded or rewritten.
     */
    protected HashMap<LunaCollectionId, String> collectionName = new HashMap<LunaCollectionId, String>();
    /**
     * Last id handed out per entity type, as a decimal string. It is keyed by type only, so all
     * collections in this instance share one counter per type; initialize raises it to the highest
     * id found on disk and generateId increments it.
     */
    protected HashMap<Template.entityType, String> ids = new HashMap<Template.entityType, String>();
    /**
     * First-column values of a collection's MediaFields.csv; collections without that file, or
     * with no non-blank values, have no entry.
     */
    protected Map<LunaCollectionId, List<String>> mediaFieldList = new HashMap<LunaCollectionId, List<String>>();
    /**
     * Root directory per collection; mapIdToDir returns null for a collection missing here, so
     * initialize(Collection) must register the path before any record call.
     */
    public Map<LunaCollectionId, String> collectionRepositoryPath = new HashMap<LunaCollectionId, String>();

    /**
     * Reads the current, unnumbered files (version -1) with committed fields.
     */
    public Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String identifier,
                               final User user) throws Exception {
        return getRecord(lunaCollectionId, type, entityName, identifier, user, -1, true);
    }

    public Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String identifier,
                               final User user, boolean showCommited) throws Exception {
        return getRecord(lunaCollectionId, type, entityName, identifier, user, -1, showCommited);
    }

    /**
     * Builds the version part of a file name: addVersion(3, ".xml") gives ".3.xml", which matches
     * rotateFile's backup naming, while 0 or -1 gives just ".xml", the current file.
     */
    public String addVersion(int v, String end) {
        String ret = "";
        if (v > 0) {
            ret += "." + v;
        }
        return ret + end;
    }

    /**
     * Returns one meta element per fields file in the entity directory, each copied and tagged
     * with the file name and a version. The version is the text between "fields" and the last dot:
     * "fields.3.xml" yields 3, "fields.xml" yields -1 and is labelled current. A name whose
     * remainder is not a number, such as fields_draft.xml, throws in parseInt and, like any record
     * that fails to load, is silently left out.
     */
    public Collection<Element> listVersions(Template.entityType type,
                                            LunaCollectionId lunaCollectionId, String id, final User user) throws FileNotFoundException {
        Collection<Element> ret = new ArrayList<Element>();
        // mkDirs is false, so listing never creates directories; a missing directory is reported
        // as FileNotFoundException instead.
        File dFile = mapIdToDir(lunaCollectionId, type, id, false);
        if (!dFile.exists()) {
            throw new FileNotFoundException("file " + dFile.getAbsolutePath() + " does not exist");
        }
        for (File f : dFile.listFiles()) {
            if (f.getName().startsWith(FileRepository.RECORD_FIELDS) && f.getName().endsWith(".xml")) {
                String vers = f.getName().substring(RECORD_FIELDS.length());
                vers = vers.substring(0, vers.lastIndexOf("."));
                if (vers.length() > 0 && vers.startsWith(".")) {
                    vers = vers.substring(1);
                }
                if (vers.equals("")) {
                    vers = "-1";
                }
                try {
                    // Only the fields file follows the version; record.xml and meta.xml are read
                    // unversioned, so every entry's meta element comes from the current meta.xml.
                    Document d = getRecord(lunaCollectionId, type, null, id, user, Integer.parseInt(vers), true);
                    // Cloned so the added file and version children do not alter the loaded
                    // document; a record without a meta child throws here and is skipped.
                    Element r = ((Element) d.getRootElement().element(META_FILE).clone());

                    if (vers.trim().length() == 0 || vers.equals("-1")) {
                        vers = "current";
                    }
                    r.addElement("file").setText(f.getName());
                    r.addElement("version").setText(vers);
                    ret.add(r);
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    /**
     * Returns null rather than throwing when the entity has no relations.xml.
     */
    public Document getRelationships(LunaCollectionId lunaCollectionId,
                                     Template.entityType type, String entity, String identifier, final User user) throws Exception {
        File dFile = new File(mapIdToDir(lunaCollectionId, type, identifier, false), RELATIONS_FILE + DOTXML);
        if (dFile.exists()) {
            return DocumentHelper.parseText(FileUtils.readFile(dFile));
        }
        return null;
    }

    /**
     * Always rotates, so up to ROTATE_MAX earlier relation files are kept as relations.1.xml and
     * onward; mapIdToDir is called with directory creation on.
     */
    public void saveRelationships(LunaCollectionId lunaCollectionId,
                                  Template.entityType type, String entity, String identifier, Document d, final User user) throws Exception {
        writeFile(new File(mapIdToDir(lunaCollectionId, type, identifier),
                RELATIONS_FILE + DOTXML), d, true);
    }

    /**
     * Reads any named file from the entity directory as text. inside rejects a partName that
     * climbs out, such as "../meta.xml", with IllegalArgumentException. A missing part yields an
     * empty string, because readFile(String) logs the error and returns what it read.
     */
    public String getPart(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName,
            String identifier, final User user, String partName) throws Exception {
        File dir = mapIdToDir(lunaCollectionId, type, identifier, false);
        return readFile(inside(dir, new File(dir, partName)));
    }

    public Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName,
                               String identifier, final User user, int version) throws Exception {
        return getRecord(lunaCollectionId, type, entityName, identifier, user, version, true);
    }

    /**
     * The identifier "new" never touches disk and returns a blank document for the type. Otherwise
     * Schema reads <collection>-collection-template.xml, Category reads <identifier>.xml, and
     * other types read record.xml; version selects a rotated copy for Schema, Category and the
     * fields file. For Record and Media, showCommited chooses fields.xml or fields_draft.xml, and
     * the roots of the fields, meta and (Record only) mediaMapping documents are appended under
     * record.xml's root, reversing saveRecord's split.
     */
    public Document getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName,
                               String identifier, final User user, int version, boolean showCommited) throws Exception {
        logger.debug("FR: getting file:" + lunaCollectionId + " > " + type.toString()
                + "[" + entityName + "]" + " > " + identifier
                + " (" + version + ")");
        Document doc = null;
        // "new" is compared before any path mapping, so no directory is resolved or created for
        // it.
        if ("new".equals(identifier)) {
            switch (type) {
                case Schema:
                    doc = CollectionTools.createNewSchema(lunaCollectionId);
                    break;
                case Category:
                    doc = (new Category(Category.type.LIST, lunaCollectionId,
                            identifier, user).getDocument());
                    break;
                default:
                    doc = (new Record(getSchema(lunaCollectionId), type, entityName, identifier, user)).getDocument();
                    break;
            }
            return doc;
        }
        File dFile;
        switch (type) {
            case Schema:
                // mapIdToDir ignores the identifier for Schema and returns the collection's Schema
                // directory, so the file name alone picks the schema.
                doc = DocumentHelper.parseText(readFile(new File(mapIdToDir(
                        lunaCollectionId, type, identifier, false),
                        lunaCollectionId + SCHEMA_SUFFIX
                        + addVersion(version, DOTXML))));
                break;
            case Category:
                doc = DocumentHelper.parseText(readFile(new File(mapIdToDir(
                        lunaCollectionId, type, identifier, false),
                        identifier + addVersion(version, DOTXML))));
                break;
            case Record:
            case Media:
                // The fields file decides existence: after a commit deletes fields_draft.xml, a
                // draft read (showCommited false) returns null even though the record exists.
                File fieldsFile = new File(mapIdToDir(lunaCollectionId, type, identifier, false),
                        (showCommited ? RECORD_FIELDS : RECORD_FIELDS_DRAFT)
                        + addVersion(version, DOTXML));
                if (fieldsFile.exists()) {
                    // When the fields file exists but record.xml does not, as after deleteRecord
                    // renamed it, doc stays null and null is returned.
                    dFile = new File(mapIdToDir(lunaCollectionId, type, identifier, false), RECORD_FILE + DOTXML);

                    if (dFile.exists()) {
                        doc = DocumentHelper.parseText(readFile(dFile));

                        if (fieldsFile.exists()) {
                            Document fieldDoc = DocumentHelper.parseText(readFile(fieldsFile));
                            doc.getRootElement().add(fieldDoc.getRootElement());
                        }
                        File metaFile = new File(mapIdToDir(lunaCollectionId, type, identifier, false), META_FILE + DOTXML);
                        if (metaFile.exists()) {
                            Document fieldDoc = DocumentHelper.parseText(readFile(metaFile));
                            doc.getRootElement().add(fieldDoc.getRootElement());
                        }
                        // mediaMapping.xml is merged only for Record, matching saveRecord, which
                        // extracts mediaList only for Record.
                        if (type == Template.entityType.Record) {
                            File mediaMappingFile = new File(mapIdToDir(lunaCollectionId, type, identifier, false), RECORD_MEDIA_MAPPING_FILE + DOTXML);
                            if (mediaMappingFile.exists()) {
                                Document fieldDoc = DocumentHelper.parseText(readFile(mediaMappingFile));
                                doc.getRootElement().add(fieldDoc.getRootElement());
                            }
                        }

                    }
                } else { //without the requested fields file there is no record to return
                    return null;
                }
                break;
            default:
                // Types other than Schema, Category, Record and Media are kept whole in
                // record.xml; version and showCommited do not apply to them.
                dFile = new File(mapIdToDir(lunaCollectionId, type, identifier, false), RECORD_FILE + DOTXML);
                if (dFile.exists()) {
                    doc = DocumentHelper.parseText(readFile(dFile));
                }
        }
        return doc;
    }

    /**
     * Saves as a commit with the default rotation rule.
     */
    public void saveRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, Document record, final User user) throws Exception {
        saveRecord(lunaCollectionId, type, identifier, record, user, true);
    }

    /**
     * Project never rotates, Schema always rotates, and Record, Media and other types rotate only
     * on commit, so draft saves never push older backups out of the ROTATE_MAX window.
     */
    public void saveRecord(final LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, Document record, final User user, boolean commit) throws Exception {
        boolean rotate = true; //rotate schema, rels
        if(type == Template.entityType.Project) rotate = false;
        else if (type!=Template.entityType.Schema && !commit) {
            rotate = false;
        }
        saveRecord(lunaCollectionId, type, identifier, record, user, commit, rotate);
    }


    /**
     * A schema goes whole to its schema file. For Record and Media the meta element, the field
     * list (mediaFieldList for Media, entityList for Record) and, for Record, mediaList are
     * detached into meta.xml, fields.xml or fields_draft.xml, and mediaMapping.xml, and the
     * remainder goes to record.xml. Detaching changes the caller's Document, which afterwards
     * lacks those elements. rotate affects only the schema file and committed fields.xml; the
     * other files are overwritten.
     */
    public void saveRecord(final LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, 
            Document record, final User user, boolean commit, boolean rotate)
			throws Exception {
		logger.debug("FR: saving file:" + lunaCollectionId + " > " + type.toString() + " > " + identifier);

		Element root = record.getRootElement();
		if (type == Template.entityType.Schema) {
			writeFile(new File(mapIdToDir(lunaCollectionId, type, identifier),
                    lunaCollectionId + SCHEMA_SUFFIX + DOTXML), record, rotate);
		} else {
			if (Template.entityType.Record == type || Template.entityType.Media == type) {
				// A missing meta element leaves the existing meta.xml untouched rather than
				// deleting it.
				Element recordMeta = root.element(META_FILE);
				if (recordMeta != null) {
					recordMeta.detach();
					Document metaDoc = DocumentHelper.createDocument();
					metaDoc.add(recordMeta);
					writeFile(new File(mapIdToDir(lunaCollectionId, type,
							identifier), META_FILE + DOTXML), metaDoc, false);
                }
				String fieldElement = null;
				Element mediaMappingElement = null;
                if (Template.entityType.Media == type) {
					fieldElement = "mediaFieldList";
				} else if (Template.entityType.Record == type) {
					fieldElement = "entityList";
					mediaMappingElement = root.element("mediaList");
                }

				// Without the field list element the fields files are left as they were, so a
				// partial document only updates the parts it contains.
				Element recordFields = root.element(fieldElement);
				if (recordFields != null) {
					recordFields.detach();
					Document fieldsDoc = DocumentHelper.createDocument();
					fieldsDoc.add(recordFields);

					// Drafts overwrite fields_draft.xml with no backup; committing first deletes
					// the draft, so a later draft read finds no pending edits, then writes
					// fields.xml, moving the previous commit to fields.1.xml when rotate is set.
					if (!commit) { //if it's a draft
						writeFile(new File(mapIdToDir(lunaCollectionId, type,
								identifier), RECORD_FIELDS_DRAFT + DOTXML),
								fieldsDoc, false);
					} else {
						deleteDraft(lunaCollectionId, type, identifier);

						writeFile(new File(mapIdToDir(lunaCollectionId, type,
								identifier), RECORD_FIELDS + DOTXML), fieldsDoc, rotate);
					}
				}
				if (mediaMappingElement != null) {
					mediaMappingElement.detach();
					Document mediaMappingDoc = DocumentHelper.createDocument();
					mediaMappingDoc.add(mediaMappingElement);
					writeFile(new File(mapIdToDir(lunaCollectionId, type,
							identifier), RECORD_MEDIA_MAPPING_FILE + DOTXML),
							mediaMappingDoc, false);
				}
			}

			// record.xml is rewritten on every save and never rotated; for types other than Record
			// and Media it holds the whole document.
			writeFile(new File(mapIdToDir(lunaCollectionId, type, identifier),
					RECORD_FILE + DOTXML), record, false);
		}
	}

    /**
     * Replaces mediaMapping.xml outright, without a backup.
     */
    public void saveRecordMediaMapping(LunaCollectionId lunaCollectionId,
            String identifier, Document mediaMappingXml) throws Exception {
        writeFile(new File(mapIdToDir(lunaCollectionId,
                Template.entityType.Record,
                identifier), RECORD_MEDIA_MAPPING_FILE + DOTXML), mediaMappingXml, false);
    }

     /**
      * Overwrites record.xml with doc as given, without the split saveRecord performs, so any meta
      * or field-list elements in doc stay inside record.xml next to the copies getRecord appends
      * from meta.xml and fields.xml.
      */
     public void saveStatus(LunaCollectionId lunaCollectionId,
            Template.entityType type,String identifier, Document doc) throws Exception {
        writeFile(new File(mapIdToDir(lunaCollectionId,
                type,
                identifier), RECORD_FILE + DOTXML), doc, false);
    }

    /**
     * The result of delete is ignored; a missing file is not an error.
     */
    public void deleteRecordMediaMapping(LunaCollectionId lunaCollectionId, String identifier) throws Exception {
        new File(mapIdToDir(lunaCollectionId,
				Template.entityType.Record,
				identifier, false), RECORD_MEDIA_MAPPING_FILE + DOTXML).delete();
    }

    /**
     * Returns false when there was no draft to delete.
     */
    public boolean deleteDraft(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier) throws Exception{
        return new File(mapIdToDir(lunaCollectionId,
				type,
				identifier, false), RECORD_FIELDS_DRAFT+ DOTXML).delete();
    }

    /**
     * Soft delete: record.xml is renamed to record.xml.deleted while fields, meta and other files
     * stay, so unDeleteRecord can restore it; until then getRecord returns null for Record, Media
     * and types stored only in record.xml. Returns true whether or not the rename succeeded.
     */
    public boolean deleteRecord(LunaCollectionId lunaCollectionId,
			Template.entityType type, String identifier, User user) {
		File f = null;

		f = new File(mapIdToDir(lunaCollectionId, type, identifier, false),
                RECORD_FILE + DOTXML);

		f.renameTo(new File(f.getAbsolutePath() + DELETED_SUFFIX));

		return true;
	}

     /**
      * Renames record.xml.deleted back and returns only the restored record.xml content, without
      * the fields, meta or mediaMapping parts that getRecord would merge in.
      */
     public Document unDeleteRecord(LunaCollectionId lunaCollectionId,
			Template.entityType type, String identifier, User user) throws Exception {
		File f = null;

		f = new File(mapIdToDir(lunaCollectionId, type, identifier, false),
                RECORD_FILE + DOTXML + DELETED_SUFFIX);

		File restored = new File(f.getParentFile(), RECORD_FILE + DOTXML);
		f.renameTo(restored);
                return DocumentHelper.parseText(readFile(restored));
	}

    /**
     * Returns the cached current schema, loading it on first use.
     */
    public Schema getSchema(LunaCollectionId lunaCollectionId) {
        return getSchema(lunaCollectionId, -1);
    }

    /**
     * Only the current schema is ever loaded and cached: for a version of 1 or more with nothing
     * cached, null is returned, and once cached the same Schema comes back whatever version is
     * asked for. A load failure is logged and also yields null, leaving no cache entry, so the
     * next call tries again.
     */
    public Schema getSchema(LunaCollectionId lunaCollectionId, int version) {
        if (!schema.containsKey(lunaCollectionId) && version < 1) {
            try {
                schema.put(lunaCollectionId,
                        new Schema(lunaCollectionId,
                        getRecord(
                        lunaCollectionId,
                        Template.entityType.Schema,
                        null, null, null, true)));
            } catch (Exception ex) {
                logger.error("getSchema", ex);
            }
        }
        return schema.get(lunaCollectionId);
    }

    public Template getTemplate(String templateName) {
        return this.templates.get(templateName);
    }

    /**
     * Loads a Media entity with its committed or draft fields; null when the fields file is absent
     * or any exception occurs, the exception being logged.
     */
    public MediaVo getMedia(LunaCollectionId lunaCollectionId,
			String mediaId, boolean showCommitted) {
		MediaVo mediaVo = null;
		
		try {

			Document mediaXml = getRecord(lunaCollectionId,
					Template.entityType.Media, null, mediaId, null,
					showCommitted);

			if (mediaXml != null) {
				mediaVo = new MediaVo(mediaId, mediaXml);
			}
		} catch (Exception e) {
			logger.error("Error while loading media " + mediaId, e);
        }
		
		return mediaVo;
		
	}


    /**
     * Increments the per-type counter in ids and returns it: with "41" stored, "42" is stored and
     * returned; with no entry or a blank one, the result is "1". A non-numeric stored value
     * throws. The counter lives only in memory; initialize raises it from directory names after a
     * restart.
     */
    public String generateId(LunaCollectionId lunaCollectionId, Template.entityType type) throws Exception {
        String id = ids.get(type);
        int id_ = 0;
        if (StringUtils.isNotBlank(id)) {
            if (!StringUtils.isNumeric(id)) {
                throw new Exception("cannot generate new id for current id:"+id);
            }
            id_ = Integer.parseInt(id);
        }

        id_++;

        ids.put(type, Integer.toString(id_));
        return Integer.toString(id_);
    }

    /**
     * Variant that lets the pair-tree algorithm create missing directories; for Schema, Category,
     * Media and File nothing is created here, and the write methods create parent directories
     * themselves.
     */
    private File mapIdToDir(LunaCollectionId lunaCollectionId, Template.entityType type, String id) {
        return mapIdToDir(lunaCollectionId, type, id, true);
    }

    /**
     * Schema maps to <root>/Schema whatever the id, Category, Media and File to
     * <root>/<type>/<id>, and other types to the nested path built by PairTreePathAlgorithm.
     * Returns null when the collection is not registered or the pair-tree call fails; inside
     * throws IllegalArgumentException when the id would lead outside the type directory or the
     * root.
     */
    private File mapIdToDir(LunaCollectionId lunaCollectionId, Template.entityType type, String id, boolean mkDirs) {
        File file = null;
        if (this.collectionRepositoryPath != null) {
            logger.info(lunaCollectionId+" - "+type.toString()+" - "+id);
            if(this.collectionRepositoryPath.containsKey(lunaCollectionId)) {
            	
            	file = new File(
                new File(this.collectionRepositoryPath.get(lunaCollectionId)),
                type.toString());

                switch (type) {
                    case Schema:
                        return file;
                    case Category:
                    case Media:
                    case File:
                        // An empty id resolves to the type directory itself, since File with an
                        // empty child keeps the parent path; listCategories passes "" to get the
                        // Category directory.
                        return inside(file, new File(file, id));
                    default:
                    	try {
                    		// A failure here is logged and turned into a null directory, which
                    		// callers receive without an exception.
                    		file = PairTreePathAlgorithm.formatToPath(this.collectionRepositoryPath.get(lunaCollectionId), pairLength, type.toString(), id, mkDirs);
                            logger.info(file.getAbsolutePath());
                        } catch (Exception ex) {
                            logger.error("mapidToDir", ex);
                            file = null;
                        }
                        if (file == null) {
                            return null;
                        }
                        return inside(new File(this.collectionRepositoryPath.get(lunaCollectionId)), file);
                }           
            }
        }
        return file;
    }

    /**
     * Returns target unchanged after checking that its absolute, normalized path lies under base.
     * Path.startsWith compares whole name elements, so /r/Media/7 passes for base /r/Media, while
     * /r/Media2 and /r/Media/../Schema (normalized to /r/Schema) throw IllegalArgumentException.
     */
    private static File inside(File base, File target) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path targetPath = target.toPath().toAbsolutePath().normalize();
        if (!targetPath.startsWith(basePath)) {
            throw new IllegalArgumentException("Path is outside of " + base.getPath() + ": " + target.getPath());
        }
        return target;
    }

    /**
     * Rotation and empty-content handling follow writeFile(String, String, boolean), which
     * receives the pretty-printed text and the absolute path.
     */
    public void writeFile(File file, Document d, boolean rotate) {
        writeFile(file.getAbsolutePath(),
                BaseXMLDoc.prettyPrintXML(d).toString(), rotate);
    }

    public static void writeFile(String name, StringBuffer pageContent, boolean rotate) {
        writeFile(name, pageContent.toString(), rotate);
    }

    /**
     * Shifts backups up by one before the current file is replaced. For fields.xml: fields.5.xml
     * is deleted, fields.4.xml becomes fields.5.xml and so on down to fields.1.xml becoming
     * fields.2.xml, then fields.xml becomes fields.1.xml. Nothing happens when the current file
     * does not exist.
     */
    static void rotateFile(String name) {
        File f_ = new File(name);
        // The extension starts at the last dot of the whole name; without any dot, lastIndexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        String ext = name.substring(name.lastIndexOf(".")),
                base = name.substring(0, name.lastIndexOf("."));

        if (f_.exists()) {
            // Counting down from ROTATE_MAX means each rename targets a slot that was already
            // moved or deleted, so no backup overwrites another; a gap, such as a missing .3, is
            // simply skipped.
            for (int i = ROTATE_MAX; i > 0; i--) {
                File ft = new File(base + "." + i + ext);
                if (ft.exists()) {
                    if (i == ROTATE_MAX) {
                        ft.delete();
                    } else {
                        ft.renameTo(new File(base + "." + (i + 1) + ext));
                    }
                }
            }
            f_.renameTo(new File(base + ".1" + ext));
        }
    }

    /**
     * Moves the given file into place by renaming it, so on success the source no longer exists at
     * its old path. Rotation runs first even when data is empty or missing, in which case nothing
     * is moved and the old current file survives only as its .1 backup.
     */
    static void writeFile(String name, File data, boolean rotate) throws IOException {
        if (rotate) {
            rotateFile(name);
        }
        if (data.length() > 0) {
            File newFile = new File(name);
            newFile.getParentFile().mkdirs();
            data.renameTo(newFile);
        }
    }

    /**
     * Writes text to the named file, creating its parent directories. As with the File variant,
     * rotation runs before the length check, so empty data leaves the old content only in the .1
     * backup. An IOException is logged and not rethrown.
     */
    static void writeFile(String name, String data, boolean rotate) {
        if (rotate) {
            rotateFile(name);
        }
        if (data.length() > 0) {
            try {
                // The parent is cut at the last File.separator, so name must be a path containing
                // one; writeFile(File, Document, boolean) passes an absolute path, which does.
                File f = new File(name.substring(0, name.lastIndexOf(File.separator)));

                f.mkdirs();
                FileUtils.writeToFile(new File(name), data);
            } catch (IOException ex) {
                logger.error("writeFile", ex);
            }
        }
    }

    public String readFile(File fn) throws IOException {
        return readFile(fn, false);
    }

    /**
     * escapeInvalidXml runs the text through BaseXMLDoc.escapeInvalidXMLCharacters; the
     * one-argument overload leaves it off.
     */
    public String readFile(File fn, boolean escapeInvalidXml) throws IOException {
        logger.debug("reading: " + fn.getAbsolutePath());
        String fileContent = readFile(fn.getAbsoluteFile().getAbsolutePath()).toString();
        if (escapeInvalidXml) {
            return BaseXMLDoc.escapeInvalidXMLCharacters(fileContent);
        } else {
            return fileContent;
        }
    }

    /**
     * Reads the file as UTF-8 line by line and appends "\r\n" after every line, so a file ending
     * without a newline gains one and "\n" endings become "\r\n". An IOException, including a
     * missing file, is logged and the text read so far is returned, which is empty for a missing
     * file.
     */
    public StringBuffer readFile(String fn) {
        logger.debug(fn);
        StringBuffer data = new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"));

            String s = "";
            while ((s = in.readLine()) != null) {
                data.append(s + "\r\n");
            }
        } catch (IOException e) {
            logger.error("readFile", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.error("readFile", ex);
                }
            }
        }
        return data;
    }

    /**
     * Null until loadSchema or writeCollectionSchema has run for the collection.
     */
    public String getCollectionName(LunaCollectionId lunaCollectionId) {
        return collectionName.get(lunaCollectionId);
    }

    /**
     * Requires the collection's root to be registered already; initialize(Collection) does that
     * first. Steps run in order: create the root, load the schema and the Record counter (except
     * for DEFAULT_LCID, which gets a schema with no document), then the Independent and Project
     * counters, then Sps and media fields. Each counter only moves up: with ids holding "120" for
     * Record and this repository's highest record "87", the counter stays 120.
     */
    public boolean initialize(LunaCollectionId lunaCollectionId, Schema newCollectionSchema) throws Exception {
        logger.info("initializing:" + lunaCollectionId.toString());
        try {
            if (!lunaCollectionId.isValid()) {
                throw new Exception("Could not initialize Collection because collectionId or instiutionId were empty");
            }

            File repo = new File(this.collectionRepositoryPath.get(lunaCollectionId));

            mkdir(repo);
            String lastCollectionsEntityId = null;
            String thisCollectionsEntityId = null;
            String lastCollectionsLabelId = null;
            String thisCollectionsLabelId = null;

            if (!lunaCollectionId.equals(com.selmevia.inscribe.domain.Collection.DEFAULT_LCID)) {
                loadSchema(lunaCollectionId, newCollectionSchema);

                lastCollectionsEntityId = this.ids.get(Template.entityType.Record);
                thisCollectionsEntityId = getLastId(new File(repo, Template.entityType.Record.toString()));
                if (StringUtils.isNotBlank(lastCollectionsEntityId) && StringUtils.isNotBlank(thisCollectionsEntityId)) {
                    if (Integer.parseInt(thisCollectionsEntityId) > Integer.parseInt(lastCollectionsEntityId)) {
                        this.ids.put(Template.entityType.Record, thisCollectionsEntityId);
                    }
                } else if (StringUtils.isNotBlank(thisCollectionsEntityId)) {
                    this.ids.put(Template.entityType.Record, thisCollectionsEntityId);
                }

            } else {
                this.schema.put(lunaCollectionId, new Schema(lunaCollectionId, null));
            }

            lastCollectionsEntityId = this.ids.get(Template.entityType.Independent);
            thisCollectionsEntityId = getLastId(new File(repo, Template.entityType.Independent.toString()));
            if (StringUtils.isNotBlank(lastCollectionsEntityId) && StringUtils.isNotBlank(thisCollectionsEntityId)) {
                if (Integer.parseInt(thisCollectionsEntityId) > Integer.parseInt(lastCollectionsEntityId)) {
                    this.ids.put(Template.entityType.Independent, thisCollectionsEntityId);
                }
            } else if (StringUtils.isNotBlank(thisCollectionsEntityId)) {
                this.ids.put(Template.entityType.Independent, thisCollectionsEntityId);
            }

            // The Project directory is created before its counter is read, so getLastId always
            // finds a directory there.
            mkdir(new File(repo, Template.entityType.Project.toString()));

            lastCollectionsLabelId = this.ids.get(Template.entityType.Project);
            thisCollectionsLabelId = getLastId(new File(repo, Template.entityType.Project.toString()));
            if (StringUtils.isNotBlank(lastCollectionsLabelId) && StringUtils.isNotBlank(thisCollectionsLabelId)) {
                if (Integer.parseInt(thisCollectionsLabelId) > Integer.parseInt(lastCollectionsLabelId)) {
                    this.ids.put(Template.entityType.Project, thisCollectionsLabelId);
                }
            } else if (StringUtils.isNotBlank(thisCollectionsLabelId)) {
                this.ids.put(Template.entityType.Project, thisCollectionsLabelId);
            }

            for (Template.entityType key : this.ids.keySet()) {
                logger.info(lunaCollectionId + ": " + key.toString() + " - " + this.ids.get(key));
            }

            // loadSps clears and rewrites the Media/Sps folder on every initialize.
            loadSps(lunaCollectionId);
            loadMediaFields(lunaCollectionId);
        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    //walks the highest numbered directories down the pair tree to rebuild the last id
    private String getLastId(File sub) {
        if (sub != null && sub.isDirectory()) {
            String next[] = sub.list(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    File thisFile = new File(dir.getPath() + File.separator + name);
                    return thisFile.isDirectory() && !name.equals("obj") && !name.equalsIgnoreCase("new") && StringUtils.isNumeric(name);
                }
            });
            // Sorted by value through StringComparator, so "10" comes after "9", where a plain
            // string sort would put it before.
            Arrays.sort(next, new StringComparator());
            int incr = 1;
            while (incr <= next.length && (next[next.length - incr].equals("obj") || next[next.length - incr].startsWith("."))) {
                incr++;
            }
            // The filter already drops obj, new, dot-prefixed and non-numeric names, so an empty
            // listing leaves incr at 1, above the length 0, and ends the walk with "".
            if (incr > next.length) {
                return "";
            }

            String ret = next[next.length - incr];


            return ret + getLastId(new File(sub, ret));
        }
        return "";
    }

    public void shutdown() {
    }

    /**
     * Type directory under the collection root, without the inside check or the null handling of
     * mapIdToDir.
     */
    protected File getFilePath(LunaCollectionId lunaCollectionId, Template.entityType type) {
        return new File(
                new File(this.collectionRepositoryPath.get(lunaCollectionId)),
                type.toString());
    }

    /**
     * An existing schema file wins: newCollectionSchema is used only when no file exists, and is
     * then written to disk. Validation runs on whichever schema ends up cached.
     */
    protected void loadSchema(LunaCollectionId lunaCollectionId, Schema newCollectionSchema) throws Exception {
        //build path. if no schema xml file exists, write a new one, otherwise try to load it
        File schemaFile = getFilePath(lunaCollectionId, Template.entityType.Schema);
        mkdir(schemaFile);
        schemaFile = new File(schemaFile,
                lunaCollectionId + SCHEMA_SUFFIX + ".xml");
        if (!schemaFile.exists()) {
            if (newCollectionSchema == null) { //new collection bootstrap
                this.schema.put(lunaCollectionId,
                        new Schema(lunaCollectionId,
                        CollectionTools.createNewSchema(lunaCollectionId)));
            } else {
                this.schema.put(lunaCollectionId, newCollectionSchema);
            }
            writeFile(schemaFile, this.schema.get(lunaCollectionId).getDocument(), true);
        } else {
            this.schema.put(lunaCollectionId, new Schema(lunaCollectionId,
                    DocumentHelper.parseText(readFile(schemaFile))));
        }

        //validate and record the collection name
        Document doc = this.schema.get(lunaCollectionId).getDocument();
        CollectionTools.validateSchema(doc, lunaCollectionId);
        this.collectionName.put(lunaCollectionId, doc.getRootElement().elementText("name"));
    }

    /**
     * Loads the named template with no description or username, which matter only when the file
     * has to be created.
     */
    public void loadTemplate(String templateName) throws Exception {
        loadTemplate(templateName, null, null);
    }

    /**
     * The Templates directory is the DEFAULT~0~0 root cut before that marker:
     * "/data/repo/DEFAULT~0~0" gives "/data/repo/Templates". With no DEFAULT~0~0 path registered,
     * the cut is null and File resolves a relative Templates directory. An existing file is loaded
     * as it is; otherwise a new template is created from the description and username and written.
     */
    public void loadTemplate(String templateName, String templateDescription, String username) throws Exception {
        String imiRepositoryPath = this.collectionRepositoryPath.get(new LunaCollectionId("DEFAULT~0~0"));

        //build path. if no template xml file exists, write a new one, otherwise try to load it
        File templateFile = new File(StringUtils.substring(
                imiRepositoryPath, 0, StringUtils.indexOf(imiRepositoryPath, "DEFAULT~0~0")), Template.entityType.Templates.toString());

        mkdir(templateFile);

        //build file path
        templateFile = inside(templateFile, new File(templateFile,
                templateName + TEMPLATE_SUFFIX + ".xml"));

        if (!templateFile.exists()) { //create template
            templates.put(templateName, new Template(CollectionTools.createNewTemplate(templateName, templateDescription, username)));
            writeFile(templateFile, templates.get(templateName).getDocument(), true);
        } else { //load up template
            templates.put(templateName, new Template(
                    DocumentHelper.parseText(readFile(templateFile))));
        }

        //validate
        Document doc = templates.get(templateName).getDocument();
        CollectionTools.validateTemplate(doc, templateName);

    }

    /**
     * Removes the template from the cache only when its file exists, and returns true only when
     * the file was actually deleted; if deletion fails, the cache entry is already gone.
     */
    public boolean deleteTemplate(String templateName) throws Exception {
        String imiRepositoryPath = this.collectionRepositoryPath.get(new LunaCollectionId("DEFAULT~0~0"));

        //build path
        File templateFile = new File(StringUtils.substring(
                imiRepositoryPath, 0, StringUtils.indexOf(imiRepositoryPath, "DEFAULT~0~0")), Template.entityType.Templates.toString());


        //build file path
        templateFile = inside(templateFile, new File(templateFile,
                templateName + TEMPLATE_SUFFIX + ".xml"));

        if (templateFile.exists()) {
            //remove from list and file system
            this.templates.remove(templateName);
            if (templateFile.delete()) {
                return true;
            }

        }

        return false;
    }

    /**
     * Returns the schema map's live key set, so it includes every collection whose schema is
     * cached, lazily loaded ones too, and changes as the map changes.
     */
    public Collection<LunaCollectionId> listCollections() {
        return schema.keySet();
    }

    /**
     * Copies the names into a case-insensitive sorted set, so "Book" and "book" appear once, as
     * whichever the key set yields first.
     */
    public Set<String> listTemplateNames() {
        Set<String> templateNames = templates.keySet();
        TreeSet<String> sortedTemplateNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for(String tn : templateNames) {
            sortedTemplateNames.add(tn);
        }
        return sortedTemplateNames;
    }

    public boolean initialize(final com.selmevia.inscribe.domain.Collection collection) throws Exception {
        return initialize(collection, null);
    }

    /**
     * Registers the repository path before delegating, because initialize(LunaCollectionId,
     * Schema) reads it from collectionRepositoryPath; a collection without a path returns false
     * and is not registered.
     */
    public boolean initialize(final com.selmevia.inscribe.domain.Collection collection, Schema newCollectionSchema) throws Exception {
        String collectionRepositoryPath = collection.getRepositoryPath();
        if (collectionRepositoryPath != null) {
            this.collectionRepositoryPath.put(collection.getId(), collectionRepositoryPath);

            return initialize(collection.getId(), newCollectionSchema);
        } else {
            return false;
        }
    }

    /**
     * Only the names come from templateBasePath: each entry containing "-template.xml" after at
     * least one character gives one, e.g. "book-template.xml" gives "book", and loadTemplate then
     * reads or creates it in the Templates directory derived from the DEFAULT~0~0 path. Rotated
     * backups such as "book-template.1.xml" do not match and are not loaded.
     */
    public void initializeTemplates(String templateBasePath) throws Exception {
        //get list of templates in template directory
        File dir = new File(templateBasePath);
        String[] children = dir.list();

        // A null listing means the path is missing or not a directory; creating it and listing
        // again turns a missing directory into an empty one, and only a second null throws.
        if (children == null) {
            logger.error("Invalid Template Directory.");
            logger.error("Creating template directory: " + templateBasePath);
            mkdir(dir);

        }
        children = dir.list();
        if (children == null) {
            throw new Exception("Invalid Template Directory.");
        } else {
            for (int i = 0; i < children.length; i++) {
                String filename = children[i];
                if (StringUtils.indexOf(filename, TEMPLATE_SUFFIX+DOTXML) > 0) {
                    String templateName = StringUtils.substring(filename, 0, StringUtils.indexOf(filename, TEMPLATE_SUFFIX+DOTXML));
                    if (StringUtils.isNotBlank(templateName)) {
                        loadTemplate(templateName);
                    }
                }
            }
        }
    }

    /**
     * mkdirs also creates missing parents; an exception it throws is rethrown with the directory
     * path.
     */
    protected void mkdir(File dir) throws Exception {
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                throw new Exception("could not create repository directory:" + dir.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Appends one line per event to log.txt in the entity directory: date, the user's string form
     * and the event, tab-separated. Runs of CR, LF and tab in the event collapse to two spaces, so
     * "a\r\nb" is written as "a  b" and each event stays on one line. The directory is not created
     * here; write errors are only logged.
     */
    public void logEvent(LunaCollectionId lunaCollectionId,
			Template.entityType type, String identifier, String event, User user) {
		File f = mapIdToDir(lunaCollectionId, type, identifier, false);		
		try {
			event = event.replaceAll("(\r|\n|\t)+", "  ");
			try (FileWriter fw = new FileWriter(new File(f, "log.txt"), true)) {
				fw.write(CollectionTools.formatDate() + "\t" + user + "\t"
						+ event + "\n");
			}
		} catch (IOException ioe) {
			logger.error("IOException: " + ioe.getMessage());
		}
	}

    public List<String> getEvents(LunaCollectionId lunaCollectionId, Template.entityType type, String identifier, String event, String user) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Lists the Category directory, reached through the empty id, and keeps entries that do not
     * start with a dot and have no <name>/<name>.xml.deleted marker.
     */
    public Collection<String> listCategories(LunaCollectionId lunaCollectionId) {
        ArrayList<String> ret = new ArrayList<String>();
        File dir = mapIdToDir(lunaCollectionId, Template.entityType.Category, "", false);
        for (String f : dir.list()) {
            if (!f.startsWith(".") && !new File(new File(dir, f), f+".xml.deleted").exists()) {
                ret.add(f);
            }
        }
        return ret;
    }

    //FILE MANAGER
    public void initializeManager(LunaCollectionId lunaCollectionId) {
    }

    public void initializeManager() {
    }

    /**
     * Reads the file at the path getFullPath builds from the collection and name.
     */
    public String getFile(LunaCollectionId lunaCollectionId, String name, String version) throws IOException {
        return FileUtils.readFile(new File(getFullPath(lunaCollectionId, name, version)));
    }

    /**
     * Moves f into <root>/File/<name>/<name>, rotating any existing copy to a numbered backup
     * first; f itself is renamed into place, not copied.
     */
    public void saveFile(LunaCollectionId lunaCollectionId, File f) {
        try {
            File dir = mapIdToDir(lunaCollectionId, Template.entityType.File, f.getName());
            writeFile(inside(dir, new File(dir,
                    f.getName())).getAbsolutePath(), f, true);
        } catch (IOException ex) {
            logger.error("saveFile", ex);
        }

    }

    /**
     * Same placement for any entity type, so pair-tree types put the file in their nested
     * directory, which mapIdToDir creates.
     */
    public void saveFile(LunaCollectionId lunaCollectionId, Template.entityType entityType, File f) {
        try {
            File dir = mapIdToDir(lunaCollectionId, entityType, f.getName());
            writeFile(inside(dir, new File(dir,
                    f.getName())).getAbsolutePath(), f, true);
        } catch (IOException ex) {
            logger.error("saveFile", ex);
        }
    }

    /**
     * Writes <dir>/<docName>.xml without rotation, the directory being chosen with docName as the
     * entity id.
     */
    public void saveDocument(LunaCollectionId lunaCollectionId, Template.entityType entityType, Document document,
            String docName) {
        File dir = mapIdToDir(lunaCollectionId,  entityType, docName);
        writeFile(inside(dir, new File(dir,
                docName + ".xml")), document, false);
    }

    public Collection<LunaCollectionId> listFiles(LunaCollectionId lunaCollectionId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * For File entities the directory and the file share the name, e.g. "a.pdf" maps to
     * <root>/File/a.pdf/a.pdf.
     */
    public String getFullPath(LunaCollectionId lunaCollectionId, String name, String version) {
        File dir = mapIdToDir(lunaCollectionId
				, Template.entityType.File
                ,name, false);
        return inside(dir, new File(dir, name)).getAbsolutePath();
    }
    
    /**
     * Rebuilds Media/Sps from the collection's Sps entries held by CollectionService: every file
     * in the folder is deleted first, then sps.xml is written from all entries. When the
     * collection has no Sps map, the folder is left empty.
     */
    private void loadSps(LunaCollectionId lunaCollectionId) throws Exception {

        Map<String, Sps> collectionsSps = CollectionService.getCollectionById(lunaCollectionId).getSpsMap();

        File spsFolder = new File(getFilePath(lunaCollectionId,
               Template.entityType.Media), "Sps");

        // Deleting the folder's files first means the exists check below normally finds no
        // sps.xml, so it is regenerated on each initialize.
        if (spsFolder.exists()) {
            File[] filesToBeRemoved = spsFolder.listFiles();
            for (File file : filesToBeRemoved) {
                file.delete();
            }
        }
        mkdir(spsFolder);
        File spsFile = new File(spsFolder, "sps.xml");

        Map<String, String> spsMap = null;

        if (collectionsSps != null) {
            spsMap = new HashMap<String, String>();
            SpsVo spsXml = new SpsVo();
   
            for(String spsKey : collectionsSps.keySet()) {
                spsXml.addSps(collectionsSps.get(spsKey));
                spsMap.put(spsKey, collectionsSps.get(spsKey).getUrl());
            }
            if (!spsFile.exists()) {
                writeFile(spsFile, spsXml.getDocument(), false);
            }
        }

    }
    
    /**
     * Reads MediaFields.csv from the Media directory through JDBCReader with a comma separator and
     * keeps the non-blank values of the first column. Only a non-empty list is stored; otherwise
     * an earlier entry for the collection stays in place.
     */
    private void loadMediaFields(LunaCollectionId lunaCollectionId) throws Exception {
	File mediaFieldsFile = new File(getFilePath(lunaCollectionId,
				Template.entityType.Media), "MediaFields.csv");

        List<String> fieldList = null;
        
        if(mediaFieldsFile.exists()) {
            JDBCReader reader = new JDBCReader();
            reader.configureCSV(mediaFieldsFile.getPath(), ",");    
            ResultSet results = reader.getFileResults();
            if(results != null) {
                fieldList = new ArrayList<String>();
                while (results.next()) {
                    if(StringUtils.isNotBlank(results.getString(1))) {
                        fieldList.add(results.getString(1));
                    }
                }
            }     
        }   
        
        if(fieldList != null && !fieldList.isEmpty()) {
            mediaFieldList.put(lunaCollectionId, fieldList);
        }    
    }
    
    /**
     * Null for collections with no stored media field list.
     */
    @Override
    public List<String> getMediaFields(LunaCollectionId lunaCollectionId) {
        return mediaFieldList.get(lunaCollectionId);
    }

    /**
     * Orders numeric directory names by value; Integer.valueOf throws NumberFormatException for
     * names beyond int range, such as "99999999999", which aborts getLastId.
     */
    class StringComparator implements Comparator<String> {

        public int compare(String str1, String str2) {
            return Integer.valueOf(str1).compareTo(Integer.valueOf(str2));
        }
    }
    
    /**
     * Media ids are the numeric directory names directly under Media, matching mapIdToDir's flat
     * layout; other types are rebuilt from the nested pair-tree directories. Returns null when the
     * type directory is missing, and also when a pair-tree type directory has no numeric
     * subdirectories, since getNestedIds returns null there.
     */
    @Override
	public List<String> getIds(LunaCollectionId lunaCollId, Template.entityType type) {
    	List<String> ids = null;
    	
    	File entityDir = new File(this.collectionRepositoryPath.get(lunaCollId), type.toString());
    	
    	if(entityDir != null && entityDir.exists() && entityDir.isDirectory()) {
    		ids = new ArrayList<String>();
    		if(Template.entityType.Media != type){
    			ids = this.getNestedIds(entityDir);
    		}else{
		    	
				File[] dirList = entityDir.listFiles();
		        if(dirList != null) {
			    	for (File eachidDir : dirList) {
		        		if(StringUtils.isNumeric(eachidDir.getName())) {
		        			ids.add(eachidDir.getName());
		        		}
		        	}
		        }
    		}
    	}
    	
    	return ids;
    }
        
    
    /**
     * Concatenates numeric directory names from each top-level directory down to its leaves:
     * 001/234 and 001/567 give "001234" and "001567". A directory without numeric subdirectories
     * is a leaf; order follows listFiles and is unspecified.
     */
    private List<String> getNestedIds(File dir) {
    	List<String> ret = null;
    	if(dir.isDirectory()) {
    		File[] subDirs = dir.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    File thisFile = new File(dir.getPath() + File.separator + name);
                    return thisFile.isDirectory() && StringUtils.isNumeric(name);
                }
            });
    		if(subDirs == null || subDirs.length == 0) {
    			return null;
    		}
    		ret = new ArrayList<String>();
    		for(File eachidDir: subDirs) {
    			List<String> nestedSubDirs = getNestedIds(eachidDir);
    			if(nestedSubDirs == null) {
    				ret.add(eachidDir.getName());
    			} else {
    				for(String childDir : nestedSubDirs) {
    					ret.add(eachidDir.getName()+childDir);
    				}
    			}
    		}
    	}
    	
    	return ret;
    }

    public void saveUser(User user) {
    }

	/**
	 * Caches the template under templateName and writes it with rotation, so the previous file is
	 * kept as <name>-template.1.xml. Unlike loadTemplate, no validation runs here.
	 */
	@Override
	public void writeTemplate(String templateName, Document templateDoc) throws Exception 
	{
		String imiRepositoryPath = this.collectionRepositoryPath.get(new LunaCollectionId("DEFAULT~0~0"));

        File templateFile = new File(StringUtils.substring(
                imiRepositoryPath, 0, StringUtils.indexOf(imiRepositoryPath, "DEFAULT~0~0")), Template.entityType.Templates.toString());

        mkdir(templateFile);

        //build file path
        templateFile = inside(templateFile, new File(templateFile,
                templateName + TEMPLATE_SUFFIX + ".xml"));
        
        Template t = new Template(templateDoc, templateName);
        templates.put(templateName, t);
        
        writeFile(templateFile, templateDoc, true);
	}

	/**
	 * Replaces the cached schema and rewrites the file with rotation only when the schema file
	 * already exists and a new schema is given; otherwise the cached schema is just revalidated.
	 * In both cases a schema must already be cached for the collection, since validation reads it
	 * from the map.
	 */
	@Override
	public void writeCollectionSchema(LunaCollectionId lunaCollectionId, Schema updatedCollectionSchema) throws Exception 
	{
		File schemaFile = getFilePath(lunaCollectionId, Template.entityType.Schema);
        mkdir(schemaFile);
        schemaFile = new File(schemaFile,
                lunaCollectionId + SCHEMA_SUFFIX + ".xml");
        if (schemaFile.exists() && updatedCollectionSchema != null) //if schema has been already created, update it
        {
            this.schema.put(lunaCollectionId, updatedCollectionSchema);
            writeFile(schemaFile, this.schema.get(lunaCollectionId).getDocument(), true);
        }
        
        //validate and record the collection name
        Document doc = this.schema.get(lunaCollectionId).getDocument();
        CollectionTools.validateSchema(doc, lunaCollectionId);
        this.collectionName.put(lunaCollectionId, doc.getRootElement().elementText("name"));
		
	}
	
    /**
     * Returns a copy, so callers can change it without altering the registered paths.
     */
    @Override
	public Map<LunaCollectionId, String> getAllCollectionRepositoryPath() {
		Map<LunaCollectionId, String> paths = new HashMap<LunaCollectionId, String>();
		for(Map.Entry<LunaCollectionId, String> entry : this.collectionRepositoryPath.entrySet()) {
			paths.put(entry.getKey(), entry.getValue());
		}
		return paths;
	}
}
