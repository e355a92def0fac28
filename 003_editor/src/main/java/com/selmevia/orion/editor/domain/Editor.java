package com.selmevia.orion.editor.domain;

import com.selmevia.collection.mediacreation.domain.Collection;
import com.selmevia.collection.mediacreation.domain.ImageResFile;
import com.selmevia.collection.mediacreation.domain.Lps;
import com.selmevia.collection.mediacreation.domain.Media;
import com.selmevia.collection.mediacreation.service.CollectionService;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.LogUtils;
import com.selmevia.orion.editor.domain.Schema.entityType;
import com.selmevia.orion.editor.importer.JDBCLoader;
import com.selmevia.orion.editor.importer.JDBCReader;
import com.selmevia.orion.editor.jobs.AsyncJob;
import com.selmevia.orion.editor.jobs.GenericTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.jobs.WatchJob;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.lucene.SolrSearchResponse;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.FileManagerDAO;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.orion.editor.support.RepositoryDAO;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.context.ApplicationContext;


public class Editor
{
	public static final String BASE = "/editor/e";
	public static final String ROOT = "/editor";
																																											
	protected LogUtils log = new LogUtils(this.getClass().getCanonicalName());

	private RepositoryDAO repository;
	private FileManagerDAO fileManager;

	protected int defaultResultsSize = 25;
	protected List<Collection> collectionCache = null;
	
	 protected HashMap<String, Document> recordCache = new HashMap<String, Document>();
	 protected static HashMap<String, InscribeMedia> mediaCache = new HashMap<String, InscribeMedia>();
	 protected Hashtable<String, List<String>> collectionMediaFields = new Hashtable<String, List<String>>();

	// create the scheduler
	org.quartz.SchedulerFactory schedFact = new org.quartz.impl.StdSchedulerFactory();
	org.quartz.Scheduler sched = null;


	// application context
	static private ApplicationContext applicationContext;

	protected SearchDAO searcher;
	protected MediaGeneratorDAO mediaGenerator;
	protected MediaManagerDAO mediaManager;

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
	
	public java.util.Collection<String> listCategories(String cid){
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


	public boolean isValidDataFileExtension(String ext) {
		if (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("tab")
				|| ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("csv")
				|| ext.equalsIgnoreCase("xls"))
				return true;
		else
			return false;
	}


	public void loadDataFile(Schema schema, entityType type, String entityName,
			String fileName, User user, LogObject logObj) throws Exception {
		//entityName is ignored 

		logObj.log("loading datafile:" + fileName + "(" + schema.getIID() + ")");
		String file = this.getFileManager().getFullPath(schema.getIID(), fileName, null);

		String ext = FileUtils.getFileExtension(fileName);
		if (!isValidDataFileExtension(ext))
			throw new Exception("Datafile is not a valid extension:" + ext);

		if (ext.equalsIgnoreCase("csv") || ext.equalsIgnoreCase("xls")) {

			// use a JDBC loader
			try {
				JDBCReader reader = new JDBCReader();
				if (ext.equalsIgnoreCase("csv"))
					reader.configureCSV(file, ",");

				logObj.log(StringUtils.join(schema.getFieldList(),", "));
				ResultSet results = reader.getFileResults();
				JDBCLoader loader = new JDBCLoader(this, schema, results, file, logObj);
				loader.validateStructure();

				ArrayList<String> cols = new ArrayList<String>();
				for (int i = 1; i <= results.getMetaData().getColumnCount(); i++) {
					cols.add(results.getMetaData().getColumnName(i));
				}
				log.debug(cols.toString());
				
				while (loader.hasMore())
					loader.constructRecord();
					
				results.close();
				reader.close();

			} catch (Exception e) {
				log.error("Error while processing  the import data file", e);
			}
		}
		else if (ext.equalsIgnoreCase("xml")){
			Document d = DocumentHelper.parseText(FileUtils.readFile(new File(file)));

			//matches record elements
			for (Element el: d.selectNodes("//descendant-or-self::*[self::"+ entityType.Record.toString() 
																				+ " or self::" + entityType.Record.toString().toLowerCase()
																				+ " or self::" + entityType.Record.toString().toUpperCase()
																				+ " or self::"+schema.getPrimaryEntityName()+"]")){
				el.detach();
				String id = el.attributeValue("id");
				if (StringUtils.isEmpty(id))
					id = generateId(schema.getIID());
				log.info("record id:"+id);
				Document n = DocumentHelper.createDocument(el);
				saveRecord(schema, entityType.Record, id, n, user, "loading record");
			}
		} else 
			throw new Exception("unsupported file extension:"+ext);
	}


	public enum replaceMode {
		VALUE, ENTIREFIELD
	};

	public Record getRecord(String iid, String id, User user) throws Exception {
		return getRecord(iid, entityType.Record, null, id, user, -1);
	}

	public Record getRecord(String iid, String id, User user, int version) throws Exception {
		return getRecord(iid, entityType.Record, null, id, user, version);
	}

	public int getDefaultResultsSize() {
		return this.defaultResultsSize;
	}

	public java.util.Collection<Element> listVersions(entityType type, String iid,
			String id, User user) throws FileNotFoundException {
		return getRepository().listVersions(type, iid, id, user);
	}

	public Category getCategory(String iid, String identifier, User user, int version) throws Exception {

		log.info("EDITOR: getting Category > " + iid + " --> " + identifier + "("+version+")");
		Document doc = getRepository().getRecord(iid, entityType.Category, null, identifier, user, version);
		return new Category(iid, identifier, doc);
	}

	
	public Record getRecord(String iid, entityType type, String entityName,
			String identifier, User user, int version) throws Exception {

		log.info("EDITOR: getting record > " + iid + " " + type.toString() +"["+entityName+"]"+ " --> " + identifier + "("+version+")");
		identifier = CollectionTools.stripType(type, identifier);

		Document doc = getRepository().getRecord(iid, type, entityName, identifier, user, version);
		java.util.Collection indies = getRepository().getSchema(iid).getEntitiesByType(entityType.Independent);

		for (Element indy:doc.selectNodes("//descendant-or-self::entity[@id!='']")){
			if (indies.contains(indy.attributeValue("name")) && !indy.attributeValue("id").equals(identifier)){
				Document indyDoc = getRepository().getRecord(iid, entityType.Independent, null, indy.attributeValue("id"), user);
				log.debug("rendering xml:"+indyDoc.asXML());
				Element p = indyDoc.getRootElement().element("entityList").element("entity");
				p.addAttribute("id", indy.attributeValue("id"));
				p.detach();
				indy.getParent().add(p);
				indy.detach();

			}
		}


		if (doc!=null) log.debug(BaseXMLDoc.prettyPrintXML(doc).toString());
	 
		if (!identifier.equals("new")){
			Document rel = getRepository().getRelationships (iid, type,entityName,identifier,user);
			if (rel!=null){
				Element relate = rel.getRootElement().element(Record.RELATIONS);
				relate.detach();
				doc.getRootElement().add(relate);	
			}
		}

		Record rec = new Record(getSchema(iid), identifier, doc, type);

		return rec;
	}


	public void mergeRecords(Schema s, entityType type, String entityName, String identifier, java.util.Collection<String> mergeIds, 
																		       User user, LogObject logObj) throws Exception{

		String query = "";
		String xpath ="";
		String parent = s.getParentEntityName(entityName);
		entityType pType = entityType.Record;
		if (parent!=null) pType = s.getEntityType(parent);
		if (pType==entityType.Record) parent ="";
		
		identifier = CollectionTools.stripType(type, identifier);
		for (String oldId:mergeIds){
			if (CollectionTools.stripType(type,oldId).equalsIgnoreCase(identifier)) continue; //null op case
			query += SearchDAO.INTERNAL._RELATED_ENTITY.toString() +":"+
						  escapeQueryValue(CollectionTools.constructId(type,oldId)) + " OR ";
			xpath += "@id="+xpathLiteral(CollectionTools.stripType(type,oldId))+" or ";
		}
		query = "("+query.substring(0,query.length()-3)+")";
		xpath = xpath.substring(0,xpath.length()-4);
	
		logObj.log ("merge Records: " + query);
		
		
		int start = 0;
		int num = 100;
		java.util.Collection<String> ids = new ArrayList<String>();
		java.util.Collection<String> f = new ArrayList<String>();
		f.add(SearchDAO.INTERNAL._ID.toString());

		logObj.log("searching...\r\n");	
		SearchResponseDAO sr = findRecords(s.getIID(), pType, parent, query, f, null, null, start, num);
		
		String iid = s.getIID();
		logObj.log(sr.totalNumFound() +" records found...\r\ncompiling results\r\n");
		while (start < sr.totalNumFound()) {
			for (int i=0; i < sr.size(); i++) {
				Map<String, java.util.Collection<Object>> m =  sr.getResults(i);
				String id = (String)m.get(SearchDAO.INTERNAL._ID.toString()).iterator().next();
				ids.add(CollectionTools.stripType(type, id));
			}
			
			start += num;
			sr = findRecords(s.getIID(), pType, parent,  query , f, null, null, start, num);
		}
		
		logObj.log("replacing entity relations ...\r\n");	
		for (String id:ids) {
			Record r = (Record) getRecord(iid,  pType,  entityName, id,  user, -1);
			
			String note = "";
			Document d = r.getDocument();
			log.info("xPath:"+xpath);
			log.info("MERGE:"+id);
			for (Element e:d.selectNodes("//descendant-or-self::entity[" + xpath + "]")){
				note += "replacing entity id:" + e.attributeValue("id")+ " for " +CollectionTools.constructId(type, identifier) + "\n";
				logObj.log (s.getIID() + ": " + CollectionTools.constructId(pType,id)+"\r\n");
				
				Element p = e.getParent();
				 e.detach();
				Element eR = p.addElement("entity");
				 eR.addAttribute("id", identifier);
				 eR.addAttribute("name", entityName);
			}
			
			saveRecord(s, pType,id,d,user, note);
		}
		
		
		//cleanup
		for (String oldId:mergeIds){
			if (CollectionTools.stripType(type,oldId).equalsIgnoreCase(identifier)) continue; //null op case
			logObj.log("deleting:"+ CollectionTools.constructId(type, oldId));
			deleteRecord(iid, type, CollectionTools.stripType(type, oldId), user);
		}

		logObj.log("merge records complete...\r\n");	
		log.info("merge:COMPLETE");
		
	}
	
	public Record saveRecord(Schema s, entityType type, String identifier,
			Document record, User user, String action) throws Exception {

		return saveRecord(s, type, identifier, record, user, action, true);
	}
		

	public Record saveRecord(Schema s, entityType type, String identifier,
			Document record, User user, String action, boolean rotate) throws Exception {
		String iid = s.getIID();
		log.info("EDITOR: saving record - " + iid + " "+type.toString()+" > " + identifier);

		if (identifier.equals("new")) { 
			identifier = generateId(iid,type);
			record.getRootElement().element("itemID").setText(identifier);
		}
			
		identifier = CollectionTools.stripType(type, identifier);
		
		Record r = new Record(s, identifier, record, type);
		r.validate(this);
		
		//keep up with independents that are added into the mix.
		ArrayList<String> related = new ArrayList<String>();

		
		String start = s.getPrimaryEntityName();
		if (type!=entityType.Record) start = r.getRootEntityName();
		
		//validate only top level schema
		if (type.equals(entityType.Record))
			CollectionTools.validateRecord(getRepository().getSchema(iid).getDocument(), record);
		
		//process independents - depth backward!
		List<Element> indies = s.getDocument() .selectNodes("//descendant-or-self::entity[@eType='"+entityType.Independent.toString()+"']");		
	
		for (int i=indies.size()-1; i >= 0; i--){
			Element indy = indies.get(i);
			String eName = indy.attributeValue("name");
			for (Element entity:record.selectNodes("//descendant-or-self::entity[@name='"+eName+"']")){
				log.info("saving indy:"+eName);
				if (entity.elements().size() == 0 || !eName.equals(entity.attributeValue("name")) || eName.equals(start)){
					continue;
				}
				
				try{
					log.debug(entity.asXML());
					String id = "";
					Record oldRec = null;
	
					boolean found = false;
					
					if (entity.attributeValue("id") == null){
						String dig = CollectionTools.encrypt(entity);
						Map resp = findRecord(s.getIID(), entityType.Independent, indy.attributeValue("name"),
								SearchDAO.INTERNAL._DIGEST.toString()+":"+dig+" ", null, null, null);
						if (resp!=null) {
							ArrayList<String> eid = (ArrayList) resp.get(SearchDAO.INTERNAL._ID.toString());
							id = StringUtils.replace(eid.get(0), entityType.Independent.toString() +"-", "");
							found = true;
							log.info("mapping id:" + id + " to digest" +dig);
						} else {
							log.info("generating new id for independent entity");
							id = generateId(iid);
						} 
					} else {
						id = entity.attributeValue("id");
						try{
							oldRec = new Record(s, id, getRepository().getRecord(iid, entityType.Independent, null, entity.attributeValue("id"), user));
						} catch (FileNotFoundException fnf){
							//ok, file does not exist
						}
					}
	
					entity.attributeValue("id", id);
					entity.getParent().addElement("entity").addAttribute("id", id).addAttribute("name", eName);
					
					entity.detach(); //remove it, so we can save w/o causing recursion.
					Record newRec = (Record)new Record(s, entityType.Independent, entity, id, user); //create independent entity w/o key entity
					newRec.setModInfo(user, action);
	
					log.debug("found:" + found+"\n\t"
							+"ref:"+entity.attributeValue("id")+"\n\t"
							+"name:"+entity.attributeValue("name")+"\n\t"
							+"txt:"+entity.getTextTrim());
	
					if (!found){
						if (oldRec!=null){ 
							if (CollectionTools.recordsDifferent(oldRec.getDocument(), newRec.getDocument())) 
								saveRecordInternal(s, entityType.Independent, id, newRec.getDocument(), related, user, "updating entity");
						} else {
							if (entity.elements().size() > 0) 
								saveRecordInternal(s, entityType.Independent, id, newRec.getDocument(), related, user, "saving entity");
						} 
					} 
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	
		//clean out 0-length entities
		for (Element entity:record.selectNodes("//descendant-or-self::entity[not(@id) and not(node())]")){
			entity.detach();
		}
		r.setModInfo(user, action);
	
		Document newdoc = null;	
		try{	
			newdoc = this.getRepository().getRecord(iid, type, null, identifier, user); 
		} catch (FileNotFoundException fnf){
			//leave newdoc null, file does not yet exist.
		}
	//if record has changed, save and update index. otherwise skip out
		if (newdoc== null || CollectionTools.recordsDifferent(newdoc, r.getDocument())){
			
			String msg = (newdoc==null)?"saving record":"updating record";
			if (action!=null) msg = action + " - " + msg;
			Document n = saveRecordInternal(s, type, identifier, r.getDocument(), related, user, msg, rotate);
			Record rec = new Record(getSchema(iid), identifier, n, type);
			return rec;
		} else {
  			return new Record(getSchema(iid), identifier, record, type);
		}
	}
	
	
	private Document saveRecordInternal(Schema s, entityType type, String identifier, Document d, List<String> related, User user, String msg) throws Exception {
		return saveRecordInternal(s, type, identifier, d, related, user, msg, true);
	}
		
	
	private Document saveRecordInternal(Schema s, entityType type, String identifier, Document d, List<String> related, User user, String msg, boolean rotate) throws Exception {
		Document n = this.getRepository().saveRecord(s.getIID(), type, identifier, d, user, true, rotate).getDocument();
		searcher.saveRecord(s,type,identifier,d, related, user);			
		this.getRepository().logEvent(s.getIID(), type,identifier,msg,user);	
		return n;
	}
	
	
	public boolean deleteRecord(String iid, String identifier, User user) throws Exception {
		return deleteRecord(iid, entityType.Record, identifier,user);
	}


	public boolean deleteRecord(String iid, entityType type, String identifier, User user) throws Exception {
		identifier = CollectionTools.stripType(type, identifier);
		
		boolean ret = this.getRepository().deleteRecord(iid,type, identifier, user);
		searcher.deleteRecord(this.getSchema(iid), type, identifier,true);
		if (ret) 
			this.getRepository().logEvent(iid, type,identifier,"deleting record",user);	
		
		return ret; 
		
	}

	
	public boolean unDeleteRecord(String iid, String identifier, User user) throws Exception {
		unDeleteRecord(iid, entityType.Record, identifier, user);
		return true;
	}


	public void unDeleteRecord(String iid, entityType type, String identifier, User user) throws Exception {
		Document rec = this.getRepository().unDeleteRecord(iid,type, identifier, user);
		if (rec!=null) 
			this.getRepository().logEvent(iid, type,identifier,"un-deleting record",user);	
	}


	public String generateId(String iid) throws Exception {
		return this.getRepository().generateId(iid, entityType.Record);	
	}

	
	public String generateId(String iid, entityType type) throws Exception {
		return this.getRepository().generateId(iid, type);	
	}

	
	public String getCollectionName(String iid) {
		return this.getRepository().getCollectionName(iid);
	}


	public void initialize() throws Exception {
		// load collections by iid
		Hashtable<String, Collection> collectionMap = (Hashtable<String, Collection>) (Hashtable) MediaServiceFacade.getInstance().getAllCollections();
		if (collectionMap != null && !collectionMap.isEmpty()) {
			collectionCache = new ArrayList<Collection>(collectionMap.size());
			for (String collectionId : collectionMap.keySet()) {
				collectionCache.add(collectionMap.get(collectionId));
				getRepository().initialize(collectionMap.get(collectionId));
			}
		}

		getFileManager().initializeManager();

		sched = schedFact.getScheduler();
		sched.start();
		searcher.initialize();
		
		// initialize the media fields along with collections
		for (String collectionId : collectionMap.keySet()) {
			String iid = collectionMap.get(collectionId).getCollectionIdString();
			List<String> mediaFieldList = getAllMediaFields(iid);
			if (mediaFieldList != null && !mediaFieldList.isEmpty()) {
				collectionMediaFields.put(iid, mediaFieldList);
			}
		}
		
		
		if (this.getWatchDir()!=null){
			org.quartz.Trigger trigger = new org.quartz.CronTrigger("watchTrigger", "cron", "10 * * * * ?");
			org.quartz.JobDetail jd = new org.quartz.JobDetail("watchJob", "watchGroup", WatchJob.class);
			jd.setDurability(true);
			jd.getJobDataMap().put("applicationContext", getApplicationContext());
			sched.scheduleJob(jd, trigger);
		}
	}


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
		searcher.shutdown();	
		getRepository().shutdown();
	}

	
	public Schema getSchema(String iid, int version) throws Exception {
		return getRepository().getSchema(iid, version);
	}
	
	
	public Schema getSchema(String iid) throws Exception {
		return getRepository().getSchema(iid, -1);
	}

	public MediaVo getMediaXml(String iid, String mediaId, boolean showCommitted) throws Exception {
		if (StringUtils.isNumeric(mediaId)) 
			return getRepository().getMedia(iid, mediaId, showCommitted);
		return getRepository().getMedia(iid, CollectionTools.stripType(Schema.entityType.Media, mediaId), showCommitted);
	}


	public Record createNewRecord(String iid) throws Exception {
		return createNewRecord(this.getRepository().generateId(iid, entityType.Record));
	}


	public Record createNewRecord(Schema s, entityType type, String eName, String id, User user) throws Exception {
		Record r = new Record(s, type, eName, id, user);
		return r;
	}


	public java.util.Collection<String> listCollections() {
		return (java.util.Collection<String>) (java.util.Collection) this.getRepository().listCollections();
	}



	public void saveSchema(Schema s, String iid, User user, String action) throws Exception {
		saveRecord(s, entityType.Schema, null, s.getDocument(), user, action);
	}
	
	public void saveRecord(Schema s, Record r, User user, String action) throws Exception {
		saveRecord(s, r.type, r.getId(), r.getDocument(), user, action);
	}

	public void saveRecord(Schema s, Record r, User user, String action, boolean rotate) throws Exception {
		saveRecord(s, r.type, r.getId(), r.getDocument(), user, action, rotate);
	}
	
	public void saveMedia(Schema schema, MediaVo mediaVo, User user, String mediaLog, boolean commit) throws Exception {
		Document mediaXml = mediaVo.getDocument();
		getRepository().saveRecord(schema.getIID(), entityType.Media, mediaVo.getId(), mediaXml, user, commit);
		if ((mediaLog!=null)&&(mediaLog.length()>0))
			getRepository().logEvent(schema.getIID(), entityType.Media, mediaVo.getId(), mediaLog, user);
		if (commit)
			searcher.saveMedia(schema, mediaVo.getId(), mediaVo, user, true);
		if (commit && mediaVo.getFieldMap()!=null) {
			List<String> cachedMediaFields = collectionMediaFields.get(schema.getIID());
			if (cachedMediaFields == null) {
				cachedMediaFields = new ArrayList<String>();
				collectionMediaFields.put(schema.getIID(), cachedMediaFields);
			}
			for (String fieldname: mediaVo.getFieldMap().keySet()) {
				if (!cachedMediaFields.contains(MediaVo.getSolrInternalFieldName(fieldname)+"_s")) {
					cachedMediaFields.add(MediaVo.getSolrInternalFieldName(fieldname)+"_s");
				}
			}
		}
	}

	public void updateMediaStatus(Schema schema, User user, List<String> mediaIdList, String newStatus) throws Exception {
		for (String id: mediaIdList) {
			MediaVo mediaVo = getMediaXml(schema.getIID(), id, true);
			if (mediaVo!=null) {
				mediaVo.replaceStatus(newStatus);
				mediaVo.setModInfo(user, "status change");
				this.saveMedia(schema, mediaVo, user, "updated media status", true);
			}
		}
	}
		
	
	/**
	 * Bulk update media records with label.
	 */
	public void updateMediaLabel(Schema labelSchema, User user, List<String> activeMediaIds, String label, boolean isAdd) throws Exception {

		Element entity = new org.dom4j.tree.DefaultElement("entity");
		entity.addAttribute("name", "label");
		Element fieldElement = entity.addElement("field").addAttribute("name", "label");
		fieldElement.addElement("value").setText(label);
		String entityId = null;
		boolean isExistingRecord = false;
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
				collectionFilter.append(SolrRepositorySearcher.cleanIID(iid));
				collectionFilter.append(" ");
			}
		}
		collectionFilter.append(")");
		String query = "label:"+escapeQueryValue(label) 
											+ " AND "+ SearchDAO.INTERNAL._USER.toString()+":"+escapeQueryValue(user.getUser());
		SearchResponseDAO labelResults = findRecords(null, Schema.entityType.Independent, "label", query, collectionFilter.toString(), null, null, null, 0, -1);
		if (labelResults!=null && labelResults.size() != 0) {
			int n = labelResults.size();
			for (int i=0; i < n; i++) {
				Map labelResult = labelResults.getResults(i);
				ArrayList<String> eid = (ArrayList) labelResult.get(SearchDAO.INTERNAL._ID.toString());
				entityId = StringUtils.replace(eid.get(0), entityType.Independent.toString() +"-", "");
				List<String> existingRelatedIds = (List<String>) labelResult.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
				String iid = SolrSearchResponse.getOriginalIID(labelResult);
				List<String> thisCollectionMediaIds = collectionMediaMap.get(iid);
				if (thisCollectionMediaIds!=null) {
					for (String id: thisCollectionMediaIds) {
						String mediaId = InscribeMedia.getMediaId(id, true);
						String recordId = InscribeMedia.getRecordId(id, true);
						id = (recordId == null? "":recordId) + "-"+ (mediaId == null ? "" : mediaId); 
						if (isAdd) {
							if (!existingRelatedIds.contains(id)) existingRelatedIds.add(id);
						} else {
							existingRelatedIds.remove(id);
						}
					}
					collectionMediaMap.remove(iid);
					Element mediaRef = entity.addElement("field").addAttribute("name", SearchDAO.INTERNAL._RELATED_ENTITY.toString());
					for (String id: existingRelatedIds) {
						mediaRef.addElement("value").setText(id);
					}	
					Schema schema = getSchema(iid);
					Record newRec = (Record)new Record(schema, Schema.entityType.Independent, entity, entityId, user); //create independent entity w/o key entity
					ArrayList<String> related = new ArrayList<String>();
					saveRecordInternal(schema, entityType.Independent, entityId, newRec.getDocument(), related, user, "saving entity");
				}
			}
		}
		
		if (!collectionMediaMap.isEmpty() && isAdd) {
			for (String iid: collectionMediaMap.keySet()) {
				List<String> thisCollectionMediaIds = collectionMediaMap.get(iid);
				log.info("generating new id for independent entity");
				entityId = generateId(iid, Schema.entityType.Independent);
				Element mediaRef = entity.addElement("field").addAttribute("name", SearchDAO.INTERNAL._RELATED_ENTITY.toString());
				for (String id: thisCollectionMediaIds) {
					String mediaId = InscribeMedia.getMediaId(id, true);
					String recordId = InscribeMedia.getRecordId(id, true);
					id = (recordId == null? "":recordId) + "-"+ (mediaId == null ? "" : mediaId); 
					mediaRef.addElement("value").setText(id);
				}	
				Schema schema = getSchema(iid);
				Record newRec = (Record)new Record(schema, Schema.entityType.Independent, entity, entityId, user); //create independent entity w/o key entity
				newRec.setModInfo(user, "Creating new label");
				ArrayList<String> related = new ArrayList<String>();
				saveRecordInternal(schema, entityType.Independent, entityId, newRec.getDocument(), related, user, "saving entity");
			}
		}
	}

	
	public void deleteLabel(String label, Schema schema, User user) throws Exception {
		String query = "label:"+escapeQueryValue(label) 
				+ " AND "+ SearchDAO.INTERNAL._USER.toString()+":"+escapeQueryValue(user.getUser());
		List<String> fields = new ArrayList<String>(1);
		fields.add(SearchDAO.INTERNAL._ID.toString());
		Map labelResult = findRecord(schema.getIID(), entityType.Independent, "label", query, fields, null, null);
		if (labelResult!=null && !labelResult.isEmpty()) {
			String labelId = (String) ((ArrayList) labelResult.get(SearchDAO.INTERNAL._ID.toString())).get(0);
			deleteRecord(schema.getIID(), entityType.Independent, labelId, user);
		}
	}
	
	
	/**
	 *  Get all labels used for a record or a media record.
	 */
	public List<String> getLabels(Schema schema, String recordId, String mediaId, boolean includeSystemLabel) throws Exception {
		List<String> labelNames = null;
		String relatedRecordId = "";
		if (StringUtils.isNotEmpty(recordId)) relatedRecordId += recordId+"-";
		if (StringUtils.isNotEmpty(mediaId)) relatedRecordId += mediaId;
		
		String query = SearchDAO.INTERNAL._RELATED_ENTITY.toString()+":\""+relatedRecordId+"\"";
		List<String> fields = new ArrayList<String>(1);
		fields.add("label");
		String filterQuery = SearchDAO.INTERNAL._COLLECTION.toString() + ":"+SolrRepositorySearcher.cleanIID(schema.getIID());
		SearchResponseDAO labelResults = findRecords(schema.getIID(), Schema.entityType.Independent, "label", query, filterQuery, fields, null, null, 0, -1);
		if (labelResults!=null && labelResults.size()>0) {
			labelNames = new ArrayList<String>();
			int n = labelResults.size();
			for (int i=0; i < n; i++) {
				Map labelResult = labelResults.getResults(i);
				if (labelResult!=null) {
					String label = (String)((ArrayList) labelResult.get(searcher.getInternalFieldName("label".toString(), schema, Schema.entityType.Independent))).get(0);
					if (includeSystemLabel && Label.isSystemLabel(label)
						|| !Label.isSystemLabel(label))
						labelNames.add(label);
				}
			}
		}
		return labelNames;
	}


	public void updateMedia(Schema schema, User user, String mediaId, String title,
			String description, String copyright, String tagValue, String status, boolean commit) throws Exception {
		MediaVo mediaVo = getMediaXml(schema.getIID(), mediaId, true);
		if (mediaVo!=null) {
			mediaVo.setTitle(title);
			mediaVo.setCopyright(copyright);
			mediaVo.setDescription(description);
			mediaVo.setTag(tagValue);
			if (status!=null) mediaVo.replaceStatus(status);
			mediaVo.setModInfo(user, "Media update");
			this.saveMedia(schema, mediaVo, user, "Updated media details",commit);
		}
	}
	

	//************* SEARCH SECTION ***************
	public SearchResponseDAO findRecords(String iid, entityType t, String entityName, String query, java.util.Collection<String> f,
			java.util.Collection<String> sort, java.util.Collection<String> facets)
			throws Exception {
		return findRecords(iid,  t, entityName, query, f, sort, facets, 0, getDefaultResultsSize());
	}

	public List<InscribeMedia> findMedia(String collectionId, String iid, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets)
			throws Exception {
		return findMedia(collectionId, iid, query, null, fields, sort, facets, 0, getDefaultResultsSize());
	}

	public List<InscribeMedia> findMedia(String collectionId, String iid, String query, String filterQuery, java.util.Collection<String> fields,
																							java.util.Collection<String> sort, java.util.Collection<String> facets)
																							throws Exception {
		return findMedia(collectionId, iid, query, filterQuery, fields, sort, facets, 0, getDefaultResultsSize());
	}
	

	public List<InscribeMedia> findMedia(String collectionId, String iid, String query, java.util.Collection<String> fields,
			java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length) throws Exception {
		return findMedia(collectionId, iid, query, null, fields, sort, facets, start, length);
	}


	public List<InscribeMedia> findMedia(String collectionId, String iid, String query, String filterQuery,
			java.util.Collection<String> fields, java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length)
			throws Exception {
		SearchResponseDAO results = findRecords(iid, entityType.Media, null, query, filterQuery, fields, sort, facets, start, length);
		List<InscribeMedia> mediaResults = null;
		if (results != null) {
			Collection collection = CollectionService.getCollectionById(collectionId);
			int n = results.size();
			mediaResults = new ArrayList<InscribeMedia>();
			for (int i = 0; i < n; i++) {
				Map<String, java.util.Collection<Object>> record = results.getResults(i);

				mediaResults.add(constructMedia(record, collection));
			}
		}
		return mediaResults;
	}
	
	
	public List<InscribeMedia> findRecordMedia(List<String> collectionIds, String query, boolean isQuickSearch, java.util.Collection<String> fields, 
			java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length) throws Exception {
		List<InscribeMedia> searchResults = null;
		int numberOfAnds = StringUtils.countMatches(query, " AND ");
		int numberOfOrs = 0;
		if (numberOfAnds < 1) {
			numberOfOrs = StringUtils.countMatches(query, " OR ");
		}
		List<String> searchClauses = parseTerms(query);
		String mediaQuery = null;
		String recordQuery = null;
		if (isQuickSearch) {
			mediaQuery = searchClauses.get(0);
			recordQuery = searchClauses.get(0);
		} else {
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
		String filterQuery = null;
		if (collectionIds!=null && !collectionIds.isEmpty()) {
			filterQuery = SearchDAO.INTERNAL._COLLECTION.toString()+" :(";
			for (String iid: collectionIds) filterQuery+=SolrRepositorySearcher.cleanIID(iid)+" ";
			filterQuery+=")";
		}
		java.util.Collection<Object> linkedMediaIds = null;
		SearchResponseDAO recordResults = null;
		SearchResponseDAO mediaResults = null;
		if (recordQuery!=null) {
			recordResults = findRecords("", entityType.Record,null, query, filterQuery, fields, sort, facets, start, length);
			if (recordResults!=null) {
				linkedMediaIds = new ArrayList<Object>();
				int n = recordResults.size();
				for (int i=0; i<n; i++) {
					java.util.Collection<Object> linkedMedias = (java.util.Collection<Object>)recordResults.getResults(i).get("mediaId");
					if (linkedMedias!=null) {
						linkedMediaIds.removeAll((java.util.Collection<Object>)recordResults.getResults(i).get("mediaId"));
						linkedMediaIds.addAll((java.util.Collection<Object>)recordResults.getResults(i).get("mediaId"));
					}
				}
				if (numberOfAnds>0 && StringUtils.isNotEmpty(mediaQuery) && (linkedMediaIds==null || linkedMediaIds.isEmpty())) {
					return null;
				}
			} else if (numberOfAnds>0){
				return null;
			}
		} 
		if (mediaQuery!=null || (linkedMediaIds!=null && !linkedMediaIds.isEmpty())) {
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
			mediaResults = findRecords("", entityType.Media, null, mediaQuery, filterQuery, fields, sort, facets, start, length);
		}	
		Map<String, InscribeMedia> mediaDetailsMap = null;
		if (mediaResults != null) {
			Collection collection = null;
			int n = mediaResults.size();
			mediaDetailsMap = new HashMap<String, InscribeMedia>();
			for (int i = 0; i < n; i++) {
				Map<String, java.util.Collection<Object>> fieldValueMap = mediaResults.getResults(i);
				
				String[] collIID = CollectionTools.getCollectionTuple(SolrSearchResponse.getOriginalIID(fieldValueMap), "~");
				if (collIID != null && collIID.length > 1) {
					collection = CollectionService.getCollectionById(collIID[1]);
					InscribeMedia media = constructMedia(fieldValueMap, collection);
					mediaDetailsMap.put(String.valueOf(media.getMediaId()), media);
				}
			}
		}

		if ((mediaDetailsMap!=null && !mediaDetailsMap.isEmpty()) || (recordResults != null && recordResults.size()>0)) {
			searchResults = new ArrayList<InscribeMedia>();
		}

		if (recordResults!=null && recordResults.size()>0) {
			int n = recordResults.size();
			for (int i=0; i<n; i++) {
				String recordId = (String)((List)recordResults.getResults(i).get(SearchDAO.INTERNAL._ID.toString())).get(0);
				String collectionIdString = SolrSearchResponse.getOriginalIID(recordResults.getResults(i));
				
				java.util.Collection<Object> mediaIds = (java.util.Collection<Object>)recordResults.getResults(i).get("mediaId");
				boolean addedRecord = false;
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

	private static String escapeQueryValue(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	private static String xpathLiteral(String value) {
		if (value.indexOf('\'') < 0) return "'" + value + "'";
		if (value.indexOf('"') < 0) return "\"" + value + "\"";
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	private List<String> parseTerms(String query) {
		List<String> terms = new ArrayList<String>();
		final String REGEX_OPERATOR_DEFINITION = "[a-zA-z0-9_]*[=\\|\\^]{1}";
		final Pattern OPERATOR_DEFINITION = Pattern.compile(REGEX_OPERATOR_DEFINITION, Pattern.CASE_INSENSITIVE);
		if (query!=null) {
			Matcher matcher = OPERATOR_DEFINITION.matcher(query);
			int lastStart = 0;
			while(matcher.find()) {
				if (lastStart < matcher.start()) {
					String currentMatch = query.substring(lastStart, matcher.start()).replace("=", ":");
					
					terms.add(currentMatch);
				}
				lastStart = matcher.start();
			}
			String currentMatch = query.substring(lastStart, query.length()).replace("=", ":").trim();
			if (currentMatch.endsWith(" AND")) terms.add(currentMatch.substring(0,currentMatch.length()-4));
			else if (currentMatch.endsWith(" OR")) terms.add(currentMatch.substring(0,currentMatch.length()-3));
			else terms.add(currentMatch);
		}
		return terms;
	}

	// this submits a single job
	public String registerEvent(String name, GenericTask cjd) throws org.quartz.SchedulerException {
		ArrayList<GenericTask> jobs = new ArrayList<GenericTask>();
		jobs.add(cjd);
		return registerEvent(name, jobs);
	}


	// this submits a job list
	public String registerEvent(String name, ArrayList<GenericTask> jobs) throws org.quartz.SchedulerException {
		org.quartz.Scheduler s = getScheduler();
		String id = Long.toString(java.lang.System.currentTimeMillis());
		org.quartz.JobDetail jd =	new org.quartz.JobDetail(name+"-"+id, "generic", AsyncJob.class);
		jd.setDurability(true);
		jd.getJobDataMap().put("JOBS", jobs);
		jd.getJobDataMap().put("ID", id);
		jd.getJobDataMap().put("applicationContext", getApplicationContext());
		org.quartz.Trigger trigger = new org.quartz.SimpleTrigger("trigger1",	"group1",	new Date(java.lang.System.currentTimeMillis() + 5000));
		s.scheduleJob(jd, trigger);
		return id;
	}
	
	
	
	public java.util.Collection<String> listValuesForField(Schema s, entityType type,
			String entityName, String field, String prefix, int num, User user) {
		SearchResponseDAO sr = getUniqueValueList(s, type, entityName, field, prefix, num, user);
		return sr.getValueList();
	}


	// ********* FIND AND REPLACE ******************//
	public void findAndReplace(Schema s, entityType type, String entityName, String query,
			String findField, String findValue, String repValue,
			replaceMode mode, User user, LogObject logObj) throws Exception {

		int start = 0;
		int num = 100;

		if (type==null) type = entityType.Record;
		java.util.Collection<String> ids = new ArrayList<String>();
		java.util.Collection<String> f = new ArrayList<String>();
		f.add(SearchDAO.INTERNAL._ID.toString());

		logObj.log("searching...");
		logObj.log("EDITOR: find&replace - "+s.getIID()+"["+type+":"+entityName+"] \n\tquery:"+query+"\n\tfind:"+findField+" ["+findValue+"]\n\t"+"repl:"+repValue+" mode:"+mode+" \n\tby:"+user.getUser());
		SearchResponseDAO sr = findRecords(s.getIID(), type, entityName,  query , f, null, null, start, num);
		log.info("TOTAL RESULTS:"+sr.totalNumFound());
		logObj.log(sr.totalNumFound() +" records found...\r\ncompiling results\r\n");	
		while (start < sr.totalNumFound()) {
			for (int i=0; i < sr.size(); i++) {
				Map<String, java.util.Collection<Object>> m =  sr.getResults(i);
				String id = (String)m.get(SearchDAO.INTERNAL._ID.toString()).iterator().next();
				ids.add(id.substring(id.indexOf("-")+1));
			}
			
			start += num;
			sr = findRecords(s.getIID(), type, entityName,  query , f, null, null, start, num);
		}
		logObj.log("replacing...");	
		String note = "find and replace:"+findValue+" for "+repValue+" in "+findField;
		for (String id:ids){
			logObj.log(s.getIID()+": " + type.toString()+"-"+id);	
			Record r = (Record) getRecord(s.getIID(), type, null, id, user, -1);
			r.replaceValue(findField, findValue, repValue);
			this.saveRecord(s, type, id, r.getDocument(), user, note);
		}
		
		logObj.log("find and replace complete...");	
	}
	
	// ********* getters/setters ******************//

	public RepositoryDAO getRepository() {
		return repository;
	}


	public void setRepository(RepositoryDAO repository) {
		this.repository = repository;
	}


	public SearchResponseDAO findRecords(String iid, entityType type, String entityName, String query, java.util.Collection<String> fields,
																										java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length) throws Exception {
		return findRecords(iid, type, entityName, query, null, fields, sort, facets, start, length);
	}

	public SearchResponseDAO findRecords(String iid, entityType type, String entityName, String query, String filterQuery, java.util.Collection<String> fields,
																											java.util.Collection<String> sort, java.util.Collection<String> facets, int start, int length)
																											throws Exception {

		if (fields == null) {
			fields = new ArrayList<String>();
		}
		return searcher.findRecords(iid, type, entityName, query, filterQuery, fields, sort, facets, start, length);

	}

	public Map<String, java.util.Collection<Object>> findRecord(String iid, entityType type, String entityName, String query, java.util.Collection<String> fields, java.util.Collection<String> sort, java.util.Collection<String> facets) throws Exception {

		if (fields == null) {
			fields = new ArrayList<String>();
		}
		SearchResponseDAO resp = searcher.findRecords(iid, type, entityName,  query,  fields,  sort,  facets, 0, 1);
		return resp.getResults(0);
	}
	
	
	public InscribeMedia constructMedia(Map<String, java.util.Collection<Object>> mediaSolrRecord, Collection collection) throws Exception {
		InscribeMedia media = null;
		
		String id = CollectionTools.stripType(entityType.Media, (String)((List)mediaSolrRecord.get(SearchDAO.INTERNAL._ID.toString())).get(0));
		if (mediaCache.containsKey(CollectionTools.stripType(entityType.Media, id))) {
			media = mediaCache.get(id);
		} else {
			media = new InscribeMedia(collection.getCollectionIdString());
			Set<String> fieldNames = mediaSolrRecord.keySet();
			media.setCollectionId(collection.getId());
			media.setMediaId(Long.parseLong(CollectionTools.stripType(entityType.Media, id)));
			if (fieldNames.contains("fileName")) {
				media.setFileName((String) ((List)mediaSolrRecord.get("fileName")).get(0));
			}
			if (fieldNames.contains(SearchDAO.INTERNAL._STATUS.toString())) {
				media.setStatus(Short.parseShort((String)((List)mediaSolrRecord.get(SearchDAO.INTERNAL._STATUS.toString())).get(0)));
			}
			String internalFieldName = searcher.getInternalFieldName("description", null, Schema.entityType.Media);
			if (fieldNames.contains(internalFieldName)) {
				media.setDescription((String) ((List)mediaSolrRecord.get(internalFieldName)).get(0));
			}
			internalFieldName = searcher.getInternalFieldName("title", null, Schema.entityType.Media);
			if (fieldNames.contains(internalFieldName)) {
				media.setTitle((String) ((List)mediaSolrRecord.get(internalFieldName)).get(0));
			}
			internalFieldName = searcher.getInternalFieldName("copyright", null, Schema.entityType.Media);
			if (fieldNames.contains(internalFieldName)) {
				media.setCopyright((String) ((List)mediaSolrRecord.get(internalFieldName)).get(0));
			}
			internalFieldName = searcher.getInternalFieldName("tag", null, Schema.entityType.Media);
			if (fieldNames.contains(internalFieldName)) {
				media.setTag((String) ((List)mediaSolrRecord.get(internalFieldName)).get(0));
			}
			if (fieldNames.contains("urlSize0") || fieldNames.contains("urlSize1") || fieldNames.contains("urlSize2")) {
				java.util.Collection<Object> urlSize0List = mediaSolrRecord.get("urlSize0");
				if (urlSize0List!=null) {
					String spsKey = MediaVo.extractSpsKeyInUrl((String) ((List) urlSize0List).get(0));
					String urlSize0 = MediaVo.fillSpsInUrl((String) ((List) urlSize0List).get(0), spsKey, collection.getSpsUrlByKey(spsKey));
					media.addMediaUrl(urlSize0);
				}
				java.util.Collection<Object> urlSize1List = mediaSolrRecord.get("urlSize1");
				if (urlSize1List!=null) {
					String spsKey = MediaVo.extractSpsKeyInUrl((String) ((List) urlSize1List).get(0));
					String urlSize1 = MediaVo.fillSpsInUrl((String) ((List) urlSize1List).get(0), spsKey, collection.getSpsUrlByKey(spsKey));
					media.addMediaUrl(urlSize1);
				}
				java.util.Collection<Object> urlSize2List = mediaSolrRecord.get("urlSize2");
				if (urlSize2List!=null) {
					String spsKey = MediaVo.extractSpsKeyInUrl((String) ((List) urlSize2List).get(0));
					String urlSize2 = MediaVo.fillSpsInUrl((String) ((List) urlSize2List).get(0), spsKey, collection.getSpsUrlByKey(spsKey));
					media.addMediaUrl(urlSize2);
				}
			}
			mediaCache.put(id, media);
		}
		return media;
	}


	public List<Label> getLabelList(String iid, boolean includeSystemLabels) throws Exception {
		String query = null;
		List<String> labelSearchFields = new ArrayList<String>();
		labelSearchFields.add(SearchDAO.INTERNAL._ID.toString());
		labelSearchFields.add("label".toString());
		labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
		List<Label> labelList = null;
		SearchResponseDAO searchresult = findRecords(iid, Schema.entityType.Independent, "label", query,	labelSearchFields, null, null);
		if (searchresult!=null && searchresult.size() > 0) {
			labelList = new ArrayList<Label>();
			int n = searchresult.size();
			for (int i = 0; i < n; i++) {
				Map<String, java.util.Collection<Object>> fieldMap = searchresult.getResults(i);
				if (fieldMap != null && !fieldMap.isEmpty()) {
					Label label = new Label();
					label.setId(CollectionTools.stripType(Schema.entityType.Independent, ((List)fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString()));
					label.setName((((List)fieldMap.get(searcher.getInternalFieldName("label".toString(), getSchema(iid), Schema.entityType.Independent))).get(0)).toString());
					label.setMediaIds((List)fieldMap.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString()));
					labelList.add(label);
				}
			}
		}
		return labelList;
	}

	
	public Label getLabel(String iid, String labelName, User user) throws Exception {
		Label label = null;
		if (StringUtils.isNotEmpty(labelName)) { 
			List<String> labelSearchFields = new ArrayList<String>();
			labelSearchFields.add(SearchDAO.INTERNAL._ID.toString());
			labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
			String query = "label:"+escapeQueryValue(labelName);
			query += " AND "+SearchDAO.INTERNAL._USER+":"+escapeQueryValue(user.getUser());
			SearchResponseDAO searchresult = findRecords(iid, Schema.entityType.Independent, "label", query,	labelSearchFields, null, null);
			if (searchresult!=null && searchresult.size() > 0) {
				Map<String, java.util.Collection<Object>> fieldMap = searchresult.getResults(0);
				if (fieldMap != null && !fieldMap.isEmpty()) {
					label = new Label();
					label.setId(CollectionTools.stripType(Schema.entityType.Independent, ((List)fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString()));
					label.setName(labelName);
					label.setMediaIds((List)fieldMap.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString()));
				}
			}
		}
		return label;
	}
	
	public List<InscribeMedia> getMediaList(String iid, List<String> idList) {
		List<InscribeMedia> mediaList = null;
		
		if (idList!=null && !idList.isEmpty()) {
			mediaList = new ArrayList<InscribeMedia>(idList.size());
			
			List<String> labelSearchFields = new ArrayList<String>();
			StringBuffer filterQuery = new StringBuffer("ln_ID :(");
			
			for (String id: idList) {
				String[] ids = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, "-");
				String recordId = ids[0];
				String mediaId = ids[1];
				try {
				if (StringUtils.isNotEmpty(mediaId) && !mediaCache.containsKey(mediaId)) {
					List<InscribeMedia> mediaResult = findMedia(CollectionTools.getCollectionTuple(iid)[1], iid, "ln_ID:"+CollectionTools.constructId(entityType.Media, mediaId), null, null, null, null);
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
					mediaList.add(new InscribeMedia(iid, recordId, (Media)mediaCache.get(mediaId)));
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
		if (mediaXml == null) return null;
		
		Media media = new Media();
		media.setMediaId(Long.parseLong(mediaXml.getId()));
		media.setFileName(mediaXml.getFileName());
		media.setStatus(Short.parseShort(mediaXml.getStatus()));
		media.setTitle(mediaXml.getTitle());
		media.setDescription(mediaXml.getDescription());
		media.setCopyright(mediaXml.getCopyright());
		media.setTag(mediaXml.getTagValue());
		media.setType(Integer.parseInt(mediaXml.getMediaType()));
		media.setLps(new Lps(mediaXml.getLpsValue()));
		media.setMetadataList(mediaXml.getMediaMetaDataSummary());
		
		List<ImageResFile> mediaInfos = (List<ImageResFile>) (List) mediaXml.getMediaInfoList();
		if (mediaInfos!=null && mediaInfos.size()>0) {
			media.setImageFiles(mediaInfos);
			for (ImageResFile eachMediaInfo: mediaInfos) {
				if (!Media.isWebUrl(eachMediaInfo.getResFileName()))
					eachMediaInfo.setSpsUrl(collection.getSpsUrl(eachMediaInfo.getFormat(), media.getType(), eachMediaInfo.getResolutionSize()));
			}
		}
		
		return media;
	}

	private List<String> getAllMediaFields(String iid) {
		List<String> fieldList = null;
		try {
			SearchResponseDAO searchResult = findRecords(iid, Schema.entityType.Media,null, "", null, null, null, 0, 50);
			if (searchResult!=null) {
				fieldList = new ArrayList<String>();
				int n = searchResult.size();
				for (int i=0; i<n; i++) {
					Map<String, java.util.Collection<Object>> fieldMap = searchResult.getResults(i);
					for (String key:fieldMap.keySet()) {
						if (key.toLowerCase().startsWith("field_")) {
							if (!fieldList.contains(key))
									fieldList.add(key);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
			java.lang.System.out.println(e);
		}
		return fieldList;
	}

	
	public Map<String, String> getCollectionMediaFields(String iid) {
		Map<String, String> mediaFields = null;
		if (collectionMediaFields!=null && !collectionMediaFields.isEmpty()) {
			List<String> fields = collectionMediaFields.get(iid) ;
			if (fields != null && !fields.isEmpty()) {
				mediaFields = new HashMap<String, String>(fields.size());
				for (String eachField: fields) {
					// strip the "field_" prefix and the 2-char type suffix for display
					String display = WordUtils.capitalize(StringUtils.replace(eachField.substring(6, eachField.length()-2), "_", " "));
					mediaFields.put(eachField, display);
				}
			}
			return mediaFields;
		} else {
			return null;
		}
	}


	public SearchDAO getSearcher() {
		return searcher;
	}

	public void setSearcher(SearchDAO searcher) {
		this.searcher = searcher;
	}


	public SearchResponseDAO getUniqueValueList(Schema s, entityType type,
			String entityName, String field, String prefix, int num, User user) {
		return searcher.getUniqueValueList(s, type, entityName, field, prefix, num);
	}


	public FileManagerDAO getFileManager() {
		return fileManager;
	}


	public void setFileManager(FileManagerDAO filemanager) {
		this.fileManager = filemanager;
	}

	public List<Collection> getCollectionCache() {
		return collectionCache;
	}

	public void setCollectionCache(List<Collection> collectionCache) {
		this.collectionCache = collectionCache;
	}
}
