/*
 * Serves the editor's reads and writes of records, media, schemas, labels, batches and imports by
 * combining a repository of XML documents, a search index and several database services. Record
 * writes go to the repository as a cloned document, then to the index, then to the event log.
 * Reads come from the repository and are filled out with independent entities and relationships.
 * Searches pass through findRecords, which looks up the collection's template before asking the
 * searcher. The repository and searcher must be injected and initialize called before use.
 * collectionCache, the static mediaCache and collectionMediaFields are state shared by every
 * caller.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.Category;
import com.selmevia.orion.editor.domain.Entity;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.Template.entityType;
import com.selmevia.orion.editor.importer.JDBCLoader;
import com.selmevia.orion.editor.importer.JDBCReader;
import com.selmevia.orion.editor.jobs.AsyncJob;
import com.selmevia.orion.editor.jobs.GenericTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.FileManagerDAO;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.orion.editor.support.RepositoryDAO;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.lucene.SolrSearchResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.context.ApplicationContext;

/**
 * The editor's service (bean "inscribe"): records, media, schemas and templates of the collections
 * in the XML repository, kept in step with the search index.
 */
public class Editor
{
	public static final String BASE = "/editor/e";
	public static final String ROOT = "/editor";

	/**
	 * Logs under the runtime class, so a subclass of the editor logs under its own name rather
	 * than this one.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	protected RepositoryDAO repository;
	private FileManagerDAO fileManager;

	/**
	 * Page length for the findRecords and findMedia overloads that take no start and length; they
	 * read from result 0 with this many rows.
	 */
	protected int defaultResultsSize = 25;
	/**
	 * Null until initialize fills it. getCollectionById answers null while it is null, but
	 * addToCollectionCache adds to it without a check, so initialize must run first.
	 */
	protected List<Collection> collectionCache = null;

	 protected HashMap<String, Document> recordCache = new HashMap<String, Document>();
	 /**
	  * Static, so one map is shared by every Editor instance, keyed by media id alone. Each use
	  * synchronizes on the map itself; saveMedia and deleteMedia drop the entry they touch, and
	  * the older getMediaList fills it.
	  */
	 protected static HashMap<String, InscribeMedia> mediaCache = new HashMap<String, InscribeMedia>();
	/**
	 * Collection id to the index names ("field_..." keys) of the media fields used in that
	 * collection. initialize seeds it from a sample of the index, a committed saveMedia extends
	 * it, and getCollectionMediaFields turns it into display names.
	 */
	protected Hashtable<LunaCollectionId, List<String>> collectionMediaFields = new Hashtable<LunaCollectionId, List<String>>();

	// create the scheduler
	org.quartz.SchedulerFactory schedFact = new org.quartz.impl.StdSchedulerFactory();
	/**
	 * Stays null until the job-list form of registerEvent first creates and starts it under a lock
	 * on this editor; shutdown stops it under the same lock.
	 */
	org.quartz.Scheduler sched = null;

	// application context
	static private ApplicationContext applicationContext;

	/**
	 * Every index read, write, delete and commit in this class goes through this searcher.
	 */
	protected SearchDAO searcher;
	protected MediaGeneratorDAO mediaGenerator;
	protected MediaManagerDAO mediaManager;

	/** User names that are super administrators, comma separated. */
	protected List<String> superAdmins = new ArrayList<String>();
	/** The AI service's address; empty when the service is not configured. */
	protected String aiServiceAddress;

	/**
	 * Only read back through canProcessMedia; it defaults to true until a setter turns it off.
	 */
	protected boolean processMedia = true;
	protected String watchDir = null;

	protected List<String> additionalParts;

	public void setAdditionalParts(List<String> parts) {
		this.additionalParts = parts;
	}

	public String getWatchDir() {
		return watchDir;
	}

	public void setWatchDir(String watchDir) {
		this.watchDir = watchDir;
	}

	public boolean canProcessMedia() {
		return this.processMedia;
	}

	public void setProcessMedia(boolean process) {
		this.processMedia = process;
	}
	
	public java.util.Collection<String> listCategories(LunaCollectionId cid){
		return getRepository().listCategories(cid);
	}

	public MediaGeneratorDAO getMediaGenerator() {
		return mediaGenerator;
	}

	public void setMediaGenerator(MediaGeneratorDAO mediaGenerator) {
		this.mediaGenerator = mediaGenerator;
	}

	public MediaManagerDAO getMediaManager() {
		return mediaManager;
	}

	public void setMediaManager(MediaManagerDAO mediaManager) {
		this.mediaManager = mediaManager;
	}

	/**
	 * A null value gives an empty list. Otherwise the text is split on commas, each name trimmed,
	 * and blank pieces dropped, so "root, ,ops " yields the two names "root" and "ops".
	 */
	public void setSuperAdmins(String names) {
		superAdmins = new ArrayList<String>();
		for (String name : StringUtils.split(StringUtils.defaultString(names), ",")) {
			if (StringUtils.isNotBlank(name)) superAdmins.add(name.trim());
		}
	}

	public void setAiServiceAddress(String aiServiceAddress) {
		this.aiServiceAddress = aiServiceAddress;
	}

	/**
	 * False for a null user or a user without a name; the match against the list is exact and
	 * case-sensitive.
	 */
	public boolean isInSuperAdminList(User user) {
		return user != null && user.getUsername() != null && superAdmins.contains(user.getUsername());
	}

	/**
	 * Null or whitespace-only counts as not configured.
	 */
	public boolean isAiServiceConfigured() {
		return StringUtils.isNotBlank(aiServiceAddress);
	}

	/**
	 * Case-insensitive. txt and tab pass this check, yet loadDataFile only handles csv, xls and
	 * xml, so they reach its last branch and are refused there.
	 */
	public boolean isValidDataFileExtension(String ext) {
		if (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("tab")
				|| ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("csv")
				|| ext.equalsIgnoreCase("xls"))
				return true;
		else
			return false;
	}

	/**
	 * Resolves the file inside the collection's files, then takes one of two routes. csv and xls
	 * are read as JDBC rows that JDBCLoader turns into records one at a time. An XML file is
	 * parsed whole, and each matching element is saved as a record of its own.
	 */
	public void loadDataFile(Schema schema, entityType type, String entityName,
			String fileName, User user, LogObject logObj) throws Exception {
		//entityName is ignored 

		logObj.log("loading datafile:" + fileName + "(" + schema.getLunaCollectionId() + ")");
		String file = this.getFileManager().getFullPath(schema.getLunaCollectionId(), fileName, null);

		String ext = FileUtils.getFileExtension(fileName);
		if (!isValidDataFileExtension(ext))
			throw new Exception("Datafile is not a valid extension:" + ext);

		// csv is read with a comma as the separator; xls goes through the reader's XLS setup.
		if (ext.equalsIgnoreCase("csv") || ext.equalsIgnoreCase("xls")) {

			// use a JDBC loader
			JDBCReader reader = new JDBCReader();
			try {
				if (ext.equalsIgnoreCase("csv"))
					reader.configureCSV(file, ",");
				else
					reader.configureXLS(file);

				logObj.log(StringUtils.join(schema.getTemplate().getFieldList(),", "));
				ResultSet results = reader.getFileResults();
				JDBCLoader loader = new JDBCLoader(this, schema, results, file, logObj);
				loader.validateStructure();

				// The column names are gathered only for the debug log; loading does not use them.
				ArrayList<String> cols = new ArrayList<String>();
				for (int i = 1; i <= results.getMetaData().getColumnCount(); i++) {
					cols.add(results.getMetaData().getColumnName(i));
				}
				log.debug(cols.toString());
				
				// Each constructRecord call builds and saves the record for the loader's current
				// row until the loader reports no more rows.
				while (loader.hasMore())
					loader.constructRecord(user);
					
				// An exception is logged and rethrown, so the caller sees the failure. The finally
				// block closes the reader on both paths.
				results.close();

			} catch (Exception e) {
				log.error("Error while processing  the import data file", e);
				throw e;
			} finally {
				reader.close();
			}
		}
		else if (ext.equalsIgnoreCase("xml")){
			// The whole file is read into memory and parsed as one dom4j document before any
			// record is saved.
			Document d = DocumentHelper.parseText(FileUtils.readFile(new File(file)));

			//matches record elements
			for (Element el: (List<Element>)(List) d.selectNodes("//descendant-or-self::*[self::"+ entityType.Record.toString() 
																				+ " or self::" + entityType.Record.toString().toLowerCase()
																				+ " or self::" + entityType.Record.toString().toUpperCase()
																				+ " or self::"+schema.getTemplate().getPrimaryEntityName()+"]")){
				// The XPath matches elements named Record, record or RECORD, or named after the
				// template's primary entity. Each one is detached because dom4j will not make an
				// element that still has a parent the root of a new document.
				el.detach();
				String id = el.attributeValue("id");
				// A missing or empty id attribute gets a fresh Record id from the repository. An
				// element that has one is saved under that id, replacing or creating that record.
				if (StringUtils.isEmpty(id))
					id = generateId(schema.getLunaCollectionId(), entityType.Record);
				log.info("record id:"+id);
				Document n = DocumentHelper.createDocument(el);
				saveRecord(schema, entityType.Record, id, n, user, "loading record");
			}
		} else 
			throw new Exception("unsupported file extension:"+ext);
	}

	/**
	 * Passes -1 as the version, as the other overloads here that take no version do, and reads the
	 * committed record.
	 */
	public Record getRecord(LunaCollectionId iid, String id, User user) throws Exception {
		return getRecord(iid, entityType.Record, null, id, user, -1);
	}

	public Record getRecord(LunaCollectionId iid, String id, User user, int version) throws Exception {
		return getRecord(iid, entityType.Record, null, id, user, version);
	}

	/** The record as committed, or its draft. */
	public Record getRecord(LunaCollectionId lcid, String id, User user, boolean draft) throws Exception {
		return getRecord(lcid, entityType.Record, null, id, user, -1, draft);
	}

	public int getDefaultResultsSize() {
		return this.defaultResultsSize;
	}

	public void setDefaultResultsSize(int defaultResultsSize) {
		this.defaultResultsSize = defaultResultsSize;
	}

	public java.util.Collection<Element> listVersions(entityType type, LunaCollectionId iid,
			String id, User user) throws FileNotFoundException {
		return getRepository().listVersions(type, iid, id, user);
	}

	/**
	 * Reads the category document straight from the repository; unlike getRecord, it does not
	 * expand independents or add relationships.
	 */
	public Category getCategory(LunaCollectionId iid, String identifier, User user, int version) throws Exception {

		log.info("EDITOR: getting Category > " + iid + " --> " + identifier + "("+version+")");
		Document doc = getRepository().getRecord(iid, entityType.Category, null, identifier, user, version);
		return new Category(iid, identifier, doc);
	}

	/**
	 * Reads the committed record; use the seven-argument form to read the draft.
	 */
	public Record getRecord(LunaCollectionId iid, entityType type, String entityName,
			String identifier, User user, int version) throws Exception {
		return getRecord(iid, type, entityName, identifier, user, version, false);
	}

	/**
	 * Reads a record (committed, or its draft when draft is true, as the callers ask), with the independent
	 * entities it refers to put in place and its relationships added. Null when the repository holds no such record.
	 */
	public Record getRecord(LunaCollectionId iid, entityType type, String entityName,
			String identifier, User user, int version, boolean draft) throws Exception {

		log.info("EDITOR: getting record > " + iid + " " + type.toString() +"["+entityName+"]"+ " --> " + identifier + "("+version+")");
		// The identifier is accepted with or without its type prefix; everything below, and the
		// returned Record, uses the stripped form.
		identifier = CollectionTools.stripType(type, identifier);

		// The repository's last flag is the inverse of draft: true asks for the committed
		// document, false for the draft.
		Document doc = getRepository().getRecord(iid, type, entityName, identifier, user, version, !draft);
		// A missing record returns before the schema is read, so callers must check for null.
		if (doc == null) return null;
		Schema schema = getSchema(iid);
		Template template = schema.getTemplate();

		// Each entity element with a non-empty id is a reference left by saveRecord, which
		// replaces independent entities with bare id references.
		for (Node node : doc.selectNodes("//descendant-or-self::entity[@id!='']")){
			Element indy = (Element) node;
			// Only entities that the template marks Independent are expanded. When the record read
			// is itself an independent, a reference to its own id is kept as is, so the record is
			// not expanded into itself.
			if (template != null && template.getEntityType(indy.attributeValue("name")) == entityType.Independent
					&& (type != entityType.Independent || !indy.attributeValue("id").equals(identifier))){
				Document indyDoc;
				try {
					// If the referenced independent is missing, the reference stays in the
					// document unexpanded instead of failing the whole read.
					indyDoc = getRepository().getRecord(iid, entityType.Independent, null, indy.attributeValue("id"), user);
				} catch (FileNotFoundException fnf) {
					continue;
				}
				if (indyDoc == null) continue;
				// The stored independent's first entity under entityList gets the id attribute
				// back. Because of that id, saveRecord saves later edits under the same
				// independent instead of matching it by digest or giving it a new id.
				Element p = indyDoc.getRootElement().element("entityList").element("entity");
				p.addAttribute("id", indy.attributeValue("id"));
				p.detach();
				// The expanded entity is appended to the parent and the reference removed, so it
				// ends up after its former siblings rather than in its old position.
				indy.getParent().add(p);
				indy.detach();
			}
		}

		if (log.isDebugEnabled()) log.debug(BaseXMLDoc.prettyPrintXML(doc));

		// A record still called "new" has never been saved, so there are no relationships to look
		// up.
		if (!identifier.equals("new")){
			Document rel = null;
			try {
				rel = getRepository().getRelationships(iid, type, entityName, identifier, user);
			} catch (FileNotFoundException fnf) {
				// no relationships stored
			}
			// Only the relations element is taken from the relationships document, and it is moved
			// under the record's root so Record can read it with the rest.
			if (rel!=null && rel.getRootElement().element(Record.RELATIONS) != null){
				Element relate = rel.getRootElement().element(Record.RELATIONS);
				relate.detach();
				doc.getRootElement().add(relate);
			}
		}

		return new Record(schema, identifier, doc, type);
	}

	public void mergeRecords(Schema s, entityType type, String entityName, String identifier, java.util.Collection<String> mergeIds, 
																		       User user, LogObject logObj) throws Exception{

		// The loop builds two disjunctions over the merged ids other than the target. For
		// identifier 5 and mergeIds 5, 7, 9, the XPath becomes "@id='7' or @id='9'". The query
		// becomes "(<related>:7' OR <related>:9' )", where each term is the escaped, type-prefixed
		// id.
		String query = "";
		String xpath ="";
		// Records that refer to the merged entity are searched by its parent. An entity whose
		// parent is an independent is held in records of that type. Otherwise the search is over
		// Records with an empty entity name.
		String parent = s.getTemplate().getParentEntityName(entityName);
		entityType pType = entityType.Record;
		if (parent!=null) pType = s.getTemplate().getEntityType(parent);
		if (pType==entityType.Record) parent ="";
		
		identifier = CollectionTools.stripType(type, identifier);
		for (String oldId:mergeIds){
			// Ids equal to the target, compared without type prefix and ignoring case, are skipped
			// here and again at cleanup, so a merge never deletes its own target.
			if (CollectionTools.stripType(type,oldId).equalsIgnoreCase(identifier)) continue; //null op case
			query += SearchDAO.INTERNAL._RELATED_ENTITY.toString() +":"+
						  escapeQueryValue(CollectionTools.constructId(type,oldId)) + " OR ";
			xpath += "@id="+xpathLiteral(CollectionTools.stripType(type,oldId))+" or ";
		}
		// The fixed-length cuts drop the trailing " OR " and " or ", so mergeIds must name at
		// least one id other than the target; with none, both strings are too short to cut.
		query = "("+query.substring(0,query.length()-3)+")";
		xpath = xpath.substring(0,xpath.length()-4);
	
		logObj.log ("merge Records: " + query);
		
		
		// Referring ids are gathered 100 at a time before any record is changed. The saves below
		// reindex those records, so they no longer match the query, and this way the result set
		// does not shift while it is being paged.
		int start = 0;
		int num = 100;
		java.util.Collection<String> ids = new ArrayList<String>();
		java.util.Collection<String> f = new ArrayList<String>();
		f.add(SearchDAO.INTERNAL._ID.toString());

		logObj.log("searching...\r\n");	
		SearchResponseDAO sr = findRecords(s.getLunaCollectionId(), pType, parent, query, f, null, null, start, num);
		
		LunaCollectionId iid = s.getLunaCollectionId();
		logObj.log(sr.totalNumFound() +" records found...\r\ncompiling results\r\n");
		// Requests further pages until start passes the total the index reported. The last request
		// returns an empty page that is not read.
		while (start < sr.totalNumFound()) {
			for (int i=0; i < sr.size(); i++) {
				Map<String, java.util.Collection<Object>> m =  sr.getResults(i);
				String id = (String)m.get(SearchDAO.INTERNAL._ID.toString()).iterator().next();
				ids.add(CollectionTools.stripType(type, id));
			}
			
			start += num;
			sr = findRecords(s.getLunaCollectionId(), pType, parent,  query , f, null, null, start, num);
		}
		
		logObj.log("replacing entity relations ...\r\n");	
		for (String id:ids) {
			// getRecord expands the independents, so the merged entities appear inline with their
			// id attributes. The @id XPath then finds them.
			Record r = getRecord(iid,  pType,  entityName, id,  user, -1);
			
			String note = "";
			Document d = r.getDocument();
			log.info("xPath:"+xpath);
			log.info("MERGE:"+id);
			for (Element e:(List<Element>)(List) d.selectNodes("//descendant-or-self::entity[" + xpath + "]")){
				note += "replacing entity id:" + e.attributeValue("id")+ " for " +CollectionTools.constructId(type, identifier) + "\n";
				logObj.log (s.getLunaCollectionId() + ": " + CollectionTools.constructId(pType,id)+"\r\n");
				
				// Each match is replaced by a bare reference appended to the same parent.
				// saveRecord keeps such a childless entity as a reference, and its cleanup keeps
				// it too because it has an id.
				Element p = e.getParent();
				 e.detach();
				Element eR = p.addElement("entity");
				 eR.addAttribute("id", identifier);
				 eR.addAttribute("name", entityName);
			}
			
			// Saved even when nothing matched; saveRecord writes only if the document differs from
			// the stored one.
			saveRecord(s, pType,id,d,user, note);
		}
		
		
		//cleanup
		for (String oldId:mergeIds){
			// The merged records are deleted only after every referring record points at the
			// target, so no saved record is left pointing at a deleted id.
			if (CollectionTools.stripType(type,oldId).equalsIgnoreCase(identifier)) continue; //null op case
			logObj.log("deleting:"+ CollectionTools.constructId(type, oldId));
			deleteRecord(iid, type, CollectionTools.stripType(type, oldId), user);
		}

		logObj.log("merge records complete...\r\n");	
		log.info("merge:COMPLETE");
		
	}
	
	/**
	 * Rotates the stored versions, as the seven-argument form does when rotate is true.
	 */
	public Record saveRecord(Schema s, entityType type, String identifier,
			Document record, User user, String action) throws Exception {

		return saveRecord(s, type, identifier, record, user, action, true);
	}

	/**
	 * Validates and saves a record: its independent entities are saved (or matched by digest) as
	 * records of their own and referred to by id; the record is written and indexed only when it
	 * differs from the stored one.
	 */
	public Record saveRecord(Schema s, entityType type, String identifier,
			Document record, User user, String action, boolean rotate) throws Exception {
		LunaCollectionId iid = s.getLunaCollectionId();
		log.info("EDITOR: saving record - " + iid + " "+type.toString()+" > " + identifier);

		// A "new" record gets a generated id, written into the root's itemID element. Such a
		// document must have that element.
		if (identifier.equals("new")) {
			identifier = generateId(iid,type);
			record.getRootElement().element("itemID").setText(identifier);
		}

		identifier = CollectionTools.stripType(type, identifier);

		Record r = new Record(s, identifier, record, type);
		// Validation runs before anything is written, so a failure here leaves the repository and
		// index untouched.
		r.validate(this);

		//keep up with independents that are added into the mix.
		ArrayList<String> related = new ArrayList<String>();

		// related collects the type-prefixed ids of the independents this record refers to; the
		// index gets it together with the record.
		Template template = s.getTemplate();
		String start = template.getPrimaryEntityName();

		//validate only top level schema
		if (type.equals(entityType.Record))
			CollectionTools.validateRecord(s.getDocument(), record);

		//process independents - depth backward!
		List<Node> indies = template.getDocument().selectNodes("//descendant-or-self::entity[@eType='"+entityType.Independent.toString()+"']");

		// The template's independent definitions are walked last to first. When an outer
		// independent is extracted and saved, the independents nested inside it have already
		// become references.
		for (int i=indies.size()-1; i >= 0; i--){
			Element indy = (Element) indies.get(i);
			String eName = indy.attributeValue("name");
			for (Node node : record.selectNodes("//descendant-or-self::entity[@name='"+eName+"']")){
				Element entity = (Element) node;
				// Skipped: entities without children, which are already references; the primary
				// entity; and an entity with no parent, which is the document's root.
				if (entity.elements().size() == 0 || eName.equals(start) || entity.getParent() == null){
					continue;
				}
				String id;
				boolean found = false;
				// An entity without id is looked up by a digest of its content. If an indexed
				// independent has the same digest, its id is reused and nothing new is saved, so
				// identical entries share one record; otherwise a new id is drawn.
				if (entity.attributeValue("id") == null){
					String dig = CollectionTools.encrypt(entity);
					Map<String, java.util.Collection<Object>> resp = findRecord(iid, entityType.Independent, eName,
							SearchDAO.INTERNAL._DIGEST.toString()+":"+dig+" ", null, null, null);
					if (resp!=null && resp.get(SearchDAO.INTERNAL._ID.toString()) != null) {
						id = CollectionTools.stripType(entityType.Independent, String.valueOf(resp.get(SearchDAO.INTERNAL._ID.toString()).iterator().next()));
						found = true;
					} else {
						id = generateId(iid, entityType.Independent);
					}
				} else {
					// An entity that already carries an id, as getRecord expands it, is saved
					// again under that id below, so edits to it reach the independent's own
					// record.
					id = entity.attributeValue("id");
				}

				// The reference is added before the entity is detached, and the detached entity
				// becomes the content of the independent's record. The record being saved then
				// holds only the reference, and saving it does not reach the independent again.
				entity.getParent().addElement("entity").addAttribute("id", id).addAttribute("name", eName);
				entity.detach(); //remove it, so we can save w/o causing recursion.
				// Reused and new independents alike are listed, so the record is indexed as
				// related to each of them.
				related.add(CollectionTools.constructId(entityType.Independent, id));
				if (!found) {
					// The independent is committed, indexed and its versions rotated right away,
					// before the record that refers to it is compared or written.
					Record newRec = new Record(s, entityType.Independent, entity, id, user); //independent entity w/o key entity
					newRec.setMetaInfo(user, action);
					saveRecordInternal(s, entityType.Independent, id, newRec, related, user, "saving entity", true, true);
				}
			}
		}

		//clean out 0-length entities
		for (Node entity : record.selectNodes("//descendant-or-self::entity[not(@id) and not(node())]")){
			// Drops entity elements with neither an id nor any content: placeholders left empty by
			// the form.
			entity.detach();
		}
		r.setMetaInfo(user, action);

		Document newdoc = null;
		try{
			// Reads the committed copy; a missing file leaves newdoc null, which counts as a new
			// record.
			newdoc = this.getRepository().getRecord(iid, type, null, identifier, user);
		} catch (FileNotFoundException fnf){
			//leave newdoc null, file does not yet exist.
		}
		//if record has changed, save and update index. otherwise skip out
		if (newdoc== null || CollectionTools.recordsDifferent(newdoc, r.getDocument())){
			// The log message is the action plus which case applied, e.g. action "loading record"
			// on a new record gives "loading record - saving record".
			String msg = (newdoc==null)?"saving record":"updating record";
			if (action!=null) msg = action + " - " + msg;
			saveRecordInternal(s, type, identifier, r, related, user, msg, true, rotate);
		}
		// The returned Record wraps the same document that was saved, not a copy, and uses the
		// stripped identifier.
		return new Record(s, identifier, r.getDocument(), type);
	}
	
	
	/**
	 * Delegates with rotate set to true.
	 */
	private Document saveRecordInternal(Schema s, entityType type, String identifier, Document d, List<String> related, User user, String msg) throws Exception {
		return saveRecordInternal(s, type, identifier, d, related, user, msg, true);
	}
		
	
	/**
	 * The repository gets a clone and the index a Record built on the original. The method returns
	 * the original document.
	 */
	private Document saveRecordInternal(Schema s, entityType type, String identifier, Document d, List<String> related, User user, String msg, boolean rotate) throws Exception {
		this.getRepository().saveRecord(s.getLunaCollectionId(), type, identifier, (Document) d.clone(), user, true, rotate);
		Document n = d;
		// Indexed with commit set to true, so the change is searchable once this returns.
		searcher.saveRecord(s.getLunaCollectionId(), s.getTemplate(), type, identifier, new Record(s, identifier, d, type), related, null, null, user, true);
		this.getRepository().logEvent(s.getLunaCollectionId(), type,identifier,msg,user);	
		return n;
	}

	/** Writes the record (the repository takes a copy apart), indexes it and logs the event. */
	private void saveRecordInternal(Schema s, entityType type, String identifier, Record r, List<String> related,
			User user, String msg, boolean commit, boolean rotate) throws Exception {
		// With commit false the repository keeps the document as a draft and the index is left as
		// it was. The event is logged either way.
		LunaCollectionId lcid = s.getLunaCollectionId();
		this.getRepository().saveRecord(lcid, type, identifier, (Document) r.getDocument().clone(), user, commit, rotate);
		if (commit)
			searcher.saveRecord(lcid, s.getTemplate(), type, identifier, r, related, null, null, user, true);
		this.getRepository().logEvent(lcid, type, identifier, msg, user);
	}

	public void saveRecord(Schema s, Record r, User user, String action) throws Exception {
		saveRecord(s, r.getType(), r.getId(), r.getDocument(), user, action);
	}

	public void saveRecord(Schema s, Record r, User user, String action, boolean rotate) throws Exception {
		saveRecord(s, r.getType(), r.getId(), r.getDocument(), user, action, rotate);
	}

	/** Commits the draft of a record: the draft becomes the record and is indexed. */
	public void commitRecord(LunaCollectionId lcid, entityType type, String identifier, User user) throws Exception {
		if (identifier == null) return; // e.g. the record of a media that has none
		identifier = CollectionTools.stripType(type, identifier);
		// Reads the draft (last flag false). Without one there is nothing to commit, and the call
		// does nothing.
		Document draft = getRepository().getRecord(lcid, type, null, identifier, user, -1, false);
		if (draft == null) return;
		// Media go through saveMedia so the media cache, index and media field list are updated as
		// well. Other types are committed as stored, with no validation or independent extraction
		// and an empty related list.
		if (type == entityType.Media) {
			saveMedia(lcid, new MediaVo(identifier, draft), user, "committing media", true);
		} else {
			Schema s = getSchema(lcid);
			saveRecordInternal(s, type, identifier, new Record(s, identifier, draft, type), new ArrayList<String>(),
					user, "committing record", true, true);
		}
	}

	/** Drops the draft of a record, so the committed record stands again. */
	public void revertRecord(LunaCollectionId lcid, entityType type, String identifier, User user) throws Exception {
		if (identifier == null) return;
		identifier = CollectionTools.stripType(type, identifier);
		// The event is logged only when the repository reports that a draft was actually removed.
		if (getRepository().deleteDraft(lcid, type, identifier))
			getRepository().logEvent(lcid, type, identifier, "reverting draft", user);
	}

	public boolean deleteRecord(LunaCollectionId iid, String identifier, User user) throws Exception {
		return deleteRecord(iid, entityType.Record, identifier,user);
	}

	public boolean deleteRecord(LunaCollectionId iid, entityType type, String identifier, User user) throws Exception {
		identifier = CollectionTools.stripType(type, identifier);
		// For a Record the document is read before it is deleted, so its media mapping is still at
		// hand for the loop below.
		Record record = type == entityType.Record ? getRecord(iid, identifier, user) : null;

		boolean ret = this.getRepository().deleteRecord(iid,type, identifier, user);
		// The index entry is removed and committed whatever the repository reported.
		searcher.deleteRecord(type, identifier,true);
		for (String mediaId : record == null || record.getMappedMedias() == null ? new ArrayList<String>() : record.getMappedMedias()) {
			MediaVo media = getMediaXml(iid, mediaId, true); // indexed as unlinked, unless another record links it
			if (media != null && findMedia(iid, SearchDAO.INTERNAL._MEDIAID + ":" + mediaId, null, null, null, null, 0, 1).getMediaList().isEmpty())
				searcher.saveMedia(iid, mediaId, media, user, true);
		}
		// Only an actual deletion is logged.
		if (ret)
			this.getRepository().logEvent(iid, type,identifier,"deleting record",user);

		return ret;
	}

	public boolean unDeleteRecord(LunaCollectionId iid, String identifier, User user) throws Exception {
		// Returns true whether or not the repository found anything to restore.
		unDeleteRecord(iid, entityType.Record, identifier, user);
		return true;
	}


	public void unDeleteRecord(LunaCollectionId iid, entityType type, String identifier, User user) throws Exception {
		Document rec = this.getRepository().unDeleteRecord(iid,type, identifier, user);
		// The event is logged only when the repository returns the restored document.
		if (rec!=null) 
			this.getRepository().logEvent(iid, type,identifier,"un-deleting record",user);	
	}

	/**
	 * Draws a new Record id for the collection from the repository.
	 */
	public String generateId(LunaCollectionId iid) throws Exception {
		return this.getRepository().generateId(iid, entityType.Record);	
	}

	
	public String generateId(LunaCollectionId iid, entityType type) throws Exception {
		return this.getRepository().generateId(iid, type);
	}

	public String getCollectionName(LunaCollectionId iid) {
		return this.getRepository().getCollectionName(iid);
	}

	/**
	 * Loads the collections, sets up their repositories, the templates, the file manager and the
	 * search index, then reads the media fields each collection uses.
	 */
	public void initialize() throws Exception {
		Hashtable<String, Collection> collectionMap = CollectionService.getAllCollections();
		// Each call starts a new cache list, so collections that have disappeared drop out and
		// those that fail to initialize are left out.
		collectionCache = new ArrayList<Collection>();
		if (collectionMap != null) {
			for (Collection collection : collectionMap.values()) {
				// a collection that can't be read (e.g. removed meanwhile) is left out, not the editor
				try {
					getRepository().initialize(collection);
					collectionCache.add(collection);
				} catch (Exception e) {
					log.error("collection " + collection.getId() + " left out", e);
				}
			}
		}
		// the templates sit beside the default collection's folder (FileRepository.loadTemplate)
		Collection defaultCollection = getCollectionById(Collection.DEFAULT_LCID);
		// The templates folder is the default collection's repository path cut just before the
		// default id, with entityType.Templates appended. Without a cached default collection or
		// its path, templates are not initialized.
		if (defaultCollection != null && defaultCollection.getRepositoryPath() != null)
			getRepository().initializeTemplates(StringUtils.substringBefore(defaultCollection.getRepositoryPath(),
					Collection.DEFAULT_LCID.toString()) + entityType.Templates);

		// The file manager is optional; without one, initialization skips it.
		if (getFileManager() != null)
			getFileManager().initializeManager();

		// The searcher is initialized before the loop below, because getAllMediaFields queries the
		// index.
		searcher.initialize();

		// initialize the media fields along with collections
		for (Collection collection : collectionCache) {
			// Only collections that are cached, and so initialized, are scanned. Collections whose
			// sample has no "field_" keys get no entry.
			List<String> mediaFieldList = getAllMediaFields(collection.getId());
			if (mediaFieldList != null && !mediaFieldList.isEmpty()) {
				collectionMediaFields.put(collection.getId(), mediaFieldList);
			}
		}
	}

	/**
	 * Null until a job list has been registered.
	 */
	public org.quartz.Scheduler getScheduler(){
		return sched;
	}

	//provide access to application context.
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static void setApplicationContext(ApplicationContext applicationContext) {
		Editor.applicationContext = applicationContext;
	}

	public void shutdown() {
		// Order: index, repository, the single-thread job executor, then Quartz.
		// ExecutorService.shutdown lets queued jobs finish but refuses new ones, so registerEvent
		// fails with RejectedExecutionException after this.
		searcher.shutdown();
		getRepository().shutdown();
		jobs.shutdown();
		// Locks on this, like the lazy creation in registerEvent, so a scheduler created at the
		// same time is either seen here or not yet created.
		synchronized (this) {
			if (sched != null) {
				try { sched.shutdown(); } catch (org.quartz.SchedulerException e) { log.error("scheduler shutdown", e); }
			}
		}
	}

	/**
	 * Passes the version through; the one-argument form passes -1.
	 */
	public Schema getSchema(LunaCollectionId iid, int version) throws Exception {
		return getRepository().getSchema(iid, version);
	}
	
	
	public Schema getSchema(LunaCollectionId iid) throws Exception {
		return getRepository().getSchema(iid, -1);
	}

	/** The schema of the collection named by its id text, or null for an unknown or empty id. */
	public Schema getSchema(String iid) throws Exception {
		if (StringUtils.isBlank(iid)) return null;
		return getRepository().getSchema(new LunaCollectionId(iid));
	}

	public Template getTemplate(String templateName) {
		return getRepository().getTemplate(templateName);
	}

	public Set<String> listTemplateNames() {
		return getRepository().listTemplateNames();
	}

	public MediaVo getMediaXml(LunaCollectionId iid, String mediaId, boolean showCommitted) throws Exception {
		// A purely numeric id is passed as is; any other id has its Media type prefix stripped
		// first, so both forms reach the same media.
		if (StringUtils.isNumeric(mediaId))
			return getRepository().getMedia(iid, mediaId, showCommitted);
		return getRepository().getMedia(iid, CollectionTools.stripType(entityType.Media, mediaId), showCommitted);
	}

	/** As getMediaXml, for a user who must be allowed to see the collection's media. */
	public MediaVo getMediaXml(LunaCollectionId lcid, String mediaId, boolean showCommitted, User user, boolean isSuperAdmin) throws Exception {
		// Super administrators, whether flagged by the caller or in the configured list, skip the
		// permission check.
		if (!isSuperAdmin && !isInSuperAdminList(user))
			requireMediaAccess(lcid, mediaId, user);
		return getMediaXml(lcid, mediaId, showCommitted);
	}

	/**
	 * Throws UnauthorizedException unless the given user may view the collection's media; the
	 * user's permissions come from the security manager's realm, so this also works off the
	 * request's thread (the AI jobs).
	 */
	public void requireMediaAccess(LunaCollectionId lcid, String mediaId, User user) {
		// Without a user, the check falls back to the subject bound to the current thread.
		if (user == null) {
			requireMediaAccess(lcid, mediaId);
			return;
		}
		// A Shiro subject is built for the user name in the "editor" realm, using the
		// SecurityManager from the Spring context. The application context must have been set
		// before this is called.
		org.apache.shiro.subject.Subject subject = new org.apache.shiro.subject.Subject.Builder(
				applicationContext.getBean(org.apache.shiro.mgt.SecurityManager.class))
				.principals(new org.apache.shiro.subject.SimplePrincipalCollection(user.getUsername(), "editor"))
				.buildSubject();
		// The permission asked is "view:media:" followed by the collection id's text. A null
		// collection id is refused outright.
		if (lcid == null || !subject.isPermitted("view:media:" + lcid))
			throw new UnauthorizedException("No access to media " + mediaId + " of " + lcid);
	}

	/** Throws UnauthorizedException unless the signed-in user may view the collection's media. */
	public void requireMediaAccess(LunaCollectionId lcid, String mediaId) {
		if (lcid == null || !SecurityUtils.getSubject().isPermitted("view:media:" + lcid))
			throw new UnauthorizedException("No access to media " + mediaId + " of " + lcid);
	}

	public Record createNewRecord(String iid) throws Exception {
		// The id is drawn from the repository when the record is created, so it is used up even if
		// the record is never saved. The record has no user.
		Schema s = getSchema(iid);
		return createNewRecord(s, entityType.Record, s.getTemplate().getPrimaryEntityName(),
				this.getRepository().generateId(new LunaCollectionId(iid), entityType.Record), null);
	}


	public Record createNewRecord(Schema s, entityType type, String eName, String id, User user) throws Exception {
		Record r = new Record(s, type, eName, id, user);
		return r;
	}


	public java.util.Collection<LunaCollectionId> listCollections() {
		// Casts through the raw type to present the repository's list as collection ids.
		return (java.util.Collection<LunaCollectionId>) (java.util.Collection) this.getRepository().listCollections();
	}



	public void saveSchema(Schema s, String iid, User user, String action) throws Exception {
		// The schema is stored as a record of type Schema, named by the collection id, through the
		// full saveRecord. It is therefore validated, its independents extracted, and it is
		// written only when changed.
		saveRecord(s, entityType.Schema, iid, s.getDocument(), user, action);
	}
	
	public void saveMedia(LunaCollectionId lcid, MediaVo mediaVo, User user, String mediaLog, boolean commit) throws Exception {
		// The repository gets a clone, so later edits to mediaVo do not touch the stored document.
		Document mediaXml = (Document) mediaVo.getDocument().clone();
		getRepository().saveRecord(lcid, entityType.Media, mediaVo.getId(), mediaXml, user, commit);
		// The cached search entry for this media id is dropped, so the older getMediaList searches
		// the index for it again.
		synchronized (mediaCache) { mediaCache.remove(mediaVo.getId()); }
		// A null or empty log text means no event is written.
		if ((mediaLog!=null)&&(mediaLog.length()>0))
			getRepository().logEvent(lcid, entityType.Media, mediaVo.getId(), mediaLog, user);
		// Only a committed save reaches the index. A draft stays out of search until commitRecord
		// commits it.
		if (commit)
			searcher.saveMedia(lcid, mediaVo.getId(), mediaVo, user, true);
		// Each field of a committed media is added under its index name to the collection's field
		// list, without duplicates. The list and entry are created if the collection has none yet.
		if (commit && mediaVo.getFieldMap()!=null) {
			List<String> cachedMediaFields = collectionMediaFields.get(lcid);
			if (cachedMediaFields == null) {
				cachedMediaFields = new ArrayList<String>();
				collectionMediaFields.put(lcid, cachedMediaFields);
			}
			for (String fieldname: mediaVo.getFieldMap().keySet()) {
				if (!cachedMediaFields.contains(MediaVo.getSolrInternalFieldName(fieldname))) {
					cachedMediaFields.add(MediaVo.getSolrInternalFieldName(fieldname));
				}
			}
		}
	}

	public void updateMediaStatus(LunaCollectionId lcid, User user, List<String> mediaIdList, String newStatus) throws Exception {
		// Ids with no stored media are skipped. Each media is saved and committed on its own, so
		// the index is committed once per id.
		for (String id: mediaIdList) {
			MediaVo mediaVo = getMediaXml(lcid, id, true);
			if (mediaVo!=null) {
				mediaVo.replaceStatus(newStatus);
				mediaVo.setMetaInfo(user, "status change");
				this.saveMedia(lcid, mediaVo, user, "updated media status", true);
			}
		}
	}

	public void commitIndex() {
		searcher.commit();
	}

	//************* COLLECTIONS ***************

	public List<Collection> getCollectionCache() {
		return collectionCache;
	}

	public void setCollectionCache(List<Collection> collectionCache) {
		this.collectionCache = collectionCache;
	}

	public Collection getCollectionById(LunaCollectionId lcid) {
		// Linear scan by id equality. Null for a null id, before initialize, or for a collection
		// that is not cached.
		if (lcid == null || collectionCache == null) return null;
		for (Collection c : collectionCache) {
			if (lcid.equals(c.getId())) return c;
		}
		return null;
	}

	public Collection getCollectionById(String lcid) {
		return StringUtils.isBlank(lcid) ? null : getCollectionById(new LunaCollectionId(lcid));
	}

	public void addToCollectionCache(Collection collection) {
		// Removing by id first means an updated collection replaces the old entry, which moves to
		// the end of the list.
		removeFromCollectionCache(collection);
		collectionCache.add(collection);
	}

	public void updateCollectionCache(Collection collection) {
		addToCollectionCache(collection);
	}

	public void removeFromCollectionCache(Collection collection) {
		// Removes the cached entry with the same id, whichever instance was passed.
		Collection cached = getCollectionById(collection.getId());
		if (cached != null) collectionCache.remove(cached);
	}

	//************* FIELDS ***************

	/** field name -> display name of the template (one entity and those below it, or all). */
	public LinkedHashMap<String, String> getRecordFields(Schema schema, String part) {
		return getRecordFields(schema, part, true);
	}

	public LinkedHashMap<String, String> getRecordFields(Schema schema, String part, boolean includeDescendants) {
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		Template template = schema == null ? null : schema.getTemplate();
		// An empty map, not null, when there is no schema, template or primary entity.
		if (template == null || template.getPrimaryEntity() == null) return fields;
		// An empty part means the primary entity. Otherwise the named entity is searched from the
		// primary entity, and a name not found also yields an empty map.
		Entity entity = StringUtils.isEmpty(part) ? template.getPrimaryEntity() : Entity.getEntity(template.getPrimaryEntity(), part);
		if (entity != null) {
			Map<String, String> map = entity.getFieldDisplayMap(includeDescendants);
			if (map != null) fields.putAll(map);
		}
		return fields;
	}

	/** field name -> display name of one entity's own fields. */
	public Map<String, String> getEntityFields(Schema schema, String entityName) {
		// Only the entity's own fields, without those of the entities below it.
		return getRecordFields(schema, entityName, false);
	}

	private List<String> getAllMediaFields(LunaCollectionId iid) {
		// Stays null when the search returns nothing or fails; initialize then adds no entry for
		// the collection.
		List<String> fieldList = null;
		try {
			// Samples only the first 50 media documents of the index. A field used only by later
			// media is missing until a committed saveMedia adds it.
			SearchResponseDAO searchResult = findRecords(iid, entityType.Media,null, "", null, null, null, 0, 50);
			if (searchResult!=null) {
				fieldList = new ArrayList<String>();
				int n = searchResult.size();
				for (int i=0; i<n; i++) {
					Map<String, java.util.Collection<Object>> fieldMap = searchResult.getResults(i);
					for (String key:fieldMap.keySet()) {
						// Only keys starting with "field_", in any case, are kept, each once.
						if (key.toLowerCase().startsWith("field_")) {
							if (!fieldList.contains(key))
									fieldList.add(key);
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged and printed, then the method returns whatever list it had built,
			// possibly null.
			log.error(e);
			java.lang.System.out.println(e);
		}
		return fieldList;
	}

	/** index field name -> display name of the media fields the collection uses; null if none. */
	public Map<String, String> getCollectionMediaFields(LunaCollectionId lcid) {
		// Null rather than an empty map when the collection has no known media fields.
		List<String> fields = lcid == null ? null : collectionMediaFields.get(lcid);
		if (fields == null || fields.isEmpty()) return null;
		Map<String, String> mediaFields = new HashMap<String, String>(fields.size());
		// For "field_date_made_s", substring(6, length-2) gives "date_made", underscores become
		// spaces, and WordUtils capitalizes each word: "Date Made". The index name stays the key.
		for (String eachField: fields) {
			// strip the "field_" prefix and the 2-char type suffix for display
			String display = WordUtils.capitalize(StringUtils.replace(eachField.substring(6, eachField.length()-2), "_", " "));
			mediaFields.put(eachField, display);
		}
		return mediaFields;
	}

	//************* SEARCH SECTION ***************

	public Map<String, java.util.Collection<Object>> findRecord(LunaCollectionId lcid, entityType type, String entityName, String query,
			java.util.Collection<String> fields, java.util.Collection<String> sort, java.util.Collection<String> facets) throws Exception {
		// Asks for a single row and returns its field map, or null when nothing matched.
		SearchResponseDAO resp = findRecords(lcid, type, entityName, query, fields, sort, facets, 0, 1);
		return (resp == null || resp.size() == 0) ? null : resp.getResults(0);
	}

	public SearchResponseDAO findRecords(LunaCollectionId iid, entityType t, String entityName, String query, java.util.Collection<String> f,
			java.util.Collection<String> sort, java.util.Collection<String> facets) throws Exception {
		// Default page from result 0, with no filter query.
		return findRecords(iid,  t, entityName, query, f, sort, facets, 0, getDefaultResultsSize());
	}

	public SearchResponseDAO findRecords(LunaCollectionId lcid, entityType t, String entityName, String query, java.util.Collection<String> f,
			java.util.Collection<String> sort, java.util.Collection<String> facets, User user) throws Exception {
		return findRecords(lcid, t, entityName, query, null, f, sort, facets, 0, getDefaultResultsSize());
	}

	public SearchResponseDAO findRecords(LunaCollectionId iid, entityType type, String entityName, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length) throws Exception {
		return findRecords(iid, type, entityName, query, null, fields, sort, facets, start, length);
	}

	public SearchResponseDAO findRecords(LunaCollectionId lcid, entityType type, String entityName, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length, User user) throws Exception {
		return findRecords(lcid, type, entityName, query, null, fields, sort, facets, start, length);
	}

	public SearchResponseDAO findRecords(LunaCollectionId lcid, entityType type, String entityName, String query, String filterQuery,
			java.util.Collection<String> fields, java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length,
			User user) throws Exception {
		return findRecords(lcid, type, entityName, query, filterQuery, fields, sort, facets, start, length);
	}

	public SearchResponseDAO findRecords(LunaCollectionId lcid, entityType type, String entityName, String query, String filterQuery,
			java.util.Collection<String> fields, java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length)
			throws Exception {
		// A null field list becomes an empty one, so the searcher never gets null.
		if (fields == null) {
			fields = new ArrayList<String>();
		}
		// The template comes only from a valid collection's schema. A null collection id searches
		// across collections with no template; findRecordMedia relies on this.
		Template template = null;
		if (lcid != null && lcid.isValidCollection()) {
			Schema schema = getSchema(lcid);
			if (schema != null) template = schema.getTemplate();
		}
		return searcher.findRecords(lcid, template, type, entityName, query, filterQuery, fields, sort, facets, start, length);
	}

	public List<InscribeMedia> findMedia(String collectionId, LunaCollectionId iid, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets)
			throws Exception {
		return findMedia(collectionId, iid, query, null, fields, sort, facets, 0, getDefaultResultsSize());
	}

	public List<InscribeMedia> findMedia(String collectionId, LunaCollectionId iid, String query, String filterQuery, java.util.Collection<String> fields,
																							java.util.Collection<String> sort, java.util.Collection<String> facets)
																							throws Exception {
		return findMedia(collectionId, iid, query, filterQuery, fields, sort, facets, 0, getDefaultResultsSize());
	}
	

	public List<InscribeMedia> findMedia(String collectionId, LunaCollectionId iid, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length) throws Exception {
		return findMedia(collectionId, iid, query, null, fields, sort, facets, start, length);
	}


	public List<InscribeMedia> findMedia(String collectionId, LunaCollectionId iid, String query, String filterQuery,
			java.util.Collection<String> fields, java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length)
			throws Exception {
		// The list is null when the searcher returns nothing, and empty when it returns no rows.
		SearchResponseDAO results = findRecords(iid, entityType.Media, null, query, filterQuery, fields, sort, facets, start, length);
		// Each row is built with the collection that CollectionService returns for iid, not the
		// cached one.
		List<InscribeMedia> mediaResults = null;
		if (results != null) {
			Collection collection = CollectionService.getCollectionById(iid);
			int n = results.size();
			mediaResults = new ArrayList<InscribeMedia>();
			for (int i = 0; i < n; i++) {
				Map<String, java.util.Collection<Object>> record = results.getResults(i);

				mediaResults.add(constructMedia(record, collection));
			}
		}
		return mediaResults;
	}

	public InscribeMediaSearchResult findMedia(LunaCollectionId lcid, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets, User user) throws Exception {
		return findMedia(lcid, query, null, fields, sort, facets, 0, getDefaultResultsSize());
	}

	public InscribeMediaSearchResult findMedia(LunaCollectionId lcid, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length, User user) throws Exception {
		return findMedia(lcid, query, null, fields, sort, facets, start, length);
	}

	/**
	 * The media of a collection that match the query, built from the index: media on their own and
	 * media linked to a record (the searcher indexes those as InscribeMedia, one per record).
	 */
	public InscribeMediaSearchResult findMedia(LunaCollectionId lcid, String query, String filterQuery,
			java.util.Collection<String> fields, java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length)
			throws Exception {
		// Restricted field lists are copied before the ids constructMedia needs are added, so the
		// caller's collection is not changed.
		if (fields != null && !fields.isEmpty()) { // constructMedia reads the media id and the record id
			fields = new ArrayList<String>(fields);
			fields.addAll(Arrays.asList(SearchDAO.INTERNAL._ID.toString(), SearchDAO.INTERNAL._MEDIAID.toString(), SearchDAO.INTERNAL._RECORDID.toString()));
		}
		// With filterQuery "x:1" the filter becomes "<type>:(Media InscribeMedia) AND (x:1)". The
		// type argument stays null, because both media types are wanted.
		String types = SearchDAO.INTERNAL._TYPE + ":(" + entityType.Media + " " + entityType.InscribeMedia + ")";
		SearchResponseDAO results = findRecords(lcid, null, null, query,
				StringUtils.isEmpty(filterQuery) ? types : types + " AND (" + filterQuery + ")", fields, sort, facets, start, length);
		List<InscribeMedia> mediaResults = new ArrayList<InscribeMedia>();
		int total = 0;
		if (results != null) {
			Collection collection = CollectionService.getCollectionById(lcid);
			// total is the whole hit count, while the list holds only this page.
			total = results.totalNumFound();
			for (int i = 0; i < results.size(); i++) {
				mediaResults.add(constructMedia(results.getResults(i), collection));
			}
		}
		return new InscribeMediaSearchResult(total, mediaResults);
	}

	public List<InscribeMedia> findRecordMedia(List<String> collectionIds, String query, boolean isQuickSearch, java.util.Collection<String> fields, 
			java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length) throws Exception {
		// Null unless at least one record or media was found.
		List<InscribeMedia> searchResults = null;
		// Clauses are joined with AND if the query has an " AND ". Only without any AND are ORs
		// counted, and then any OR joins them all with OR.
		int numberOfAnds = StringUtils.countMatches(query, " AND ");
		int numberOfOrs = 0;
		if (numberOfAnds < 1) {
			numberOfOrs = StringUtils.countMatches(query, " OR ");
		}
		List<String> searchClauses = parseTerms(query);
		String mediaQuery = null;
		String recordQuery = null;
		// A quick search uses the first clause as both the media and the record query.
		if (isQuickSearch) {
			mediaQuery = searchClauses.get(0);
			recordQuery = searchClauses.get(0);
		} else {
			// Clauses starting with "field_" go to the media query, the rest to the record query.
			for (String eachClause: searchClauses) {
				if (eachClause.trim().startsWith("field_")) {
					if (mediaQuery==null) { mediaQuery = eachClause;}
					else { mediaQuery += ((numberOfOrs>0)?" OR ":" AND ")+eachClause; } 
				} else {
					if (recordQuery==null) { recordQuery = eachClause;}
					else { recordQuery += ((numberOfOrs>0)?" OR ":" AND ")+eachClause;} 
				}
			}
		}
		// The collection filter lists the cleaned collection ids separated by spaces.
		String filterQuery = null;
		if (collectionIds!=null && !collectionIds.isEmpty()) {
			filterQuery = SearchDAO.INTERNAL._COLLECTION.toString()+" :(";
			for (String iid: collectionIds) filterQuery+=SolrRepositorySearcher.cleanCollectionId(iid)+" ";
			filterQuery+=")";
		}
		java.util.Collection<Object> linkedMediaIds = null;
		SearchResponseDAO recordResults = null;
		SearchResponseDAO mediaResults = null;
		if (recordQuery!=null) {
			// Records are searched across collections with no template (null collection id),
			// narrowed only by the filter.
			recordResults = findRecords(null, entityType.Record,null, recordQuery, filterQuery, fields, sort, facets, start, length);
			if (recordResults!=null) {
				linkedMediaIds = new ArrayList<Object>();
				int n = recordResults.size();
				for (int i=0; i<n; i++) {
					// Media ids linked to the found records are gathered from their "mediaId"
					// values. Removing them before adding keeps each id once.
					java.util.Collection<Object> linkedMedias = recordResults.getResults(i).get("mediaId");
					if (linkedMedias!=null) {
						linkedMediaIds.removeAll(recordResults.getResults(i).get("mediaId"));
						linkedMediaIds.addAll(recordResults.getResults(i).get("mediaId"));
					}
				}
				// An AND query with a media clause needs linked media; without any, nothing can
				// match both sides, so the method returns null.
				if (numberOfAnds>0 && StringUtils.isNotEmpty(mediaQuery) && (linkedMediaIds==null || linkedMediaIds.isEmpty())) {
					return null;
				}
			} else if (numberOfAnds>0){
				// With AND and no record results at all, the record side already failed, so the
				// method returns null.
				return null;
			}
		} 
		if (mediaQuery!=null || (linkedMediaIds!=null && !linkedMediaIds.isEmpty())) {
			// For AND, the media search is narrowed to the linked media through an id filter.
			// Otherwise the linked media are ORed into the media query, or, with no media clause,
			// taken alone with "*".
			if (numberOfAnds>0 && recordQuery!=null) {
				filterQuery= (filterQuery==null? "" : filterQuery+" AND ")+SearchDAO.INTERNAL._ID.toString()+" :(";
				for (Object mediaId: linkedMediaIds) filterQuery+=CollectionTools.constructId(entityType.Media, mediaId.toString())+" ";
				filterQuery+=")";
			} else if (linkedMediaIds!=null && !linkedMediaIds.isEmpty()) {
				if (StringUtils.isNotEmpty(mediaQuery)) {
					mediaQuery += " OR ln_ID :(";
					for (Object mediaId: linkedMediaIds) mediaQuery+=CollectionTools.constructId(entityType.Media, mediaId.toString())+" ";
					mediaQuery+=")";
				} else {
					mediaQuery = "*";
				}
			} 
			// Media are searched across collections like the records.
			mediaResults = findRecords(null, entityType.Media, null, mediaQuery, filterQuery, fields, sort, facets, start, length);
		}	
		Map<String, InscribeMedia> mediaDetailsMap = null;
		if (mediaResults != null) {
			Collection collection = null;
			int n = mediaResults.size();
			mediaDetailsMap = new HashMap<String, InscribeMedia>();
			for (int i = 0; i < n; i++) {
				Map<String, java.util.Collection<Object>> fieldValueMap = mediaResults.getResults(i);
				
				// Only hits whose collection value splits into at least two "~" parts are kept;
				// they are keyed by media id as text.
				String[] collIID = StringUtils.split(SolrSearchResponse.getLunaCollectionId(fieldValueMap), "~");
				if (collIID != null && collIID.length > 1) {
					collection = CollectionService.getCollectionById(new LunaCollectionId(SolrSearchResponse.getLunaCollectionId(fieldValueMap)));
					InscribeMedia media = constructMedia(fieldValueMap, collection);
					mediaDetailsMap.put(String.valueOf(media.getMediaId()), media);
				}
			}
		}

		// The result list is created only when there is something to put in it; otherwise the
		// method returns null.
		if ((mediaDetailsMap!=null && !mediaDetailsMap.isEmpty()) || (recordResults != null && recordResults.size()>0)) {
			searchResults = new ArrayList<InscribeMedia>();
		}

		if (recordResults!=null && recordResults.size()>0) {
			int n = recordResults.size();
			for (int i=0; i<n; i++) {
				String recordId = (String)((List)recordResults.getResults(i).get(SearchDAO.INTERNAL._ID.toString())).get(0);
				LunaCollectionId collectionIdString = new LunaCollectionId(SolrSearchResponse.getLunaCollectionId(recordResults.getResults(i)));
				
				java.util.Collection<Object> mediaIds = recordResults.getResults(i).get("mediaId");
				boolean addedRecord = false;
				// A record gets one entry per linked media that was found. If none of its media
				// were found, it gets a single entry without media, and a record without media ids
				// gets one as well.
				if (mediaIds!=null && !mediaIds.isEmpty() && linkedMediaIds!=null && !linkedMediaIds.isEmpty()) {
					InscribeMedia orphanRecord = null;
					for (Object eachMediaId: mediaIds) {
						if (mediaDetailsMap.containsKey(eachMediaId.toString())) {
							searchResults.add(new InscribeMedia(collectionIdString, recordId, (Media)mediaDetailsMap.get(eachMediaId.toString())));
							addedRecord = true;
						} else {
							if (orphanRecord==null) orphanRecord = new InscribeMedia(collectionIdString, recordId, null);
						}
					}
					if (!addedRecord && orphanRecord!=null) searchResults.add(orphanRecord);
				} else {
					searchResults.add(new InscribeMedia(collectionIdString, recordId, null));
				}
			}
		}

		// Media already listed under a record are removed, so only media standing alone are
		// appended after the records, in the map's hash order.
		if (mediaDetailsMap!=null && !mediaDetailsMap.isEmpty()) {
			if (linkedMediaIds!=null) {
				for (Object mediaId: linkedMediaIds) {
					mediaDetailsMap.remove(mediaId.toString());
				}
			}
			for (String mediaId: mediaDetailsMap.keySet())
				searchResults.add(mediaDetailsMap.get(mediaId));
		}
		
		return searchResults;
	}

	public InscribeMediaSearchResult findRecordMedia(List<LunaCollectionId> collectionIds, User user, String query, String include, String exclude,
			boolean isQuickSearch, List<String> fields, Object sort, Object facets, int start, int length) throws Exception {
		// Delegates with no display fields.
		return findRecordMedia(collectionIds, user, query, include, exclude, isQuickSearch, fields, null, null, null, start, length);
	}

	/**
	 * The media and records of the collections that match the query (all of them without one),
	 * narrowed by the include and exclude queries: media on their own, records with each medium
	 * they link, and records without media.
	 */
	public InscribeMediaSearchResult findRecordMedia(List<LunaCollectionId> collectionIds, User user, String query, String include, String exclude,
			boolean isQuickSearch, List<String> fields, Map<LunaCollectionId, List<String>> displayFields, List<String> sort, List<String> facets,
			int start, int length) throws Exception {
		// A blank query gives no clauses. A quick search takes the whole query as one clause;
		// otherwise parseTerms splits it.
		List<String> clauses = StringUtils.isBlank(query) ? new ArrayList<String>() : (isQuickSearch ? Arrays.asList(query) : parseTerms(query));
		// Example: query "title=cat", include "x:1" and exclude "y:2" give "(title:cat) AND (x:1)
		// AND NOT (y:2)". With neither query nor include, FIND_ALL stands in before the AND NOT.
		StringBuilder q = new StringBuilder();
		for (String clause : clauses) {
			if (StringUtils.isBlank(clause)) continue;
			if (q.length() > 0) q.append(" AND ");
			q.append("(").append(clause).append(")");
		}
		if (StringUtils.isNotBlank(include)) q.append(q.length() > 0 ? " AND " : "").append("(").append(include).append(")");
		if (q.length() == 0) q.append(SearchDAO.FIND_ALL);
		if (StringUtils.isNotBlank(exclude)) q.append(" AND NOT (").append(exclude).append(")");

		// The type filter admits records, media and linked media. Two collections add " AND
		// <collection>:(a OR b)", each id cleaned by the searcher's rule.
		StringBuilder filter = new StringBuilder(SearchDAO.INTERNAL._TYPE.toString()).append(":(").append(entityType.Media).append(" OR ")
				.append(entityType.InscribeMedia).append(" OR ").append(entityType.Record).append(")");
		if (collectionIds != null && !collectionIds.isEmpty()) {
			filter.append(" AND ").append(SearchDAO.INTERNAL._COLLECTION.toString()).append(":(");
			List<String> ids = new ArrayList<String>();
			for (LunaCollectionId lcid : collectionIds) ids.add(SolrRepositorySearcher.cleanCollectionId(lcid.toString()));
			filter.append(StringUtils.join(ids, " OR ")).append(")");
		}
		// every stored field: the collection, type and record id tell records from media, and constructMedia reads the media's own (urls, file name, status)
		SearchResponseDAO results = searcher.findRecords(null, null, null, null, q.toString(), filter.toString(),
				null, sort, facets, start, length);
		List<InscribeMedia> found = new ArrayList<InscribeMedia>();
		// Every hit on the page becomes one entry, whatever its type.
		for (int i = 0; results != null && i < results.size(); i++) {
			Map<String, java.util.Collection<Object>> m = results.getResults(i);
			// Turns each "-" in the indexed collection value back into "~" to rebuild the
			// collection id.
			LunaCollectionId lcid = new LunaCollectionId(String.valueOf(
					org.apache.commons.lang.StringUtils.replace(String.valueOf(first(m, SearchDAO.INTERNAL._COLLECTION.toString())), "-", "~")));
			String type = String.valueOf(first(m, SearchDAO.INTERNAL._TYPE.toString()));
			Object recordId = first(m, SearchDAO.INTERNAL._RECORDID.toString());
			// A record hit carries only its collection and record id. A media hit is built from
			// the index, and it is wrapped with the record when it carries a record id.
			if (entityType.Record.toString().equals(type)) {
				found.add(new InscribeMedia(lcid, String.valueOf(recordId), null));
			} else {
				// The cached collection is preferred, with CollectionService used when it is not
				// cached.
				Collection collection = getCollectionById(lcid);
				if (collection == null) collection = CollectionService.getCollectionById(lcid);
				InscribeMedia media = constructMedia(m, collection);
				found.add(recordId == null ? media : new InscribeMedia(lcid, String.valueOf(recordId), media));
			}
		}
		// The total comes from the index's full hit count, not from the size of the list.
		return new InscribeMediaSearchResult(results == null ? 0 : results.totalNumFound(), found);
	}

	public InscribeMedia constructMedia(Map<String, java.util.Collection<Object>> mediaSolrRecord, Collection collection, User user) throws Exception {
		return constructMedia(mediaSolrRecord, collection);
	}

	/** A media as the index holds it: id, file name, status, title, description, copyright and its image addresses. */
	public InscribeMedia constructMedia(Map<String, java.util.Collection<Object>> mediaSolrRecord, Collection collection) throws Exception {
		// The collection must not be null; its id and its addresses are read.
		InscribeMedia media = new InscribeMedia(collection.getId());
		// The media id is read from _MEDIAID, or else from the type-prefixed _ID. Either way it
		// must parse as a long.
		Object mediaId = first(mediaSolrRecord, SearchDAO.INTERNAL._MEDIAID.toString());
		if (mediaId == null) mediaId = CollectionTools.stripType(entityType.Media, String.valueOf(first(mediaSolrRecord, SearchDAO.INTERNAL._ID.toString())));
		media.setMediaId(Long.parseLong(String.valueOf(mediaId)));
		Object recordId = first(mediaSolrRecord, SearchDAO.INTERNAL._RECORDID.toString());
		if (recordId != null) media.setRecordId(String.valueOf(recordId));
		if (first(mediaSolrRecord, MediaVo.INDEX_FIELD.FILENAME.toString()) != null)
			media.setFileName(String.valueOf(first(mediaSolrRecord, MediaVo.INDEX_FIELD.FILENAME.toString())));
		// The first non-null of _STATUS and _MEDIA_STATUS is used, parsed as a short.
		Object status = first(mediaSolrRecord, SearchDAO.INTERNAL._STATUS.toString()); // else the media's own, as the callers that ask for it
		if (status == null) status = first(mediaSolrRecord, SearchDAO.INTERNAL._MEDIA_STATUS.toString());
		if (status != null) media.setStatus(Short.parseShort(String.valueOf(status)));
		if (first(mediaSolrRecord, MediaVo.INDEX_FIELD.MEDIA_TYPE.toString()) != null)
			media.setType(Integer.parseInt(String.valueOf(first(mediaSolrRecord, MediaVo.INDEX_FIELD.MEDIA_TYPE.toString()))));
		// The text fields are looked up under the searcher's index names for Media, with no
		// template.
		Object title = first(mediaSolrRecord, searcher.getInternalFieldName("title", null, entityType.Media));
		if (title != null) media.setTitle(String.valueOf(title));
		Object description = first(mediaSolrRecord, searcher.getInternalFieldName("description", null, entityType.Media));
		if (description != null) media.setDescription(String.valueOf(description));
		Object copyright = first(mediaSolrRecord, searcher.getInternalFieldName("copyright", null, entityType.Media));
		if (copyright != null) media.setCopyright(String.valueOf(copyright));
		// Addresses are added in size order 0, 1, 2, skipping sizes the document lacks, each
		// completed with the collection through fillSpsInUrl.
		for (String size : new String[] {MediaVo.URLSIZE0, MediaVo.URLSIZE1, MediaVo.URLSIZE2}) {
			Object url = first(mediaSolrRecord, size);
			if (url != null) media.addMediaUrl(MediaVo.fillSpsInUrl(String.valueOf(url), collection));
		}
		return media;
	}

	private static Object first(Map<String, java.util.Collection<Object>> map, String key) {
		// Null both for an absent key and for an empty value list.
		java.util.Collection<Object> values = map.get(key);
		return values == null || values.isEmpty() ? null : values.iterator().next();
	}

	public List<Label> getLabelList(LunaCollectionId iid, boolean includeSystemLabels) throws Exception {
		// A null query lists every label independent of the collection, but only the first page of
		// defaultResultsSize rows is read.
		String query = null;
		List<String> labelSearchFields = new ArrayList<String>();
		labelSearchFields.add(SearchDAO.INTERNAL._ID.toString());
		labelSearchFields.add("label".toString());
		labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
		List<Label> labelList = null;
		SearchResponseDAO searchresult = findRecords(iid, entityType.Independent, "label", query,	labelSearchFields, null, null);
		if (searchresult!=null && searchresult.size() > 0) {
			labelList = new ArrayList<Label>();
			int n = searchresult.size();
			for (int i = 0; i < n; i++) {
				Map<String, java.util.Collection<Object>> fieldMap = searchresult.getResults(i);
				if (fieldMap != null && !fieldMap.isEmpty()) {
					Label label = new Label();
					// The label id is the index id without its type prefix, parsed as an int.
					label.setId(Integer.parseInt(CollectionTools.stripType(entityType.Independent, ((List)fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString())));
					label.setName((((List)fieldMap.get(searcher.getInternalFieldName("label".toString(), getSchema(iid).getTemplate(), entityType.Independent))).get(0)).toString());
					label.setMediaIds((List)fieldMap.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString()));
					labelList.add(label);
				}
			}
		}
		// Null rather than an empty list when the collection has no label.
		return labelList;
	}


	public Label getLabel(LunaCollectionId iid, String labelName, User user) throws Exception {
		Label label = null;
		// An empty name returns null without a search. The user must not be null, since its id
		// narrows the query to the labels it created.
		if (StringUtils.isNotEmpty(labelName)) { 
			List<String> labelSearchFields = new ArrayList<String>();
			labelSearchFields.add(SearchDAO.INTERNAL._ID.toString());
			labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
			// The name is escaped, so spaces and query characters in it match literally.
			String query = "label:"+escapeQueryValue(labelName);
			query += " AND "+SearchDAO.INTERNAL._RECORD_CREATED_BY+":"+user.getId();
			SearchResponseDAO searchresult = findRecords(iid, entityType.Independent, "label", query,	labelSearchFields, null, null);
			if (searchresult!=null && searchresult.size() > 0) {
				Map<String, java.util.Collection<Object>> fieldMap = searchresult.getResults(0);
				if (fieldMap != null && !fieldMap.isEmpty()) {
					label = new Label();
					label.setId(Integer.parseInt(CollectionTools.stripType(entityType.Independent, ((List)fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString())));
					label.setName(labelName);
					label.setMediaIds((List)fieldMap.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString()));
				}
			}
		}
		return label;
	}
	
	public List<InscribeMedia> getMediaList(LunaCollectionId iid, List<String> idList) {
		List<InscribeMedia> mediaList = null;
		
		if (idList!=null && !idList.isEmpty()) {
			// ids are "<record>-<media>"; each is split into its two parts.
			mediaList = new ArrayList<InscribeMedia>(idList.size());
			
			List<String> labelSearchFields = new ArrayList<String>();
			StringBuffer filterQuery = new StringBuffer("ln_ID :(");
			
			for (String id: idList) {
				String[] ids = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, "-");
				String recordId = ids[0];
				String mediaId = ids[1];
				try {
				// The cache check and fill run inside the lock, so the index search for a missing
				// media holds the lock and other cache users wait for it.
				synchronized (mediaCache) {
				if (StringUtils.isNotEmpty(mediaId) && !mediaCache.containsKey(mediaId)) {
					List<InscribeMedia> mediaResult = findMedia(iid.getCollectionId(), iid, "ln_ID:"+CollectionTools.constructId(entityType.Media, mediaId), null, null, null, null);
					if (mediaResult!=null && mediaResult.size() > 0) {
						InscribeMedia thisMedia = mediaResult.get(0);
						mediaCache.put(mediaId, thisMedia) ;
						if (recordId!=null) {
							mediaList.add(new InscribeMedia(iid, recordId, thisMedia));
						} else {
							mediaList.add(thisMedia);
						}
					}
					
				} else {
					// A cached media is wrapped with this id's record id.
					mediaList.add(new InscribeMedia(iid, recordId, (Media)mediaCache.get(mediaId)));
				}
				}
				} catch (Exception e) {
					e.printStackTrace();
					java.lang.System.out.println(e.toString());
				}
			}
		}
		return mediaList;
	}
	
	public Media constructMedia(MediaVo mediaXml, Collection collection) {
		// A null media document gives null.
		if (mediaXml == null) return null;
		
		Media media = new Media();
		// The id, status and media type must be numeric text, or parsing throws.
		media.setMediaId(Long.parseLong(mediaXml.getId()));
		media.setFileName(mediaXml.getFileName());
		media.setStatus(Short.parseShort(mediaXml.getStatus()));
		media.setTitle(mediaXml.getTitle());
		media.setDescription(mediaXml.getDescription());
		media.setCopyright(mediaXml.getCopyright());
		media.setTag(mediaXml.getFieldValueIgnoreCase("tag"));
		media.setType(Integer.parseInt(mediaXml.getMediaType()));
		media.setLps(new Lps(mediaXml.getLpsValue()));
		media.setMetadataList(mediaXml.getMetadataSummaryMap());
		
		List<ImageResFile> mediaInfos = (List<ImageResFile>) (List) mediaXml.getMediaInfoList();
		if (mediaInfos!=null && mediaInfos.size()>0) {
			media.setImageFiles(mediaInfos);
			for (ImageResFile eachMediaInfo: mediaInfos) {
				// Only files whose name is not a web address get an address computed from the
				// collection, by format, media type and resolution size.
				if (!Media.isWebUrl(eachMediaInfo.getResFileName()))
					eachMediaInfo.setSpsUrl(collection.getSpsUrl(eachMediaInfo.getFormat(), media.getType(), eachMediaInfo.getResolutionSize()));
			}
		}
		
		return media;
	}

	/** The labels (projects) of the collection that hold the record or media. */
	public List<Label> getLabelsForObject(User user, LunaCollectionId lcid, String id, entityType type) throws Exception {
		// A record is looked up as "<record>-", the form updateMediaLabel stores for a record with
		// no media (record 12 gives "12-"). A media is looked up by its id alone.
		String related = type == entityType.Media ? id : id + "-";
		String query = SearchDAO.INTERNAL._RELATED_ENTITY.toString() + ":\"" + related + "\"";
		// The filter narrows the search to this collection's cleaned id.
		String filterQuery = SearchDAO.INTERNAL._COLLECTION.toString() + ":" + SolrRepositorySearcher.cleanCollectionId(lcid.toString());
		SearchResponseDAO results = findRecords(lcid, entityType.Project, null, query, filterQuery,
				Arrays.asList(SearchDAO.INTERNAL._ID.toString(), Project.INDEX_FIELD.TITLE.toString()), null, null, 0, -1);
		List<Label> labels = new ArrayList<Label>();
		for (int i = 0; results != null && i < results.size(); i++) {
			Map<String, java.util.Collection<Object>> m = results.getResults(i);
			Label label = new Label();
			// Project ids lose their type prefix and are parsed as ints; the name stays null when
			// the index has no title.
			label.setId(Integer.parseInt(CollectionTools.stripType(entityType.Project, String.valueOf(first(m, SearchDAO.INTERNAL._ID.toString())))));
			Object title = first(m, searcher.getInternalFieldName(Project.INDEX_FIELD.TITLE.toString(), null, entityType.Project));
			label.setName(title == null ? null : String.valueOf(title));
			labels.add(label);
		}
		return labels;
	}

	public java.util.Collection<String> listValuesForField(Schema s, entityType type,
			String entityName, String field, String prefix, int num, User user) {
		// The schema supplies both the collection and the template.
		SearchResponseDAO sr = getUniqueValueList(s, type, entityName, field, prefix, num, user);
		return sr.getValueList(prefix, num);
	}

	/** The values of a field that start with prefix, each as "value&&&count". */
	public java.util.Collection<String> listValuesForField(LunaCollectionId lcid, entityType type,
			String entityName, String field, String prefix, int num, User user) throws Exception {
		Schema schema = getSchema(lcid);
		// Without a schema the search runs with no template; a null prefix is treated as empty.
		SearchResponseDAO sr = searcher.getUniqueValueList(lcid, schema == null ? null : schema.getTemplate(), type, entityName, field,
				StringUtils.defaultString(prefix), num);
		return sr.getValueList(StringUtils.defaultString(prefix), num);
	}

	/**
	 * The authority (independent) records of an entity whose field starts with prefix, each as
	 * "value&&&id", the value cut to maxLenDisplay characters.
	 */
	public java.util.Collection<String> listValuesForEntity(LunaCollectionId lcid, String entityName, String field, String prefix,
			int num, int maxLenDisplay, User user) throws Exception {
		List<String> values = new ArrayList<String>();
		// An empty prefix or "*" lists the entity's authority records unfiltered. Otherwise the
		// prefix is escaped and a wildcard appended, so "Old Mill" becomes field:Old\ Mill*.
		String q = StringUtils.isEmpty(prefix) || "*".equals(prefix) ? null : field + ":" + escapeQueryValue(prefix) + "*";
		SearchResponseDAO sr = findRecords(lcid, entityType.Independent, entityName, q, Arrays.asList(SearchDAO.INTERNAL._ID.toString(), field),
				null, null, 0, num);
		for (int i = 0; sr != null && i < sr.size(); i++) {
			Map<String, java.util.Collection<Object>> m = sr.getResults(i);
			// The id is returned without its type prefix.
			String id = CollectionTools.stripType(entityType.Independent, String.valueOf(m.get(SearchDAO.INTERNAL._ID.toString()).iterator().next()));
			String value = null;
			for (String key : m.keySet()) { // the index's value map has no entrySet
				if (!key.equals(SearchDAO.INTERNAL._ID.toString()) && m.get(key) != null && !m.get(key).isEmpty()) {
					value = String.valueOf(m.get(key).iterator().next());
				}
			}
			// abbreviate refuses widths under 4, hence the floor. "Harbour Street Bridge" with 10
			// becomes "Harbour...", and with id 42 the entry is "Harbour...&&&42".
			if (value != null) values.add(StringUtils.abbreviate(value, Math.max(4, maxLenDisplay)) + "&&&" + id);
		}
		return values;
	}

	private static String escapeQueryValue(String value) {
		if (value == null) return null;
		// A null value stays null.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			// A backslash goes before every query special character and before whitespace, so "a
			// b:c" becomes "a\ b\:c".
			if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	private static String xpathLiteral(String value) {
		// Single quotes are used when the value has none, double quotes when it has no double
		// quote.
		if (value.indexOf('\'') < 0) return "'" + value + "'";
		if (value.indexOf('"') < 0) return "\"" + value + "\"";
		// A value with both kinds is split at each single quote and joined by concat: a'b"c
		// becomes concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/** Splits a library query ("name=value AND other|value ...") into its clauses, '=' made ':'. */
	public List<String> parseTerms(String query) {
		// Example: "title=cat AND field_x|dog" gives "title:cat AND " and "field_x|dog". Only the
		// last clause has a trailing " AND" or " OR" cut.
		List<String> terms = new ArrayList<String>();
		// Any run of letters, digits or underscores followed by '=', '|' or '^' starts a new
		// clause, including a bare operator with no name.
		final String REGEX_OPERATOR_DEFINITION = "[a-zA-Z0-9_]*[=\\|\\^]{1}";
		final Pattern OPERATOR_DEFINITION = Pattern.compile(REGEX_OPERATOR_DEFINITION, Pattern.CASE_INSENSITIVE);
		if (query!=null) {
			Matcher matcher = OPERATOR_DEFINITION.matcher(query);
			int lastStart = 0;
			while(matcher.find()) {
				// Text before the first operator match becomes a clause of its own only when it is
				// not empty.
				if (lastStart < matcher.start()) {
					String currentMatch = query.substring(lastStart, matcher.start()).replace("=", ":");

					terms.add(currentMatch);
				}
				lastStart = matcher.start();
			}
			// The tail from the last match to the end is trimmed before its trailing operator word
			// is checked.
			String currentMatch = query.substring(lastStart, query.length()).replace("=", ":").trim();
			if (currentMatch.endsWith(" AND")) terms.add(currentMatch.substring(0,currentMatch.length()-4));
			else if (currentMatch.endsWith(" OR")) terms.add(currentMatch.substring(0,currentMatch.length()-3));
			else terms.add(currentMatch);
		}
		return terms;
	}

	//************* BACKGROUND JOBS ***************

	/** The folder of the background jobs' logs (<name>-<id>.log). */
	protected String jobLogDir = System.getProperty("java.io.tmpdir") + "/editor-jobs";
	/**
	 * One worker thread, so submitted tasks run strictly one after another in submission order.
	 */
	private final ExecutorService jobs = Executors.newSingleThreadExecutor();

	public void setJobLogDir(String jobLogDir) {
		this.jobLogDir = jobLogDir;
	}

	/** Runs the task in the background, one job after the other; returns the job's id (its log is <name>-<id>.log). */
	public String registerEvent(final String name, final GenericTask task) {
		// The id is the registration time in milliseconds; getJobLog finds the log by it.
		final String id = Long.toString(System.currentTimeMillis());
		// The log object is made at registration, so the log name is fixed before the task starts.
		final LogObject logObj = new LogObject(jobLogDir, name + "-" + id, false);
		jobs.submit(new Runnable() {
			public void run() {
				// A failing task is logged to both logs and does not stop the tasks queued after
				// it.
				try {
					task.execute(logObj);
				} catch (Exception e) {
					log.error("job " + name + "-" + id, e);
					logObj.log("failed: " + e);
				}
			}
		});
		return id;
	}


	// this submits a job list
	public String registerEvent(String name, ArrayList<GenericTask> jobs) throws org.quartz.SchedulerException {
		// The scheduler is created and started lazily, under the same lock shutdown uses. In this
		// method jobs is the task list, not the executor field.
		synchronized (this) {
			if (sched == null) {
				sched = schedFact.getScheduler();
				sched.start();
			}
		}
		org.quartz.Scheduler s = getScheduler();
		String id = Long.toString(java.lang.System.currentTimeMillis());
		org.quartz.JobDetail jd =	new org.quartz.JobDetail(name+"-"+id, "generic", AsyncJob.class);
		// Durable, so the job stays stored in the scheduler after its trigger has fired.
		jd.setDurability(true);
		jd.getJobDataMap().put("JOBS", jobs);
		jd.getJobDataMap().put("ID", id);
		jd.getJobDataMap().put("applicationContext", getApplicationContext());
		// A single firing five seconds after registration.
		org.quartz.Trigger trigger = new org.quartz.SimpleTrigger("trigger1",	"group1",	new Date(java.lang.System.currentTimeMillis() + 5000));
		s.scheduleJob(jd, trigger);
		return id;
	}

	// ********* LIBRARY (VIEWER) EXPORT ******************//
	protected com.selmevia.publisher.distribution.exporter.MediaCollectionExporter mediaCollectionExporter;

	public com.selmevia.publisher.distribution.exporter.MediaCollectionExporter getMediaCollectionExporter() {
		return mediaCollectionExporter;
	}

	@javax.annotation.Resource(name = "mediaCollectionExporter")
	public void setMediaCollectionExporter(com.selmevia.publisher.distribution.exporter.MediaCollectionExporter mediaCollectionExporter) {
		this.mediaCollectionExporter = mediaCollectionExporter;
	}

	/** Removes every record of the collection from the library's index. */
	public void purgeLunaIndex(LunaCollectionId lcid, User user) {
		// When login fails, nothing is purged and nothing is reported.
		if (mediaCollectionExporter.login()) {
			log.info("EDITOR: purging the library index of " + lcid + " for " + (user == null ? null : user.getUsername()));
			mediaCollectionExporter.deleteRecordsByCollection(lcid.toString());
		}
	}

	/** Sends the collection's media, as the search index holds them, to the library in batches of batchSize, then commits. */
	public void addToLunaIndex(LunaCollectionId lcid, User user, int batchSize) throws Exception {
		// Nothing is sent when login fails.
		if (!mediaCollectionExporter.login()) return;
		long total = 0;
		// the media no record links, then the linked ones: one document per record, the record its object (as MediaRecordMapper)
		for (entityType type : new entityType[] { entityType.Media, entityType.InscribeMedia }) {
			// Media standing alone are sent first, then the linked ones, each type paged from 0 in
			// steps of batchSize. batchSize must be above zero, or start never moves past the
			// total.
			int start = 0;
			SearchResponseDAO sr;
			// do-while, so each type makes at least one request even when it has no documents.
			do {
				sr = findRecords(lcid, type, null, null, null, null, null, start, batchSize);
				List<com.selmevia.publisher.common.domain.PublisherMedia> batch = new ArrayList<com.selmevia.publisher.common.domain.PublisherMedia>();
				for (int i = 0; i < sr.size(); i++) {
					Map<String, java.util.Collection<Object>> m = sr.getResults(i);
					com.selmevia.publisher.common.domain.PublisherMedia pm = new com.selmevia.publisher.common.domain.PublisherMedia();
					pm.setInstitutionId(lcid.getInstitutionId());
					pm.setCollectionId(Long.valueOf(lcid.getCollectionId()));
					pm.setUniqueCollectionId(String.valueOf(lcid.getUniqueCollectionId()));
					pm.setMediaId(Long.valueOf(String.valueOf(first(m, SearchDAO.INTERNAL._MEDIAID.toString()))));
					// A media standing alone is its own object; a linked media's object is the
					// record it belongs to.
					pm.setObjectId(type == entityType.Media ? pm.getMediaId() : Long.valueOf(String.valueOf(first(m, SearchDAO.INTERNAL._RECORDID.toString()))));
					for (String key : m.keySet()) { // the index's value map has no entrySet
						for (Object v : m.get(key)) pm.addField(key, v);
					}
					batch.add(pm);
				}
				// Empty pages are not sent.
				if (!batch.isEmpty()) mediaCollectionExporter.bulkExport(batch);
				start += batchSize;
			} while (start < sr.totalNumFound());
			// Adds the total that the type's last response reported.
			total += sr.totalNumFound();
		}
		// One commit, after both types have been sent.
		mediaCollectionExporter.commit();
		log.info("EDITOR: " + total + " media of " + lcid + " sent to the library index");
	}

	/** The log of a job that registerEvent started, by the job's id; null when there is none. */
	public java.io.File getJobLog(String id) {
		// Scans the log folder and returns the first file ending in "-<id>.log". A missing folder
		// makes listFiles return null, and the method returns null.
		java.io.File[] logs = new java.io.File(jobLogDir).listFiles();
		for (int i = 0; logs != null && i < logs.length; i++) {
			if (logs[i].getName().endsWith("-" + id + ".log")) return logs[i];
		}
		return null;
	}

	// ********* FIND AND REPLACE ******************//
	public enum replaceMode {
		VALUE, ENTIREFIELD
	};

	public void findAndReplace(Schema s, entityType type, String entityName, String query,
			String findField, String findValue, String repValue,
			replaceMode mode, User user, LogObject logObj) throws Exception {

		int start = 0;
		int num = 100;

		// No type means Records.
		if (type==null) type = entityType.Record;
		java.util.Collection<String> ids = new ArrayList<String>();
		java.util.Collection<String> f = new ArrayList<String>();
		f.add(SearchDAO.INTERNAL._ID.toString());

		logObj.log("searching...");
		logObj.log("EDITOR: find&replace - "+s.getLunaCollectionId()+"["+type+":"+entityName+"] \n\tquery:"+query+"\n\tfind:"+findField+" ["+findValue+"]\n\t"+"repl:"+repValue+" mode:"+mode+" \n\tby:"+(user == null ? null : user.getUsername()));
		// Ids are gathered 100 at a time before any replacement, so saving and reindexing does not
		// change the pages being read.
		SearchResponseDAO sr = findRecords(s.getLunaCollectionId(), type, entityName,  query , f, null, null, start, num);
		log.info("TOTAL RESULTS:"+sr.totalNumFound());
		logObj.log(sr.totalNumFound() +" records found...\r\ncompiling results\r\n");
		while (start < sr.totalNumFound()) {
			for (int i=0; i < sr.size(); i++) {
				Map<String, java.util.Collection<Object>> m =  sr.getResults(i);
				String id = (String)m.get(SearchDAO.INTERNAL._ID.toString()).iterator().next();
				// The index id is cut after its first "-", which drops the type prefix.
				ids.add(id.substring(id.indexOf("-")+1));
			}

			start += num;
			sr = findRecords(s.getLunaCollectionId(), type, entityName,  query , f, null, null, start, num);
		}
		logObj.log("replacing...");
		// One note for every record changed, so the repository history shows the find value,
		// replace value and field.
		String note = "find and replace:"+findValue+" for "+repValue+" in "+findField;
		for (String id:ids){
			logObj.log(s.getLunaCollectionId()+": " + type.toString()+"-"+id);
			Record r = getRecord(s.getLunaCollectionId(), type, null, id, user, -1);
			// the record's pointer starts at its entity list: move it to the entity that holds the field
			r.moveToEntity(s.getTemplate().getEntityName(Template.cleanName(findField)));
			r.replaceValue(findField, findValue, repValue);
			// saveRecord writes and reindexes only the records whose document actually changed.
			this.saveRecord(s, type, id, r.getDocument(), user, note);
		}

		logObj.log("find and replace complete...");
	}

	//************* MEDIA ***************

	/** Deletes a media: its document is marked deleted and it leaves the index. */
	public boolean deleteMedia(LunaCollectionId lcid, String mediaId, User user) throws Exception {
		return deleteMedia(lcid, mediaId, user, true, true);
	}

	/** As deleteMedia, with or without removing it from the index, and with or without a commit of the index. */
	public boolean deleteMedia(LunaCollectionId lcid, String mediaId, User user, boolean removeFromIndex, boolean commit) throws Exception {
		// The media cache entry is dropped even when the repository reports nothing deleted. The
		// index delete is optional and its commit separate.
		mediaId = CollectionTools.stripType(entityType.Media, mediaId);
		boolean ret = getRepository().deleteRecord(lcid, entityType.Media, mediaId, user);
		synchronized (mediaCache) { mediaCache.remove(mediaId); }
		if (removeFromIndex)
			searcher.deleteRecord(entityType.Media, mediaId, commit);
		if (ret)
			getRepository().logEvent(lcid, entityType.Media, mediaId, "deleting media", user);
		return ret;
	}

	/** Deletes a record and the media linked to it, and their linked entry in the index. */
	public boolean deleteRecordAndMedia(LunaCollectionId lcid, String recordId, String mediaId, User user) throws Exception {
		// The record goes first: deleteRecord reindexes the media as unlinked, and deleting the
		// media below then removes it.
		boolean ret = deleteRecord(lcid, recordId, user);
		if (StringUtils.isNotEmpty(mediaId)) {
			// deleteMedia is called before ret is checked, so it runs even when the record delete
			// failed; the result is true only if both succeed.
			ret = deleteMedia(lcid, mediaId, user) && ret;
			// The linked index entry of this record and media pair is removed by its combined id
			// and committed.
			searcher.deleteByIds(Arrays.asList(CollectionTools.constructLunaMediaId(recordId, mediaId)), true);
		}
		return ret;
	}

	/** Makes the image of another media stand for this media (the caller saves the media). */
	public void updateMediaXmlReferenceImage(LunaCollectionId lcid, MediaVo mediaXml, String referenceMediaId, User user) {
		// Only the document changes; the caller saves it.
		mediaXml.setReferenceMediaId(CollectionTools.stripType(entityType.Media, referenceMediaId));
		mediaXml.setMetaInfo(user, "reference image set");
	}

	/** Lets a media show its own image again. */
	public void unlinkReferenceMedia(LunaCollectionId lcid, String mediaId, User user) throws Exception {
		MediaVo mediaXml = getMediaXml(lcid, mediaId, true);
		// Nothing is saved when the media is missing or has no reference set.
		if (mediaXml != null && mediaXml.getReferenceMediaId() != null) {
			mediaXml.setReferenceMediaId(null);
			mediaXml.setMetaInfo(user, "reference image removed");
			saveMedia(lcid, mediaXml, user, "Custom Thumbnail removed", true);
		}
	}

	/** Removes every field of a media (as a draft). */
	public void clearMediaFields(LunaCollectionId lcid, String mediaId, User user) throws Exception {
		MediaVo mediaVo = getMediaXml(lcid, mediaId, true);
		if (mediaVo != null) {
			mediaVo.removeAllFields();
			mediaVo.setMetaInfo(user, "fields cleared");
			// Saved as a draft (commit false): the index and media field list keep the old fields
			// until the draft is committed.
			saveMedia(lcid, mediaVo, user, "cleared media fields", false);
		}
	}

	/** The files (resolutions) of a media, with the image server addresses of the collection filled in. */
	public List<ImageResFile> getMediaInfoList(LunaCollectionId lcid, MediaVo mediaVo) {
		List<ImageResFile> files = mediaVo == null ? null : mediaVo.getMediaInfoList();
		Collection collection = getCollectionById(lcid);
		if (files != null && collection != null) {
			for (ImageResFile file : files) {
				// Only files without an address get one; a collection that is not cached leaves
				// the files as they are.
				if (file.getSpsUrl() == null) {
					// An empty media type is read as 0.
					file.setSpsUrl(collection.getSpsUrl(file.getFormat(), Integer.parseInt(StringUtils.defaultIfEmpty(mediaVo.getMediaType(), "0")),
							file.getResolutionSize()));
				}
			}
		}
		return files;
	}

	/** The media of a collection named by ids ("<record>-<media>" or a media id), as the index holds them. */
	public List<InscribeMedia> getMediaList(LunaCollectionId lcid, List<String> idList, User user) throws Exception {
		List<InscribeMedia> mediaList = new ArrayList<InscribeMedia>();
		if (idList == null) return mediaList;
		for (String id : idList) {
			// Splitting keeps empty tokens, so "-34" gives an empty record id and "34" a media id
			// alone.
			String[] ids = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, "-");
			String mediaId = ids.length > 1 ? ids[1] : ids[0];
			String recordId = ids.length > 1 ? ids[0] : null;
			// Ids with no media part are skipped.
			if (StringUtils.isEmpty(mediaId)) continue;
			// a media linked to records is indexed only as their InscribeMedia documents (with the record id)
			InscribeMediaSearchResult found = findRecordMedia(Arrays.asList(lcid), user, null, SearchDAO.INTERNAL._MEDIAID + ":" + mediaId
					+ (StringUtils.isEmpty(recordId) ? "" : " AND " + SearchDAO.INTERNAL._RECORDID + ":" + recordId), null, true, null, null, null, null, 0, 1);
			// The include clause, e.g. "_MEDIAID:34 AND _RECORDID:12" with the constants' names,
			// asks findRecordMedia for one row. Ids with no hit are left out.
			if (found.getMediaList() != null && !found.getMediaList().isEmpty()) {
				InscribeMedia media = found.getMediaList().get(0);
				mediaList.add(StringUtils.isEmpty(recordId) ? media : new InscribeMedia(lcid, recordId, media));
			}
		}
		return mediaList;
	}

	/** A page of the media named by composite ids (collection~...~record~media) across collections. */
	public InscribeMediaSearchResult getMediaList(List<String> ids, int start, int size, User user) throws Exception {
		List<InscribeMedia> page = new ArrayList<InscribeMedia>();
		// total counts the ids asked for, not the media found.
		int total = ids == null ? 0 : ids.size();
		// Reads from start until the page holds size entries or the ids run out. A negative start
		// counts from 0.
		for (int i = Math.max(0, start); ids != null && i < ids.size() && page.size() < size; i++) {
			String id = ids.get(i);
			LunaCollectionId lcid = InscribeMedia.getCollectionId(id);
			String recordId = InscribeMedia.getRecordId(id, true);
			String mediaId = InscribeMedia.getMediaId(id, true);
			// Each composite id becomes the "<record>-<media>" form, or "-<media>" without a
			// record, which the per-collection getMediaList reads.
			page.addAll(getMediaList(lcid, Arrays.asList((recordId == null ? "" : recordId) + "-" + mediaId), user));
		}
		return new InscribeMediaSearchResult(total, page);
	}

	/** Writes which media a record links to (its mediaList) and indexes the record again. */
	public void saveRecordMediaMapping(Schema schema, String recordId, List<String> mediaIds, User user) throws Exception {
		LunaCollectionId lcid = schema.getLunaCollectionId();
		// The mapping is a document with one media id element per media, each without its type
		// prefix.
		Document mapping = DocumentHelper.createDocument();
		org.dom4j.Element list = mapping.addElement(Record.MEDIALIST);
		for (String mediaId : mediaIds) {
			list.addElement(Record.MEDIAID).setText(CollectionTools.stripType(entityType.Media, mediaId));
		}
		getRepository().saveRecordMediaMapping(lcid, recordId, mapping);
		// The committed record is read back after the mapping is stored and reindexed with the
		// media documents found for its ids. Media ids with no stored media are left out of the
		// index entry.
		Record record = getRecord(lcid, recordId, user);
		if (record != null) {
			List<MediaVo> linked = new ArrayList<MediaVo>();
			for (String mediaId : record.getMappedMedias()) {
				MediaVo media = getMediaXml(lcid, mediaId, true);
				if (media != null) linked.add(media);
			}
			searcher.saveRecord(lcid, schema.getTemplate(), entityType.Record, recordId, record, new ArrayList<String>(), linked, null, user, true);
		}
		// The event is logged even when the record could not be read back.
		getRepository().logEvent(lcid, entityType.Record, recordId, "media mapping saved", user);
	}

	//************* LABELS ***************

	public List<Label> getLabelsByOwner(User user) throws Exception {
		// The user must not be null.
		return new com.selmevia.inscribe.service.MediaLabelService().getLabelsByOwner(user.getId());
	}

	/** The user's own and shared labels of the type. */
	public List<Label> getLabelsForUserByType(User user, Label.labelType type) {
		// A null user gets an empty list; a database error is rethrown unchecked.
		if (user == null) return new ArrayList<Label>();
		try {
			return new com.selmevia.inscribe.service.MediaLabelService().getLabelsForUser(user.getId(), type);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user's own and shared labels of the type on which the user has the permission. */
	public List<Label> getLabelsForUserByType(User user, Label.labelType type, Label.PERMISSION permission) {
		List<Label> labels = new ArrayList<Label>();
		// Keeps only the labels on which the label's own check grants this user the permission.
		for (Label label : getLabelsForUserByType(user, type))
			if (label.checkPermission(user.getId(), permission)) labels.add(label);
		return labels;
	}

	/** The ids of the user's labels that hold one of the media. */
	public List<String> getLabelIdsForObjectList(User user, String[] mediaIds) throws Exception {
		List<Integer> labelIds = new ArrayList<Integer>();
		// Only the user's DEFAULT labels are searched for the media.
		for (Label label : getLabelsForUserByType(user, Label.labelType.DEFAULT)) labelIds.add(label.getId());
		return new com.selmevia.inscribe.service.MediaLabelService().getLabelIdsForMedia(labelIds, mediaIds);
	}

	public void updateMediaLabel(User user, Label label) throws Exception {
		new com.selmevia.inscribe.service.MediaLabelService().updateLabel(label);
	}

	public void updateMediaLabelUsers(User user, int labelId, Map<String, BitSet> users) throws Exception {
		new com.selmevia.inscribe.service.MediaLabelService().updateUsers(labelId, users);
	}

	public void deleteLabel(int labelId, User user) throws Exception {
		new com.selmevia.inscribe.service.MediaLabelService().deleteLabel(labelId);
	}

	/**
	 * Bulk update media records with label.
	 */
	public void updateMediaLabel(Schema labelSchema, User user, List<String> activeMediaIds, String label, boolean isAdd) throws Exception {

		// The label entity, with a field "label" holding the name, serves as the template; each
		// saved label gets a copy of it.
		Element entity = new org.dom4j.tree.DefaultElement("entity");
		entity.addAttribute("name", "label");
		Element fieldElement = entity.addElement("field").addAttribute("name", "label");
		fieldElement.addElement("value").setText(label);
		String entityId = null;
		boolean isExistingRecord = false;
		// activeMediaIds are grouped by the collection part of each composite id, and each new
		// collection adds its cleaned id to the filter.
		Map<String, List<String>> collectionMediaMap = new HashMap<String, List<String>>();
		StringBuffer collectionFilter = new StringBuffer(SearchDAO.INTERNAL._COLLECTION.toString()+" :(");
		for (String id: activeMediaIds) {
			String iid = InscribeMedia.getCollectionIdString(id);
			if (collectionMediaMap.containsKey(iid)) {
				collectionMediaMap.get(iid).add(id);
			} else {
				List<String> mediaIdList = new ArrayList<String>();
				mediaIdList.add(id);
				collectionMediaMap.put(iid, mediaIdList); 
				collectionFilter.append(SolrRepositorySearcher.cleanCollectionId(iid));
				collectionFilter.append(" ");
			}
		}
		collectionFilter.append(")");
		// Matches only labels the user created with exactly this escaped name.
		String query = "label:"+escapeQueryValue(label) 
											+ " AND "+ SearchDAO.INTERNAL._RECORD_CREATED_BY.toString()+":"+user.getId();
		SearchResponseDAO labelResults = findRecords(null, entityType.Independent, "label", query, collectionFilter.toString(), null, null, null, 0, -1);
		if (labelResults!=null && labelResults.size() != 0) {
			int n = labelResults.size();
			for (int i=0; i < n; i++) {
				Map labelResult = labelResults.getResults(i);
				// The index id loses its "Independent-" prefix to become the label's record id.
				ArrayList<String> eid = (ArrayList) labelResult.get(SearchDAO.INTERNAL._ID.toString());
				entityId = StringUtils.replace(eid.get(0), entityType.Independent.toString() +"-", "");
				List<String> existingRelatedIds = (List<String>) labelResult.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
				String iid = SolrSearchResponse.getLunaCollectionId(labelResult);
				List<String> thisCollectionMediaIds = collectionMediaMap.get(iid);
				// A label found in a collection with none of the given media is left unchanged.
				if (thisCollectionMediaIds!=null) {
					for (String id: thisCollectionMediaIds) {
						String mediaId = InscribeMedia.getMediaId(id, true);
						String recordId = InscribeMedia.getRecordId(id, true);
						// Relations are stored as "<record>-<media>", so record 12 with media 34
						// gives "12-34", and a media alone gives "-34".
						id = (recordId == null? "":recordId) + "-"+ (mediaId == null ? "" : mediaId); 
						// Adding skips a relation that is already present; removing drops the
						// exact relation.
						if (isAdd) {
							if (!existingRelatedIds.contains(id)) existingRelatedIds.add(id);
						} else {
							existingRelatedIds.remove(id);
						}
					}
					// The collection is marked done, so the creation step below does not make a
					// second label there.
					collectionMediaMap.remove(iid);
					Element labelEntity = entity.createCopy();
					Element mediaRef = labelEntity.addElement("field").addAttribute("name", SearchDAO.INTERNAL._RELATED_ENTITY.toString());
					for (String id: existingRelatedIds) {
						mediaRef.addElement("value").setText(id);
					}	
					Schema schema = getSchema(iid);
					Record newRec = new Record(schema, entityType.Independent, labelEntity, entityId, user); //create independent entity w/o key entity
					ArrayList<String> related = new ArrayList<String>();
					// Written straight through, without saveRecord's validation, independent
					// extraction or change check.
					saveRecordInternal(schema, entityType.Independent, entityId, newRec.getDocument(), related, user, "saving entity");
				}
			}
		}
		
		// Collections left without an existing label get a new one only when adding.
		if (!collectionMediaMap.isEmpty() && isAdd) {
			for (String iid: collectionMediaMap.keySet()) {
				List<String> thisCollectionMediaIds = collectionMediaMap.get(iid);
				log.info("generating new id for independent entity");
				entityId = generateId(new LunaCollectionId(iid), entityType.Independent);
				Element labelEntity = entity.createCopy();
				Element mediaRef = labelEntity.addElement("field").addAttribute("name", SearchDAO.INTERNAL._RELATED_ENTITY.toString());
				for (String id: thisCollectionMediaIds) {
					String mediaId = InscribeMedia.getMediaId(id, true);
					String recordId = InscribeMedia.getRecordId(id, true);
					id = (recordId == null? "":recordId) + "-"+ (mediaId == null ? "" : mediaId); 
					mediaRef.addElement("value").setText(id);
				}	
				Schema schema = getSchema(iid);
				Record newRec = new Record(schema, entityType.Independent, labelEntity, entityId, user); //create independent entity w/o key entity
				newRec.setMetaInfo(user, "Creating new label");
				ArrayList<String> related = new ArrayList<String>();
				saveRecordInternal(schema, entityType.Independent, entityId, newRec.getDocument(), related, user, "saving entity");
			}
		}
	}

	
	public void deleteLabel(String label, Schema schema, User user) throws Exception {
		// The user must not be null. Only the user's own label of this exact name is looked up.
		String query = "label:"+escapeQueryValue(label) 
				+ " AND "+ SearchDAO.INTERNAL._RECORD_CREATED_BY.toString()+":"+user.getId();
		List<String> fields = new ArrayList<String>(1);
		fields.add(SearchDAO.INTERNAL._ID.toString());
		Map labelResult = findRecord(schema.getLunaCollectionId(), entityType.Independent, "label", query, fields, null, null);
		if (labelResult!=null && !labelResult.isEmpty()) {
			String labelId = (String) ((ArrayList) labelResult.get(SearchDAO.INTERNAL._ID.toString())).get(0);
			// The type-prefixed index id is passed, and deleteRecord strips the prefix.
			deleteRecord(schema.getLunaCollectionId(), entityType.Independent, labelId, user);
		}
	}

	/**
	 *  Get all labels used for a record or a media record.
	 */
	public List<String> getLabels(Schema schema, String recordId, String mediaId, boolean includeSystemLabel) throws Exception {
		List<String> labelNames = null;
		// Record 12 with media 34 gives "12-34", record 12 alone "12-", and media 34 alone "34".
		String relatedRecordId = "";
		if (StringUtils.isNotEmpty(recordId)) relatedRecordId += recordId+"-";
		if (StringUtils.isNotEmpty(mediaId)) relatedRecordId += mediaId;
		
		String query = SearchDAO.INTERNAL._RELATED_ENTITY.toString()+":\""+relatedRecordId+"\"";
		List<String> fields = new ArrayList<String>(1);
		fields.add("label");
		String filterQuery = SearchDAO.INTERNAL._COLLECTION.toString() + ":"+SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId().toString());
		SearchResponseDAO labelResults = findRecords(schema.getLunaCollectionId(), entityType.Independent, "label", query, filterQuery, fields, null, null, 0, -1);
		if (labelResults!=null && labelResults.size()>0) {
			labelNames = new ArrayList<String>();
			int n = labelResults.size();
			for (int i=0; i < n; i++) {
				Map labelResult = labelResults.getResults(i);
				if (labelResult!=null) {
					String label = (String)((ArrayList) labelResult.get(searcher.getInternalFieldName("label".toString(), schema.getTemplate(), entityType.Independent))).get(0);
					// A system label is kept only when includeSystemLabel is set; other labels are
					// always kept.
					if (includeSystemLabel && Project.isSystemLabel(label)
						|| !Project.isSystemLabel(label))
						labelNames.add(label);
				}
			}
		}
		// Null rather than an empty list when no label holds the object.
		return labelNames;
	}


	public void updateMedia(Schema schema, User user, String mediaId, String title,
			String description, String copyright, String tagValue, String status, boolean commit) throws Exception {
		// Missing media are ignored.
		MediaVo mediaVo = getMediaXml(schema.getLunaCollectionId(), mediaId, true);
		if (mediaVo!=null) {
			mediaVo.setTitle(title);
			mediaVo.setCopyright(copyright);
			mediaVo.setDescription(description);
			// The tag is given through addField. The status is replaced only when one is given.
			mediaVo.addField("tag", tagValue);
			if (status!=null) mediaVo.replaceStatus(status);
			mediaVo.setMetaInfo(user, "Media update");
			// commit chooses between a committed save, which is indexed, and a draft.
			this.saveMedia(schema.getLunaCollectionId(), mediaVo, user, "Updated media details",commit);
		}
	}
	
	//************* BATCHES AND FILTERS ***************

	public MediaBatch getMediaBatch(LunaCollectionId lcid, String batchId, User user) throws Exception {
		// commons-lang's isNumeric accepts the empty string, so the isEmpty test is needed before
		// parsing.
		if (!StringUtils.isNumeric(StringUtils.defaultString(batchId)) || StringUtils.isEmpty(batchId)) return null;
		return new MediaBatchService().getMediaBatchById(Long.parseLong(batchId), CollectionService.getCollectionById(lcid));
	}

	/** The batches of a collection: all of them for a record collection, the user's own in the media collection. */
	public List<MediaBatch> getMediaBatches(LunaCollectionId lcid, User user) {
		try {
			Collection collection = CollectionService.getCollectionById(lcid);
			if (collection == null) return new ArrayList<MediaBatch>();
			// In the default (media) collection a signed-in user sees only the user's own batches.
			// An unknown collection gives an empty list.
			if (collection.isDefault() && user != null)
				return new MediaBatchService().getMediaBatchesByUser(collection, user.getId());
			return new MediaBatchService().getMediaBatchesByCollection(collection);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user's saved search, or null when it is not the user's. */
	public Filter getFilter(int filterId, User user) throws Exception {
		Filter filter = new MediaFilterService().getFilter(filterId);
		// Null when the filter is missing, the user is null, or the filter belongs to another user
		// id.
		return filter == null || user == null || filter.getUserId() != user.getId() ? null : filter;
	}

	public List<Filter> getAllFiltersForUser(User user) throws Exception {
		// A null user gets an empty list.
		return user == null ? new ArrayList<Filter>() : new MediaFilterService().getFiltersByUser(user.getId());
	}

	/** The user's saved searches for the quick list of the thumbnail page. */
	public List<Filter> getFilterQuickListForUser(User user) {
		try {
			return getAllFiltersForUser(user);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	//************* UPLOADER: batches, data and authority files, media links ***************

	/**
	 * The records and media of an upload batch as the index holds them: each media of the batch
	 * with the record it is linked to (an InscribeMedia entry), then the batch's records and media
	 * that are not linked. With fileNames, only the media of those file names.
	 */
	public List<com.selmevia.orion.editor.domain.InscribeMediaRecord> getFullMediaRecords(String lcid, String batchId, List<String> fields,
			String[] fileNames, User user) throws Exception {
		LunaCollectionId lunaCollectionId = new LunaCollectionId(lcid);
		List<com.selmevia.orion.editor.domain.InscribeMediaRecord> list = new ArrayList<com.selmevia.orion.editor.domain.InscribeMediaRecord>();
		Collection collection = CollectionService.getCollectionById(lunaCollectionId);
		List<String> names = fileNames == null ? null : Arrays.asList(fileNames);
		// Matches documents whose media batch id or record batch id is the batch.
		String query = SearchDAO.INTERNAL._MEDIA_BATCHID + ":" + batchId + " " + SearchDAO.INTERNAL._RECORD_BATCHID + ":" + batchId;
		// Records are included only when no file names are given, since a file name filter
		// concerns media only.
		String filterQuery = SearchDAO.INTERNAL._TYPE + ":(" + entityType.InscribeMedia + " " + entityType.Media
				+ (names == null ? " " + entityType.Record : "") + ")";
		// Restricted field lists are copied and given the type and record id, which the loop below
		// needs.
		if (fields != null && !fields.isEmpty()) { // the type and record id tell records from media below
			fields = new ArrayList<String>(fields);
			fields.addAll(Arrays.asList(SearchDAO.INTERNAL._TYPE.toString(), SearchDAO.INTERNAL._RECORDID.toString()));
		}
		// The batch is read at once, from result 0 with length -1.
		SearchResponseDAO results = findRecords(lunaCollectionId, null, null, query, filterQuery, fields, null, null, 0, -1);
		for (int i = 0; results != null && i < results.size(); i++) {
			Map<String, java.util.Collection<Object>> values = results.getResults(i);
			String type = String.valueOf(first(values, SearchDAO.INTERNAL._TYPE.toString()));
			Object recordId = first(values, SearchDAO.INTERNAL._RECORDID.toString());
			InscribeMedia media = null;
			// Record hits carry no media; media hits are built and, with file names, kept only
			// when the name is listed.
			if (!entityType.Record.toString().equals(type)) {
				media = constructMedia(values, collection);
				if (names != null && !names.contains(media.getFileName())) continue;
			}
			// A field with one value is stored as that value, and one with several as a list copy.
			Map<String, Object> fieldValues = new LinkedHashMap<String, Object>();
			for (String key : values.keySet()) // the index's value map has no entrySet
				fieldValues.put(key, values.get(key).size() == 1 ? values.get(key).iterator().next() : new ArrayList<Object>(values.get(key)));
			list.add(new com.selmevia.orion.editor.domain.InscribeMediaRecord(recordId == null ? null : String.valueOf(recordId),
					lunaCollectionId, media, fieldValues));
		}
		return list;
	}

	/**
	 * Links each media of the batch to the records of the collection whose link field holds its
	 * file name (linkOption 1: the whole name, 2: the name without its extension, any other: either).
	 */
	public void applyLinking(int linkOption, String linkField, String lcid, String batchId, User user, Map<String, List> valueToMedia)
			throws Exception {
		// A mapping file, when given, replaces matching by file name entirely.
		if (valueToMedia != null) {
			applyLinkingByMappingFile(linkOption, linkField, lcid, batchId, user, valueToMedia);
			return;
		}
		// Each media is linked by its own name, and each call searches the batch again for that
		// name.
		for (InscribeMedia media : batchMedia(lcid, batchId, null))
			applySingleMediaLinking(media.getFileName(), linkOption, linkField, lcid, batchId, user);
	}

	/** Links the batch's media of one file name to the matching records; returns how many records. */
	public int applySingleMediaLinking(String fileName, int linkOption, String linkField, String lcid, String batchId, User user) throws Exception {
		List<InscribeMedia> media = batchMedia(lcid, batchId, fileName);
		// A file name with no media in the batch links nothing and returns 0.
		if (media.isEmpty()) return 0;
		List<String> values = new ArrayList<String>();
		// For "img01.tif", option 1 tries "img01.tif", option 2 "img01", and any other option
		// both. A name without a dot adds no short form.
		if (linkOption != 2) values.add(fileName);
		if (linkOption != 1 && fileName.contains(".")) values.add(fileName.substring(0, fileName.lastIndexOf('.')));
		return linkRecords(lcid, linkField, values, media, user);
	}

	/**
	 * Links media named in a mapping file (link field value, lower-cased, to file names) to the
	 * records of the collection whose link field holds the value.
	 */
	public void applyLinkingByMappingFile(int linkOption, String linkField, String lcid, String batchId, User user,
			Map<String, List> valueToMedia) throws Exception {
		List<InscribeMedia> batch = batchMedia(lcid, batchId, null);
		for (Map.Entry<String, List> e : valueToMedia.entrySet()) {
			List<InscribeMedia> media = new ArrayList<InscribeMedia>();
			// A batch media belongs to a mapping value when its exact file name is in that value's
			// list.
			for (InscribeMedia m : batch)
				if (e.getValue().contains(m.getFileName())) media.add(m);
			if (!media.isEmpty()) linkRecords(lcid, linkField, Arrays.asList(e.getKey()), media, user);
		}
	}

	private List<InscribeMedia> batchMedia(String lcid, String batchId, String fileName) throws Exception {
		// All media of the batch in the collection, read at once with length -1, filtered by exact
		// file name when one is given.
		String query = SearchDAO.INTERNAL._MEDIA_BATCHID + ":" + batchId;
		List<InscribeMedia> media = new ArrayList<InscribeMedia>();
		for (InscribeMedia m : findMedia(new LunaCollectionId(lcid), query, null, null, null, null, 0, -1).getMediaList())
			if (fileName == null || fileName.equals(m.getFileName())) media.add(m);
		return media;
	}

	/** Links the media to every record whose link field equals one of the values, ignoring case. */
	private int linkRecords(String lcid, String linkField, List<String> values, List<InscribeMedia> media, User user) throws Exception {
		LunaCollectionId lunaCollectionId = new LunaCollectionId(lcid);
		Schema schema = getSchema(lunaCollectionId);
		List<String> mediaIds = new ArrayList<String>();
		for (InscribeMedia m : media) mediaIds.add(String.valueOf(m.getMediaId()));
		int links = 0;
		// Each record id of the collection is read and checked, one by one.
		for (String id : getRepository().getIds(lunaCollectionId, entityType.Record)) {
			// Reads the committed record (draft false), with independents expanded.
			Record record = getRecord(lunaCollectionId, entityType.Record, null, id, user, -1, false);
			if (record == null || record.getDocument() == null) continue;
			for (Node value : record.getDocument().selectNodes("//field[@name='" + linkField + "']/value")) {
				// Values are trimmed and compared ignoring case. The first matching value links
				// the record, and break counts it once.
				if (containsIgnoreCase(values, value.getText().trim())) {
					// Media already linked are kept and new ones appended without duplicates.
					// saveRecordMediaMapping stores the list and reindexes the record.
					List<String> linked = record.getMappedMedias() == null ? new ArrayList<String>() : record.getMappedMedias();
					for (String mediaId : mediaIds)
						if (!linked.contains(mediaId)) linked.add(mediaId);
					saveRecordMediaMapping(schema, id, linked, user);
					links++;
					break;
				}
			}
		}
		return links;
	}

	private static boolean containsIgnoreCase(List<String> values, String value) {
		for (String v : values)
			if (v.equalsIgnoreCase(value)) return true;
		return false;
	}

	/** For each file name: 1 and its media id when a media of the batch has that name, else 0. */
	public com.selmevia.inscribe.domain.jaxb.FileImportStatusList getFileImportStatusList(long batchId, String[] fileNames) throws Exception {
		List<com.selmevia.inscribe.domain.FileImportStatus> statuses = new ArrayList<com.selmevia.inscribe.domain.FileImportStatus>();
		// Searches every collection for media of the batch, asking only for media id and file
		// name.
		SearchResponseDAO results = findRecords(null, null, null, SearchDAO.INTERNAL._MEDIA_BATCHID + ":" + batchId,
				SearchDAO.INTERNAL._TYPE + ":(" + entityType.Media + " " + entityType.InscribeMedia + ")",
				Arrays.asList(SearchDAO.INTERNAL._MEDIAID.toString(), MediaVo.INDEX_FIELD.FILENAME.toString()), null, null, 0, -1);
		// A null name list gives an empty status list. When several media share a name, the last
		// one found sets the status.
		for (String fileName : fileNames == null ? new String[0] : fileNames) {
			com.selmevia.inscribe.domain.FileImportStatus status = new com.selmevia.inscribe.domain.FileImportStatus(fileName, 0, 0);
			for (int i = 0; results != null && i < results.size(); i++) {
				Map<String, java.util.Collection<Object>> values = results.getResults(i);
				if (fileName.equals(String.valueOf(first(values, MediaVo.INDEX_FIELD.FILENAME.toString())))) {
					status.setStatus(1);
					status.setMediaId(Long.parseLong(String.valueOf(first(values, SearchDAO.INTERNAL._MEDIAID.toString()))));
				}
			}
			statuses.add(status);
		}
		return new com.selmevia.inscribe.domain.jaxb.FileImportStatusList(statuses);
	}

	/**
	 * Loads a data file saved in the collection's files (CSV through the csvjdbc driver; xls through
	 * its JDBC driver) into new records of the batch, one a row; the headings are field names or
	 * their display names. Returns how many records were saved; each refused row is logged.
	 */
	public int loadBatchDataFile(Schema schema, entityType type, String entityName, String fileName, User user,
			com.selmevia.orion.editor.jobs.LogObject logObj, long batchId, boolean autoEnable) throws Exception {
		logObj.log("loading datafile:" + fileName + "(" + schema.getLunaCollectionId() + ")");
		String file = getFileManager().getFullPath(schema.getLunaCollectionId(), fileName, null);
		String ext = com.selmevia.insight.core.utils.FileUtils.getFileExtension(fileName);
		if (!isValidDataFileExtension(ext))
			throw new Exception("Datafile is not a valid extension:" + ext);
		// Only csv and xls open; the other accepted extensions fail here.
		com.selmevia.orion.editor.importer.JDBCReader reader = openDataFile(file, ext, logObj);
		int count = 0;
		try {
			java.sql.ResultSet results = readDataFile(reader, fileName, logObj);
			org.apache.commons.collections.map.CaseInsensitiveMap displayToField = displayFieldToFieldMap(schema);
			com.selmevia.orion.editor.importer.JDBCLoader loader = new com.selmevia.orion.editor.importer.JDBCLoader(this, schema, results, file, logObj, batchId);
			// Any heading that contains the group separator switches every row to multi-value
			// mode, in which the structure check is skipped.
			boolean groups = false;
			for (int i = 1; i <= results.getMetaData().getColumnCount(); i++)
				groups |= results.getMetaData().getColumnName(i).contains(com.selmevia.orion.editor.support.CsvMapper.GROUP_SEP);
			if (!groups) loader.validateStructure(displayToField);
			while (loader.hasMore()) {
				try {
					// A refused row is logged with the loader's position minus one, and loading
					// goes on; only rows that return true are counted.
					boolean saved = groups ? loader.constructMultiValueRecord(user, autoEnable, displayToField)
							: loader.constructRecord(user, autoEnable, displayToField);
					if (saved) count++;
				} catch (Exception e) {
					logObj.log("Row #" + (loader.getCurrentPos() - 1) + ": " + e.getMessage());
				}
			}
		} finally {
			reader.close();
		}
		// The index is committed once, after every row.
		commitIndex();
		return count;
	}

	/**
	 * Loads a data file into new records of the authority (Independent entity) authorityName, one a
	 * row; the headings are the authority's field names or their display names. Returns how many.
	 */
	public int loadAuthorityFile(Schema schema, String authorityName, String fileName, User user,
			com.selmevia.orion.editor.jobs.LogObject logObj, long batchId) throws Exception {
		logObj.log("loading authority file:" + fileName + " into " + authorityName + "(" + schema.getLunaCollectionId() + ")");
		// Fails before opening the file when the template has no such authority.
		if (schema.getTemplate().getAuthorityEntity(authorityName) == null)
			throw new Exception("Not an authority of the collection: " + authorityName);
		String file = getFileManager().getFullPath(schema.getLunaCollectionId(), fileName, null);
		String ext = com.selmevia.insight.core.utils.FileUtils.getFileExtension(fileName);
		if (!isValidDataFileExtension(ext))
			throw new Exception("Datafile is not a valid extension:" + ext);
		com.selmevia.orion.editor.importer.JDBCReader reader = openDataFile(file, ext, logObj);
		org.apache.commons.collections.map.CaseInsensitiveMap displayToField = displayFieldToFieldMap(schema);
		int count = 0;
		int row = 0;
		try {
			java.sql.ResultSet results = readDataFile(reader, fileName, logObj);
			java.sql.ResultSetMetaData meta = results.getMetaData();
			while (results.next()) {
				row++;
				try {
					// Each row draws a new id before its fields are checked, so a refused row
					// still uses one up.
					Record record = new Record(schema, entityType.Independent, authorityName, generateId(schema.getLunaCollectionId(), entityType.Independent), user);
					// A batch id of 0 or below is not recorded.
					if (batchId > 0) record.addBatchId(batchId);
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						String field = meta.getColumnName(i).trim();
						// Headings are trimmed and may be display names; they are matched ignoring
						// case.
						if (displayToField.containsKey(field)) field = (String) displayToField.get(field);
						// Every column must belong to this authority, or the whole row is refused.
						if (!authorityName.equals(schema.getTemplate().getEntityName(field)))
							throw new Exception("Column " + meta.getColumnName(i) + " is not a field of " + authorityName);
						// Blank cells add nothing.
						if (StringUtils.isNotBlank(results.getString(i))) record.addField(field, results.getString(i));
					}
					record.validate(this); // saved as it is: saveRecord would move the authority's entity into a record of its own
					saveRecordInternal(schema, entityType.Independent, record.getId(), record, new ArrayList<String>(), user, "loading authority from " + fileName, true, true);
					count++;
				} catch (Exception e) {
					logObj.log("Row #" + row + ": " + e.getMessage());
				}
			}
		} finally {
			reader.close();
		}
		commitIndex();
		return count;
	}

	/** A reader of the data file: csv through csvjdbc, xls through the xls JDBC driver. */
	private com.selmevia.orion.editor.importer.JDBCReader openDataFile(String file, String ext,
			com.selmevia.orion.editor.jobs.LogObject logObj) throws Exception {
		com.selmevia.orion.editor.importer.JDBCReader reader = new com.selmevia.orion.editor.importer.JDBCReader();
		// The extension is compared ignoring case; anything but csv or xls is refused.
		if (ext.equalsIgnoreCase("csv"))
			reader.configureCSV(file, ",");
		else if (ext.equalsIgnoreCase("xls"))
			reader.configureXLS(file);
		else
			throw new Exception("unsupported file extension:" + ext);
		return reader;
	}

	/** The rows of the data file; a missing JDBC driver (the xls one) is written to the import log. */
	private static java.sql.ResultSet readDataFile(com.selmevia.orion.editor.importer.JDBCReader reader, String fileName,
			com.selmevia.orion.editor.jobs.LogObject logObj) throws Exception {
		try {
			// A missing driver is also written to the import log, so the person who uploaded the
			// file sees it; the exception is still rethrown.
			return reader.getFileResults();
		} catch (ClassNotFoundException e) {
			logObj.log("No JDBC driver for " + fileName + ": " + e.getMessage());
			throw e;
		}
	}

	/** Display names of the template's fields to their field names. */
	private static org.apache.commons.collections.map.CaseInsensitiveMap displayFieldToFieldMap(Schema schema) {
		org.apache.commons.collections.map.CaseInsensitiveMap map = new org.apache.commons.collections.map.CaseInsensitiveMap();
		// Display names are trimmed and fields without one skipped; if two fields share a display
		// name, the later one wins.
		for (Map.Entry<String, String> e : schema.getTemplate().getFieldDisplayMap().entrySet())
			if (e.getValue() != null) map.put(e.getValue().trim(), e.getKey());
		return map;
	}

	// ********* getters/setters ******************//

	public RepositoryDAO getRepository() {
		return repository;
	}

	public void setRepository(RepositoryDAO repository) {
		this.repository = repository;
	}

	public SearchDAO getSearcher() {
		return searcher;
	}

	public void setSearcher(SearchDAO searcher) {
		this.searcher = searcher;
	}

	public SearchResponseDAO getUniqueValueList(Schema s, entityType type,
			String entityName, String field, String prefix, int num, User user) {
		// The schema supplies both the collection and the template.
		return searcher.getUniqueValueList(s.getLunaCollectionId(), s.getTemplate(), type, entityName, field, prefix, num);
	}

	public FileManagerDAO getFileManager() {
		return fileManager;
	}

	public void setFileManager(FileManagerDAO filemanager) {
		this.fileManager = filemanager;
	}

	/** Where supplemental files are downloaded from: the file path is appended as the parameter "path". */
	private String supplDownloadUrl;

	public void setSupplDownloadUrl(String supplDownloadUrl) {
		this.supplDownloadUrl = supplDownloadUrl;
	}

	/** The supplemental file (batch element) of a media by its id, or null. */
	public com.selmevia.inscribe.domain.MediaBatchElement getSupplElement(LunaCollectionId lcid, String mediaId, String supplId, User user) throws Exception {
		MediaVo media = getMediaXml(lcid, mediaId, true);
		// A media that is not stored, or has no batch id, has no supplemental files.
		if (media == null || media.getBatchId() == null) return null;
		Collection collection = getCollectionById(lcid);
		for (com.selmevia.inscribe.domain.MediaBatchElement element : getMediaManager().getSupplBatchElements(Long.parseLong(media.getBatchId()),
				Long.parseLong(media.getId()), lcid)) {
			// The batch element id is compared with supplId as text.
			if (String.valueOf(element.getBatchElementId()).equals(supplId)) return element;
		}
		return null;
	}

	/** The link a supplemental file is downloaded from (the storage's download address of its file). */
	public String getSupplDownloadLink(LunaCollectionId lcid, String mediaId, String supplId, User user) throws Exception {
		com.selmevia.inscribe.domain.MediaBatchElement element = getSupplElement(lcid, mediaId, supplId, user);
		if (element == null) throw new FileNotFoundException("No supplemental file " + supplId + " of media " + mediaId);
		String path = new java.io.File(element.getSrcFilePath(), element.getSrcFileName()).getPath();
		// A base without "?" gets "?path=", one with "?" gets "&path=". The path is URL-encoded as
		// UTF-8, so "/b/7/a b.pdf" becomes "%2Fb%2F7%2Fa+b.pdf".
		return supplDownloadUrl + (supplDownloadUrl.contains("?") ? "&" : "?") + "path=" + java.net.URLEncoder.encode(path, "UTF-8");
	}

	/** Deletes a supplemental file: its batch element, its file and its entry in the media XML (committed). */
	public void deleteSupplMedia(LunaCollectionId lcid, String mediaId, String supplId, User user) throws Exception {
		com.selmevia.inscribe.domain.MediaBatchElement element = getSupplElement(lcid, mediaId, supplId, user);
		if (element == null) throw new FileNotFoundException("No supplemental file " + supplId + " of media " + mediaId);
		MediaVo media = getMediaXml(lcid, mediaId, true);
		// The batch element is removed before the file, then the media's entry, and last the
		// committed save.
		MediaBatchService.deleteBatchElement(Long.parseLong(media.getBatchId()), element.getBatchElementId());
		new java.io.File(element.getSrcFilePath(), element.getSrcFileName()).delete();
		media.removeSupplMedia(supplId);
		saveMedia(lcid, media, user, "Supplemental file " + element.getSrcFileName() + " deleted", true);
	}

	/**
	 * Copies a supplemental file kept in cloud storage to the destination media; no collection here
	 * keeps its files in the cloud, so the copy is the local one (MediaManager.copySupplFile).
	 */
	public void copySupplFileInCloud(LunaCollectionId srcLcid, LunaCollectionId destLcid, long srcBatchId, long destBatchId,
			com.selmevia.inscribe.domain.MediaBatchElement srcElement, com.selmevia.inscribe.domain.MediaBatchElement destElement,
			MediaVo srcMedia, MediaVo destMedia, User user) throws Exception {
		com.selmevia.inscribe.service.MediaService mediaService = new com.selmevia.inscribe.service.MediaService();
		java.io.File copy = getMediaManager().copySupplFile(mediaService.getMediaById(srcLcid, Long.parseLong(srcMedia.getId())), srcElement,
				mediaService.getMediaById(destLcid, Long.parseLong(destMedia.getId())), destElement);
		MediaBatchService.updateBatchElement(destBatchId, destElement);
		// The destination media gets the new entry but is not saved here; the caller saves it.
		destMedia.addSupplMedia(copy.getName(), copy.length(), destElement, null, user, null, null);
	}

	/** The summary an AI job wrote into the media (its field "ai_generated_summary"), or null. */
	public String getGeneratedSummary(LunaCollectionId lcid, String mediaId) throws Exception {
		MediaVo media = getMediaXml(lcid, mediaId, true);
		// The field name is matched ignoring case.
		return media == null ? null : media.getFieldValueIgnoreCase("ai_generated_summary");
	}

	/** The media row of a media document, with its collection set. */
	public com.selmevia.inscribe.domain.Media constructMedia(MediaVo mediaVo, Collection collection, User user) throws Exception {
		com.selmevia.inscribe.domain.Media media = new com.selmevia.inscribe.service.MediaService().getMediaById(collection.getId(), Long.parseLong(mediaVo.getId()));
		// Null when MediaService has no such media; otherwise its collection id is set from the
		// collection passed in.
		if (media != null) media.setLunaCollectionId(collection.getId());
		return media;
	}

	/** A label the user may see, or null. */
	public Label getLabel(int labelId, User user) throws Exception {
		Label label = new com.selmevia.inscribe.service.MediaLabelService().getLabel(labelId);
		// Null when the label is missing, the user is null, or the label denies the user access.
		return label != null && user != null && label.hasAccess(user.getId()) ? label : null;
	}

	/** The user's system label of that kind (e.g. starred media), made on first use. */
	public Label getSystemLabelByUser(User user, Label.systemLabel systemLabel) throws Exception {
		com.selmevia.inscribe.service.MediaLabelService labels = new com.selmevia.inscribe.service.MediaLabelService();
		Label label = labels.getSystemLabel(user.getId(), systemLabel);
		// When the user has no such system label yet, one is inserted under the enum's name with
		// type SYSTEM and then read back.
		return label != null ? label : labels.getLabel(labels.insertLabel(user.getId(), systemLabel.name(), Label.labelType.SYSTEM));
	}

	/**
	 * Adds the media to the label, or takes them off (isAdd false); a label id of 0 or below makes
	 * a new label of the given name. Returns the label's id.
	 */
	public int updateMediaLabel(User user, List<String> mediaIds, int labelId, String labelName, Label.labelType type, boolean isAdd) throws Exception {
		com.selmevia.inscribe.service.MediaLabelService labels = new com.selmevia.inscribe.service.MediaLabelService();
		// A label id of 0 or below inserts a new label first, so the label exists even if the
		// permission check below then fails.
		if (labelId <= 0) labelId = labels.insertLabel(user.getId(), labelName, type);
		Label label = getLabel(labelId, user);
		// The label must be visible to the user and grant EDIT, or UnauthorizedException is thrown
		// before any media change.
		if (label == null || !label.checkPermission(user.getId(), Label.PERMISSION.EDIT))
			throw new UnauthorizedException("No access to label " + labelId);
		labels.updateMedia(labelId, mediaIds, isAdd);
		return labelId;
	}
}
