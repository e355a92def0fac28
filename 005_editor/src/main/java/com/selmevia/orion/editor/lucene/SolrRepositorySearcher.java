/*
 * Indexes editor records, their entities and their media into Solr, and runs searches and prefix
 * lookups against that index. initialize must run first, because it creates the server that every
 * other method uses, either embedded from a config directory or over HTTP. saveRecord and
 * updateInscribeMedia build record fields through createSolrDocument and media fields through
 * createSolrDocumentForMedia. When a record has linked media, its contents are copied into one
 * InscribeMedia document per media rather than stored as a standalone record document.
 * getInternalFieldName maps template field names to suffixed Solr names such as _s or _dt, and
 * both indexing and querying use it, so stored and searched names line up.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.search.SolrIndexSearcher;
import org.dom4j.Element;

/**
 * Holds one SolrServer for all operations. Indexing and delete failures are logged and swallowed,
 * except in saveMedia, which rethrows; a failed query yields a response built from null.
 */
public class SolrRepositorySearcher implements SearchDAO {
	private static final Logger logger = Logger.getLogger(SolrRepositorySearcher.class);

	/**
	 * Null until initialize succeeds; every index, delete, commit and query method dereferences
	 * it.
	 */
	private SolrServer server;

	/**
	 * Created with the object but loaded only on the config-path branch of initialize; shutdown
	 * closes it.
	 */
	protected CoreContainer container = new CoreContainer();

	/**
	 * Stays null unless initialize can read the field names from the "objects" core;
	 * getAllIndexedFieldNames returns it.
	 */
	protected Collection<String> initialFieldList = null;

	/**
	 * Facet values with fewer hits than this are dropped, in both findRecords and
	 * getUniqueValueList.
	 */
	protected int minFacetCount = 1;

	/**
	 * Used as the facet limit in findRecords only when the caller passes no facet fields.
	 */
	protected int maxFacets = 10;

	
	protected static int LABEL_LENGTH=100;
	
	/**
	 * The path is checked before the URL, so the embedded server is chosen unless setConfigPath is
	 * given an empty value; configURL is consulted only when configPath is empty.
	 */
	private String configPath = "/tmp/solr/";
	private String configURL = null;

	/**
	 * Initialize the server
	 */
	public void initialize() {
		// Example: with configPath "/tmp/solr/", the container loads "/tmp/solr/solr.xml" and the
		// embedded server is bound to the core named "objects".
		if (!StringUtils.isEmpty(configPath)) {
			File home = new File(configPath);
			File f = new File(home, "solr.xml");
			// A load failure is only logged; the embedded server is still constructed on the
			// container afterwards.
			try {
				container.load(configPath, f);
			} catch (Exception ex) {
				logger.error(ex);
			}
			server = new EmbeddedSolrServer(container, "objects");
		} else if (!StringUtils.isEmpty(configURL)) {
			try {
				server = new CommonsHttpSolrServer(configURL);
			} catch (MalformedURLException ex) {
				logger.error("initialize", ex);
			}
		}

		// The server is still null if neither a path nor a URL was set or the URL was malformed;
		// the exception is created only so the log carries a stack trace, and the method returns
		// normally.
		if (server == null) {
			try {
				throw new Exception("solr requires either a URL or a path");
			} catch (Exception ex) {
				logger.error("initialize", ex);
			}
		} else {
			try {
				// Field names are read through the container's "objects" core, whichever branch
				// created the server; a failure only leaves initialFieldList null.
				initialFieldList = container.getCore("objects").getSearcher().get().getFieldNames();
			} catch (Exception e) {
				logger.error("Error while getting solr indexed fields", e);
			}
		}
	}

	/**
	 * For a Record, the write path depends on whether linked media were passed. For any other
	 * type, one document keyed by type and id is written. relatedEnties is appended to by
	 * createSolrDocument. Errors are logged, not thrown, and the commit in finally runs even after
	 * a failure.
	 */
	public void saveRecord(LunaCollectionId lcid, Template template, Template.entityType type, String id, Record record, List<String> relatedEnties,
            List<MediaVo> mediasToBelinked, List<MediaVo> unlinkedOrphanMedias, User user, boolean commit) {
		SolrInputDocument sid = createSolrDocument(lcid, template, type, id, record, relatedEnties, user);
		try {
			if (type.equals(Template.entityType.Record)) {
				List<String> deleteIds = new ArrayList<String>();
				// The record id is set before the copy into media documents, so every
				// InscribeMedia document carries it and can later be removed by a query on that
				// id.
				sid.addField(INTERNAL._RECORDID.toString(), id);
				// With linked media, all earlier InscribeMedia documents for this record are
				// deleted first, so media that are no longer linked do not keep stale copies.
				if (CollectionUtils.isNotEmpty(mediasToBelinked)) {
					// delete old luna media
					final StringBuilder deleteOldLinkedRecord = new StringBuilder(INTERNAL._RECORDID.toString()).append(":").append(id).append(" AND ");
					deleteOldLinkedRecord.append(INTERNAL._TYPE.toString()).append(":").append(Template.entityType.InscribeMedia.toString());
					server.deleteByQuery(deleteOldLinkedRecord.toString());

					for (MediaVo eachMedia : mediasToBelinked) {
						// add media that linked to the record
						SolrInputDocument mediaSolrDoc = createSolrDocumentForMedia(eachMedia, lcid);
						mediaSolrDoc.addField(INTERNAL._TYPE.toString(), Template.entityType.InscribeMedia.toString());
						// The id combines the record id and the media id, so one media linked to
						// two records produces two separate documents.
						mediaSolrDoc.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(id, eachMedia.getId()));

						// copy document contents from the Record into the
						// Media.
						mediaSolrDoc.putAll(sid);
						server.add(mediaSolrDoc);

						// delete old media to migrate from regular Media to
						// InscribeMedia entry.
						deleteIds.add(CollectionTools.constructId(Template.entityType.Media, eachMedia.getId()));
					}
					// The standalone Record document is removed as well; a record with linked
					// media exists in the index only as its InscribeMedia documents.
					deleteIds.add(CollectionTools.constructId(Template.entityType.Record, id));
					
				} else {
					// Without linked media, every document carrying this record id is removed,
					// which includes earlier InscribeMedia copies; the '~' in the id is escaped so
					// Solr does not read it as fuzzy syntax.
					server.deleteByQuery(INTERNAL._RECORDID + ":" + escapeCollectionSeparator(id));

					sid.addField(INTERNAL._TYPE.toString(), type.toString());
					sid.addField(INTERNAL._ID.toString(), CollectionTools.constructId(type, id));
					server.add(sid);
				}

				// Only the linked-media branch fills this list.
				if (!deleteIds.isEmpty()) {
					server.deleteById(deleteIds);
				}

				if (CollectionUtils.isNotEmpty(unlinkedOrphanMedias)) {
					// Media that are no longer linked are indexed again as plain Media documents
					// without a commit; a failure for one media is logged and the loop moves on to
					// the next.
					for (MediaVo eachMediaVo : unlinkedOrphanMedias) {
						// index the unlinked media as regular media again
						try {
							saveMedia(lcid, eachMediaVo.getId(), eachMediaVo, user, false);
						} catch (Exception e) {
							logger.error("Error while saving media " + eachMediaVo.getId(), e);
						}
					}
				}
			} else {
				sid.addField(INTERNAL._TYPE.toString(), type.toString());
				sid.addField(INTERNAL._ID.toString(), CollectionTools.constructId(type, id));
				server.add(sid);
			}

		} catch (SolrServerException ex) {
			logger.error(ex);
		} catch (IOException ex) {
			logger.error(ex);
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				// The commit sits in finally, so whatever was written before a failure is still
				// committed when the caller asks for it.
				if (commit) {
					server.commit();
				}
			} catch (SolrServerException ex) {
				logger.error(ex);
			} catch (IOException ex) {
				logger.error(ex);
			}
		}
	}

	public void saveRecord(LunaCollectionId lcid, Template template, Template.entityType type, String id, Record record, List<String> relatedEntites,
			List<MediaVo> linkedMedias, List<MediaVo> unlinkedOrphanMedias, User user) {
		// Same as the full overload, but never commits.
		this.saveRecord(lcid, template, type, id, record, relatedEntites, linkedMedias, unlinkedOrphanMedias, user, false);
	}

	/**
	 * Rewrites a single InscribeMedia document for one media of one record without touching the
	 * record's other media. No related-entity list is passed, so the document gets no
	 * related-entity fields. The id is built the same way as in saveRecord.
	 */
	public void updateInscribeMedia(LunaCollectionId lunaCollectionId, Template template, Record record, MediaVo media, User user, boolean commit) {
		// Create the record related section; it is copied into the media
		// document.
		SolrInputDocument sid = createSolrDocument(lunaCollectionId, template, Template.entityType.Record, record.getId(), record, null, user);

		try {
			sid.addField(INTERNAL._RECORDID.toString(), record.getId());
			SolrInputDocument mediaSolrDoc = createSolrDocumentForMedia(media, lunaCollectionId);
			mediaSolrDoc.addField(INTERNAL._TYPE.toString(), Template.entityType.InscribeMedia.toString());
			mediaSolrDoc.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(record.getId(), media.getId()));

			// copy document contents from the Record into the Media.
			mediaSolrDoc.putAll(sid);
			server.add(mediaSolrDoc);

		} catch (SolrServerException ex) {
			logger.error(ex);
		} catch (IOException ex) {
			logger.error(ex);
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if (commit) {
					server.commit();
				}
			} catch (SolrServerException ex) {
				logger.error(ex);
			} catch (IOException ex) {
				logger.error(ex);
			}
		}
	}

	/**
	 * Writes a standalone Media document. Unlike the other writers, it rethrows after logging.
	 * Status and commit appear twice: in the _MEDIA_ fields from the helper and in the shared
	 * _STATUS and _COMMIT fields.
	 */
	public void saveMedia(LunaCollectionId lunaCollectionId, String id, MediaVo media, User user, boolean commit) throws Exception {
		SolrInputDocument sid = createSolrDocumentForMedia(media, lunaCollectionId);
		sid.addField(INTERNAL._ID.toString(), CollectionTools.constructId(Template.entityType.Media, id));
		sid.addField(INTERNAL._TYPE.toString(), Template.entityType.Media.toString());
		sid.addField(INTERNAL._COLLECTION.toString(), cleanCollectionId(lunaCollectionId.toString()));

		sid.addField(INTERNAL._STATUS.toString(), media.getStatus());
		sid.addField(INTERNAL._COMMIT.toString(), media.getCommit());

		try {
			server.add(sid);
			if (commit) {
				server.commit();
			}
		} catch (Exception ex) {
			logger.error(ex);
			throw ex;
		}
	}

	/**
	 * Deletes the document whose id is built from the type and the id; the commit is skipped if a
	 * delete throws.
	 */
	public void deleteRecord(Template.entityType type, String id, boolean commit) {
		try {
			server.deleteById(CollectionTools.constructId(type, id));
			if (type == Template.entityType.Record) // a linked record is indexed as its InscribeMedia documents
				server.deleteByQuery(INTERNAL._RECORDID + ":" + escapeCollectionSeparator(id) + " AND " + INTERNAL._TYPE + ":" + Template.entityType.InscribeMedia);
			if (commit) {
				server.commit();
			}
		} catch (SolrServerException ex) {
			logger.error(ex);
		} catch (IOException ex) {
			logger.error(ex);
		}
	}

	/**
	 * The ids are passed to Solr as they are, so they must already be in the form that
	 * CollectionTools.constructId produces.
	 */
	public void deleteByIds(List<String> idList, boolean commit) {
		try {
			server.deleteById(idList);
			if (commit) {
				server.commit();
			}
		} catch (SolrServerException e) {
			logger.error("Delete failed", e);
		} catch (IOException e) {
		    logger.error("Delete failed", e);
        }
	}

	public SolrSearchResponse findRecords(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String entityName, String query,
			Collection<String> fields, Collection<String> sort, Collection<String> facets, int start, int num) {
		// Runs with no extra filter query.
		return findRecords(lunaCollectionId, template, type, entityName, query, null, fields, sort, facets, start, num);
	}

	/**
	 * Rewrites field names in the query text, adds filters for type, collection and entity, maps
	 * the sort, display and facet fields, and then runs the query.
	 */
	public SolrSearchResponse findRecords(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String entityName, String query,
			String filterQuery, Collection<String> fields, Collection<String> sort, Collection<String> facets, int start, int num) {

		String q = query;
		// Matches an optional leading '-', a field name made of word characters, '|' or '_', a
		// colon and a value that contains no spaces; group 2 is the name to be rewritten.
		Pattern p = Pattern.compile("(\\-?)([\\w|\\_]+)\\:([^\\s]+)");

		if (!StringUtils.isEmpty(q)) {
			Matcher m = p.matcher(q);
			int strt = 0;

			String nq = "";

			// Copies the text between matches unchanged and replaces only each field name.
			// Example: "-title:foo bar", with title a STRING field, becomes "-title_s:foo bar".
			while (m.find(strt)) {
				nq += q.subSequence(strt, m.start(2));
				// replace the field name with its internal field name
				logger.debug(m.group(1) + ":" + m.group(2));
				String n = getInternalFieldName(m.group(2), template, type);

				nq += n;
				nq += q.subSequence(m.end(2), m.end());
				strt = m.end();
			}
			nq += q.substring(strt);
			q = nq;
		} else {
			// A null or empty query matches every document.
			q = "*:*";
		}

		// With facet fields requested there is no facet limit (-1); with none, maxFacets applies.
		SolrQuery sq = new SolrQuery(q).setFacetLimit(CollectionUtils.isEmpty(facets) ? maxFacets : -1).setFacetMinCount(minFacetCount);

		if (type != null) {
			sq.addFilterQuery(INTERNAL._TYPE.toString() + ":" + type.toString());
		}

		if (lunaCollectionId != null) {
			sq.addFilterQuery(INTERNAL._COLLECTION.toString() + ":" + cleanCollectionId(lunaCollectionId.toString()));
		}
		// The entity filter applies only when a type is also given.
		if (type != null && !StringUtils.isEmpty(entityName)) {
			sq.addFilterQuery(INTERNAL._ENTITY.toString() + ":" + entityName);
		}

		sq.setStart(start);

		// add sort fields
		if (sort != null && sort.size() > 0) {
			for (String sortName : sort) {
				String fld = sortName;
				SolrQuery.ORDER order = SolrQuery.ORDER.asc;
				// Example: "title desc" gives the field "title" with descending order; a sort
				// entry without a direction sorts ascending.
				if (fld.indexOf(" asc") != -1) {
					fld = fld.substring(0, fld.indexOf(" asc"));
				}
				if (fld.indexOf(" desc") != -1) {
					fld = fld.substring(0, fld.indexOf(" desc"));
					order = SolrQuery.ORDER.desc;
				}
				// The id, '*' and the last-modified field are used unchanged. For Media, a name
				// that is not an index field gets the "field_" prefix, and the autocomplete hint
				// makes STRING fields sort on their lowercased _autocomplete copy, so "title"
				// becomes "title_autocomplete".
				if (!(fld.equalsIgnoreCase(INTERNAL._ID.toString()) || fld.equals("*") || fld.equalsIgnoreCase(INTERNAL._LAST_MODIFIED.toString()))) {
					if (type == Template.entityType.Media && !MediaVo.INDEX_FIELD.isIndexField(fld)) {
						fld = "field_" + fld;
					}
					fld = getInternalFieldName(fld, template, "_autocomplete", type);
				}
				sq.addSortField(fld, order);
			}
		}
		if (fields != null && fields.size() > 0) {
			for (String field : fields) {
				// add display field for search - need to map it to the internal
				// field name as well.
				String fld = field;
				// For non-Media types, each non-internal, non-wildcard field is mapped to its
				// internal name; a mapping failure keeps the raw name.
				if ((type != Template.entityType.Media) && (!INTERNAL.isKey(fld))) {
					if (!(field.equals("*") || field.endsWith("*")) && !StringUtils.isEmpty(field)) {
						try {
							fld = getInternalFieldName(field, template, type);
						} catch (Exception ex) {
							logger.debug(fld + " not defined in schema");
						}
					}
				} else if ((lunaCollectionId != null) && (!lunaCollectionId.isValidCollection()) && (!MediaVo.INDEX_FIELD.isIndexField(fld))
						&& (!INTERNAL.isKey(fld))) {
					if (!(field.equals("*") || field.endsWith("*")) && !StringUtils.isEmpty(field)) {
						fld = MediaVo.getSolrInternalFieldName(field);
					}
				} else if (field.equals("*")) {
					fld = "*";
				}

				sq.addField(fld);
			}
		} else {
			// With no display fields, all stored fields are returned.
			sq.addField("*");
		}
		if (StringUtils.isNotEmpty(filterQuery)) {
			sq.addFilterQuery(filterQuery);
		}

		logger.info("QUERY:" + sq.getQuery() + "\n" + "    start:" + start + " num:" + num + "\n" + "    display fields:" + sq.getFields().toString()
				+ "\n" + "    facet   fields:" + sq.getFacetSortString() + "\n" + "    sort fields:" + sq.getSortField() + "\n" + "    filter :"
				+ Arrays.toString(sq.getFilterQueries()));

		if (facets != null) {
			for (String facet : facets) {
				sq.addFacetField(getInternalFieldName(facet, template, type));
			}
		}

		
		QueryResponse rsp = null;
		try {
			// With num of zero or less, a one-row query first reads numFound and a second query
			// fetches that many rows. Example: 250 hits means a second query with 250 rows. A
			// failure is logged, and the response is built from null or from the first query.
			if (num > 0) {
				sq.setRows(num);
				rsp = server.query(sq);
			} else {
			    // Let us find the number of records first
			    sq.setRows(1);
			    rsp = server.query(sq);
			    if (rsp != null) {
			        sq.setRows((int)rsp.getResults().getNumFound());
			        rsp = server.query(sq);		        
			    }
			}
		} catch (SolrServerException ex) {
			logger.error("findRecords", ex);
		}
		return new SolrSearchResponse(rsp);
	}

	public void shutdown() {
		// Closes the cores held by the container.
		container.shutdown();
	}

	public void commit() {
		try {
			server.commit();
		} catch (SolrServerException e) {
			logger.error("Commit failed", e);
		} catch (IOException e) {
			logger.error("Commit failed", e);
		}
	}

	/**
	 * Example: "a~b" becomes "a-b"; index time and query time both use this form, so collection
	 * filters match.
	 */
	public static String cleanCollectionId(String lunaCollectionId) {
		return lunaCollectionId.replace('~', '-');
	}

	/** An id holding the collection separator '~' (Solr's fuzzy operator) made safe to use as a query term. */
	public static String escapeCollectionSeparator(String id) {
		// A null id is returned as null; "a~b" becomes "a\~b".
		return id == null ? null : id.replace("~", "\\~");
	}

	/**
	 * Builds the record fields shared by the Record and InscribeMedia documents, leaving _ID and
	 * _TYPE to the caller. For a Record, it changes the caller's record XML: it detaches the
	 * entity field elements after indexing them.
	 */
	private SolrInputDocument createSolrDocument(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String identifier, Record record,
			List<String> relatedEntities, User user) {
		SolrInputDocument doc = new SolrInputDocument();

		logger.debug("SSD:" + type.toString() + "> " + identifier);

		// id field will be set later on the with appropriate entity data
		// e.g. if it is inscribe_media then the id will be the LUNA media id
		// else it will be the entity (dependent/independent entity) id or the
		// record id.
		doc.addField(INTERNAL._COLLECTION.toString(), cleanCollectionId(lunaCollectionId.toString()));
		doc.addField(INTERNAL._RECORD_CREATED_BY.toString(), record.getCreatedBy());
		doc.addField(INTERNAL._RECORD_MODIFIED_BY.toString(), record.getlastModifiedBy());
		// Solr resolves "NOW" to the indexing time when the field is a date field.
		doc.addField(INTERNAL._LAST_MODIFIED.toString(), "NOW");

		doc.addField(INTERNAL._STATUS.toString(), record.getStatus());
		doc.addField(INTERNAL._COMMIT.toString(), record.getCommit());

		// add the relationship for this record
		if (record.getDocument().getRootElement().element(Record.RELATIONS) != null) {
			for (Element rel : (ArrayList<Element>) record.getDocument().getRootElement().element(Record.RELATIONS).elements(Record.RELATIONSHIP)) {
				doc.addField(INTERNAL._RELATED_RECORD.toString(), rel.attributeValue("id") + "|" + rel.attributeValue(Record.RELTYPE));
			}
		}

		if (record.getBatchId() != null) {
			doc.addField(INTERNAL._RECORD_BATCHID.toString(), record.getBatchId());
		}

		try {
			// The digest is taken before entity fields are detached; if it fails, the stack trace
			// is printed and the digest is left out.
			String dig = CollectionTools.encrypt(record.getDocument());
			doc.addField(INTERNAL._DIGEST.toString(), dig);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If a record has no root entity name then entity name will be as of
		// the primary entity
		String rootEntityName = record.getRootEntityName();
		// A Record with no root entity name falls back to the template's primary entity.
		if (rootEntityName==null && type == Template.entityType.Record) {
			rootEntityName = template.getPrimaryEntityName();
		}

		doc.addField(INTERNAL._ENTITY.toString(), rootEntityName);

		// Only entity elements with a non-empty id attribute are selected.
		List<Element> entities = (List<Element>)(List) record.getDocument().selectNodes("//descendant::entity[@id!='']");
		for (Element entity : entities) {
			if (type == Template.entityType.Record) {
				// for record only - put the entity within the record
				List<Element> fields = entity.elements("field");
				// For a Record, entity fields are indexed under their autocomplete-hinted names
				// with lowercased values, then detached, so the field pass below does not index
				// them again under typed names.
				for (Element field : fields) {
					String name = field.attributeValue("name");
					name = getInternalFieldName(name, template, "_autocomplete", type);
					String value = field.elementText("value");
					if (value != null) {
						doc.addField(name, value.toLowerCase());
					}
					field.detach();
				}
			}
			// Every entity other than the independent one being indexed is appended to the caller's list.
			// Repeated calls with the same list therefore accumulate entries.
			if (relatedEntities != null && (type != Template.entityType.Independent || !identifier.equals(entity.attributeValue("id")))) {
				// add related entity to the Record
				relatedEntities.add(CollectionTools.constructId(Template.entityType.Independent, entity.attributeValue("id")));
			}
		}
		// Selects every field element left in the document.
		List<Element> fields = (List<Element>)(List) record.getDocument().selectNodes("//descendant-or-self::field");
		for (Element field : fields) {
			// for every field get the name and check to see if there is a
			// template
			String name = field.attributeValue("name");
			// Now get the internal field name
			name = getInternalFieldName(name, template, type);

			// add the value
			List<Element> values = field.elements("value");
			for (Element value : values) {
				// A STRING field also gets a lowercased autocomplete copy. Example: "title_s" adds
				// "title_autocomplete". The typed value is converted using the field's original
				// name to look up its template type.
				if (name.endsWith("_s")) {
					doc.addField(name.substring(0, name.length() - 2) + "_autocomplete", value.getText().toLowerCase());
				}
				doc.addField(name, Template.fieldType.getValueObject(template.getFieldType(field.attributeValue("name")), value.getText()));
				new SolrInputField(name);
			}
		}

		// The list may hold entries from earlier calls as well as those added above, and each
		// entry is written.
		if (relatedEntities != null) {
			for (String id : relatedEntities) {
				doc.addField(INTERNAL._RELATED_ENTITY.toString(), id);
			}
		}

		return doc;
	}

	/**
	 * Builds the media fields, looking up the collection so its searchable flags decide which
	 * metadata becomes searchable text.
	 */
	private SolrInputDocument createSolrDocumentForMedia(MediaVo mediaXmlDoc, LunaCollectionId lcid) {
		SolrInputDocument sid = new SolrInputDocument();
		com.selmevia.inscribe.domain.Collection collection = CollectionService.getCollectionByLunaCollectionId(lcid.toString());
		boolean isExifKeywordSearchable = collection.getIsExifSearchable();
		boolean isIptcKeywordSearchable = collection.getIsIptcSearchable();
		boolean isXmpKeywordSearchable = collection.getIsXmpSearchable();

		// ************** Standard fields *************
		sid.addField(INTERNAL._MEDIAID.toString(), mediaXmlDoc.getId());
		sid.addField(INTERNAL._MEDIA_BATCHID.toString(), mediaXmlDoc.getBatchId());
		sid.addField(INTERNAL._MEDIA_STATUS.toString(), mediaXmlDoc.getStatus());
		sid.addField(INTERNAL._MEDIA_COMMIT.toString(), mediaXmlDoc.getCommit());

		String owner = mediaXmlDoc.getOwner();
		sid.addField(INTERNAL._MEDIA_CREATED_BY.toString(), owner);

		String lastModifyBy = mediaXmlDoc.getlastModifiedBy();
		// When there is no last modifier, the owner is recorded as the modifier.
		sid.addField(INTERNAL._MEDIA_MODIFIED_BY.toString(), lastModifyBy == null ? owner : lastModifyBy);

		// ************** Media index fields *************
		sid.addField(MediaVo.INDEX_FIELD.FILENAME.toString(), mediaXmlDoc.getFileName());
		// also we are creating an autocomplete field for the file name
		sid.addField(MediaVo.INDEX_FIELD.FILENAME.toString() + "_autocomplete", StringUtils.lowerCase(mediaXmlDoc.getFileName()));

		sid.addField(MediaVo.INDEX_FIELD.IS_PUBLIC.toString(), mediaXmlDoc.getAccessType());
		sid.addField(MediaVo.INDEX_FIELD.IS_REFERENCED.toString(), mediaXmlDoc.isReferenced());
		String mediaType = mediaXmlDoc.getMediaType();
		if (mediaType != null) {
			sid.addField(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString(), mediaType);
		}

		// field map
		Map<String, String> fieldMap = mediaXmlDoc.getFieldMap();

		if (fieldMap != null) {
			for (String fieldName : fieldMap.keySet()) {
				String fieldValue = fieldMap.get(fieldName);
				// The autocomplete name drops the last two characters of the internal name, which
				// assumes a two-character suffix such as "_s".
				String solrFieldName = MediaVo.getSolrInternalFieldName(fieldName);
				sid.addField(solrFieldName, fieldValue);

				// also we are creating an autocomplete field
				if (StringUtils.isNotEmpty(fieldValue)) {
					sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) + "_autocomplete", fieldValue.toLowerCase());
				}
			}
		}

		// ************* search specific to metadata fields *****************
		StringBuilder metadataString = new StringBuilder();
		if (isExifKeywordSearchable) {
			// iterate metadata summary key-value pairs
			Map<String, String> metaData = mediaXmlDoc.getMetadataSummaryMap();

			if (metaData != null) {
				for (String eachMetaValue : metaData.values()) {
					metadataString.append(" ").append(eachMetaValue);
				}
			}
		}

		if (isIptcKeywordSearchable) {
			// iterate metadata IPTC key-value pairs
			Map<String, String> metaData = mediaXmlDoc.getMetadataIptcMap();

			if (metaData != null) {
				for (String eachMetaValue : metaData.values()) {
					metadataString.append(" ").append(eachMetaValue);
				}
			}
		}

		if (isXmpKeywordSearchable) {
			// iterate metadata XMP key-value pairs
			Map<String, String> metaData = mediaXmlDoc.getMetadataXmpMap();

			if (metaData != null) {
				for (String eachMetaValue : metaData.values()) {
					metadataString.append(" ").append(eachMetaValue);
				}
			}
		}

		// check if there are some filed value and then add it to SOLR
		// document
		if (metadataString.length() > 0) {
			// The metadata text is added only when at least one value was collected; with no
			// template, the name gets the STRING suffix.
			sid.addField(getInternalFieldName("mediaMetadata", null, Template.entityType.Media), metadataString.toString());
		}

		// ************ store URL for convenience ****************
		sid.addField(MediaVo.INDEX_FIELD.URLSIZE0.toString(), mediaXmlDoc.getUrlSize(0));
		sid.addField(MediaVo.INDEX_FIELD.URLSIZE1.toString(), mediaXmlDoc.getUrlSize(1));
		sid.addField(MediaVo.INDEX_FIELD.URLSIZE2.toString(), mediaXmlDoc.getUrlSize(2));

		return sid;

	}

	public String getInternalFieldName(String name, Template template, Template.entityType type) {
		// Maps the name without the autocomplete hint.
		return getInternalFieldName(name, template, null, type);
	}

	/**
	 * Checks in order: internal keys are returned unchanged; media or project index fields are
	 * returned unchanged for a matching or null type; otherwise the cleaned name gets a suffix for
	 * its template type. A missing template or unknown field counts as STRING. Example: a DATE
	 * field "birth" gives "birth_dt".
	 */
	public String getInternalFieldName(String name, Template template, String hint, Template.entityType type) {

		String ret = name;
		if (INTERNAL.isKey(ret) || name.equals(INTERNAL._RELATED_ENTITY)) {
			// this is an internal Field
			return ret;
		}

		// index fields of media and projects are used as they are
		if (((type == null) && (MediaVo.INDEX_FIELD.isIndexField(name))) || ((Template.entityType.Media == type) && (MediaVo.INDEX_FIELD.isIndexField(name)))
				|| ((Template.entityType.Project == type) && (Project.INDEX_FIELD.isIndexField(name)))) {
			return name;
		}

		ret = Template.cleanName(name);
		Template.fieldType fTypes = null;
		if (template != null) {
			fTypes = template.getFieldType(ret);
		}
		if (fTypes == null) {
			fTypes = Template.fieldType.STRING;
		}
		// With the autocomplete hint, a STRING field gets "_autocomplete" instead of "_s"; other
		// types keep their typed suffix.
		if (hint != null && hint.equals("_autocomplete") && fTypes == Template.fieldType.STRING) {
			return ret += "_autocomplete";
		}
		switch (fTypes) {
		case DATE:
			ret += "_dt";
			break;
		case FLOAT:
			ret += "_f";
			break;
		case INTEGER:
			ret += "_i";
			break;
		case LOC:
			ret += "_p";
			break;
		case LONG:
			ret += "_l";
			break;
		default:
			ret += "_s";
		}
		return ret;
	}

	/**
	 * Takes effect only if called before initialize; an empty path selects the URL branch.
	 */
	public void setConfigPath(String path) {
		configPath = path;
	}

	/**
	 * Returns distinct values of a field that start with a prefix, as facets limited to num.
	 * prefix must not be null. Example: type Record, field "title", prefix "Ab" gives the query
	 * "title_autocomplete:ab*", filtered to the InscribeMedia, Record and Independent types.
	 */
	public SearchResponseDAO getUniqueValueList(LunaCollectionId lcid, Template template, Template.entityType type, String entityName, String field, String prefix,
			int num) {
		logger.debug("UVL: " + lcid + " " + type.toString() + " > " + entityName + " > " + field + ":" + prefix + " (" + num + ")");
		String fld = getInternalFieldName(field, template, "_autocomplete", type);
		// STRING fields and the file name use their "_autocomplete" variant, so this lookup matches
		// the lowercased copies written at index time. Other types keep their typed field.
		if (fld.equals(MediaVo.INDEX_FIELD.FILENAME.toString())) {
			fld += "_autocomplete";
		}
		// Opening parentheses are escaped so they are not read as query grouping.
		prefix = StringUtils.replace(prefix, "(", "\\(");
		final StringBuilder query = new StringBuilder(fld);
		query.append(":").append(prefix.toLowerCase()).append("*");
		final StringBuilder typeFilter = new StringBuilder(INTERNAL._TYPE.toString());
		typeFilter.append(":(").append(Template.entityType.InscribeMedia.toString()).append(" ");
		// InscribeMedia is always included; Record and Independent share one filter, Media adds
		// only itself, and other types match InscribeMedia alone.
		if ((type == Template.entityType.Record) || (type == Template.entityType.Independent)) {
			typeFilter.append(Template.entityType.Record.toString()).append(" ").append(Template.entityType.Independent.toString());
		} else if (type == Template.entityType.Media) {
			typeFilter.append(type.toString());
		}
		typeFilter.append(")");

		SolrQuery sq = new SolrQuery(query.toString()).setFacetLimit(num).setFacetMinCount(minFacetCount);
		sq.addFilterQuery(typeFilter.toString());
		sq.addFilterQuery(INTERNAL._COLLECTION.toString() + ":" + cleanCollectionId(lcid.toString()));
		if (entityName != null) {
			sq.addFilterQuery(INTERNAL._ENTITY.toString() + ":" + entityName);
		}
		sq.setStart(0);
		sq.setRows(num);

		sq.addFacetField(fld);

		logger.info("QUERY:" + sq.getQuery());
		QueryResponse rsp = null;
		try {
			rsp = server.query(sq);
		} catch (SolrServerException ex) {
			logger.error("getUniqueValueList", ex);
		}
		return new SolrSearchResponse(rsp);
	}

	public Collection<String> getAllIndexedFieldNames() {
		// Null when initialize did not run or could not read the field names.
		return initialFieldList;
	}
}
