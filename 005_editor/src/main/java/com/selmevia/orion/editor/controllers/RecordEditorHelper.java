/*
 * Fills Spring ModelAndView objects for the record editor views from an Editor service and a
 * Record. The main path, constructModelAndView, adds the record's identity, JSON form and status.
 * For records of type Record it then runs two index searches: one for the media linked to the
 * record and one for other media that are not yet linked. Finally it renders an HTML list of
 * earlier versions. The helper keeps no state beyond a logger, so its calls do not depend on each
 * other.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.springframework.web.servlet.ModelAndView;

/**
 * Helper class to manipulate records
 *
 */
public class RecordEditorHelper {
	
	private static final Logger log = Logger.getLogger(RecordEditorHelper.class);
	
	public RecordEditorHelper() {
	}

	public void constructModelAndView(ModelAndView mv, User user, LunaCollectionId lunaCollectionId, Record record,
									int version, Template.entityType type, String requestPath, Editor inscribe,
									javax.servlet.http.HttpServletRequest request) throws Exception {
		constructModelAndView(mv, user, lunaCollectionId, record, version, type, requestPath, inscribe);
	}

	public void constructModelAndView(ModelAndView mv, User user, LunaCollectionId lunaCollectionId, Record record, 
									int version, Template.entityType type, String requestPath, Editor inscribe)
											throws Exception {
		mv.addObject("id", record.getId());
		mv.addObject("lunaCollectionId", lunaCollectionId);
		mv.addObject("type", type.toString());
		// Requires the collection to have a schema with a template, because the primary entity
		// name is read from it.
		mv.addObject("ename", inscribe.getSchema(lunaCollectionId).getTemplate().getPrimaryEntityName());
		
		// A version of -1 is left out of the model, so the view sees no "version" key.
		if (version != -1)
			mv.addObject("version", version);
		
		mv.addObject(ControllerHelper.params.TITLE.toString(), record.getTitle());
		
		// load the form
		String newpath = requestPath.replace("/edit/", "/record/"); 
		// The form is built against the request path with every "/edit/" replaced by "/record/",
		// e.g. "/e/edit/C/7" becomes "/e/record/C/7".
		String form = record.toJSONForm(inscribe, newpath, user);
		mv.addObject(ControllerHelper.params.RECORD.toString(), form);
		
		// Status defaults to "0" when the root has no status element and also when that element
		// holds only whitespace.
		String status = "0";
		if (record.getDocument().getRootElement().element("status") != null) 
		{
		    status = record.getDocument().getRootElement().element("status").getTextTrim();
		    if (status == null || status.length() == 0)
		    	status = "0";
		}
		mv.addObject("status", status);
		
		if (Template.entityType.Record == type) {
			List<InscribeMedia> linkedMediaList = null;
			// Linked media are searched only when the record maps some; otherwise linkedMediaList
			// stays null and no "linkedMediaList" key is added.
			if (CollectionUtils.isNotEmpty(record.getMappedMedias())) {
				StringBuilder mediaQuery = new StringBuilder();
				// A record with id "new" matches its mapped media by their constructed internal
				// ids, giving "<_ID>:(<id1> <id2> )" with a trailing space. A saved record instead
				// matches index entries of type InscribeMedia that carry its record id.
				if (record.getId().equals("new")) {
					mediaQuery.append(SearchDAO.INTERNAL._ID.toString()).append(":(");
					for (String mediaId : record.getMappedMedias()) {
						mediaQuery.append(CollectionTools.constructId(Template.entityType.Media, mediaId)).append(" ");
					}
					mediaQuery.append(")");
				} else {
					mediaQuery.append(SearchDAO.INTERNAL._RECORDID.toString()).append(":").append(record.getId()).append(" AND ");
					mediaQuery.append(SearchDAO.INTERNAL._TYPE.toString()).append(":").append(Template.entityType.InscribeMedia.toString());
				}
				
				// Only the media id, file name, three URL sizes and media type are requested from
				// the index.
				List<String> fields = new ArrayList<String>();
				fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
				fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
				fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
				fields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
				fields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
				fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
				SearchResponseDAO linkedMediaSearchResult = inscribe.findRecords(lunaCollectionId, null, null, mediaQuery.toString(),
						fields, null, null, 0, -1);
				// Each hit becomes an InscribeMedia built against the collection looked up by id.
				// With no hits the list stays null, yet it is still put into the model.
				if (linkedMediaSearchResult != null && linkedMediaSearchResult.size() > 0) {
					linkedMediaList = new ArrayList<InscribeMedia>();
					int n = linkedMediaSearchResult.size();
					for (int i = 0 ; i < n ; i ++) {
						linkedMediaList.add(inscribe.constructMedia(linkedMediaSearchResult.getResults(i),
							CollectionService.getCollectionById(lunaCollectionId)));
					}
				}
				mv.addObject("linkedMediaList", linkedMediaList);
			}
			mv.addObject("mediaLabelList", inscribe.getLabelsForObject(user, lunaCollectionId, record.getId(), Template.entityType.Record));
			
			// Matches every indexed entry that has any media id, minus the ids already linked,
			// e.g. "<_MEDIAID>:[* TO *] AND -<_MEDIAID>:(a b )", so the picker offers only media
			// that are not yet attached.
			StringBuilder query = new StringBuilder();
			query.append(SearchDAO.INTERNAL._MEDIAID.toString());
			query.append(":").append("[* TO *]");
			if (CollectionUtils.isNotEmpty(linkedMediaList)) {
				query.append(" AND -").append(SearchDAO.INTERNAL._MEDIAID.toString()).append(":(");
				for (Media media : linkedMediaList) {
					query.append(media.getMediaId()).append(" ");
				}
				query.append(")");
			}
			List<String> fieldList = new ArrayList<String>();
			fieldList.add(SearchDAO.INTERNAL._MEDIAID.toString());
			fieldList.add(MediaVo.INDEX_FIELD.FILENAME.toString());
			fieldList.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
			fieldList.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
			fieldList.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
			fieldList.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
			InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, query != null ? query.toString() : null, null, fieldList, null, null, 0, 50);
			// "mediaList" is added only when the search returns at least one media.
			if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
				mv.addObject("mediaList", mediaSearchResult.getMediaList());	
			}
			
			Map<String,String> collectionMediaFields = inscribe.getCollectionMediaFields(lunaCollectionId);
			// A null field map is replaced by an empty one so that the FILENAME index field can
			// always be added, mapped to "fileName".
			if (collectionMediaFields == null) {
				collectionMediaFields = new HashMap<String,String>(1);
			}
			collectionMediaFields.put(MediaVo.INDEX_FIELD.FILENAME.toString(),"fileName");
			mv.addObject("mediaFieldList", collectionMediaFields);
		}
		
		//  if there are earlier versions, create a link list
		if (!record.getId().equals("new")) {
			String vlist = "";
			Collection<Element> versions = new ArrayList<Element>();
			// A failure to list versions is logged and treated as no versions, so the page still
			// renders with an empty list.
			try {
				versions = inscribe.listVersions(type, lunaCollectionId, record.getId(), user);
			} catch (Exception e) {
				log.error("Unable to list versions of record " + record.getId(), e);
			}
			vlist = "<ul>\n";
			for (Element vers: versions) {
				// Values are HTML-escaped because they are placed straight into the markup string.
				String v = StringEscapeUtils.escapeHtml(vers.elementText("version"));
				String w = StringEscapeUtils.escapeHtml(vers.elementText("lastModBy"));
				String d = StringEscapeUtils.escapeHtml(vers.elementText("lastModDate"));
				String versionSuffix = v;
				// The "current" or "-1" version links to the plain record URL; any other version
				// appends ",<version>", e.g. version 3 of record 42 links to
				// /editor/e/edit/<collection>/42,3.
				if (versionSuffix.equals("current") || versionSuffix.equals("-1")) {
					versionSuffix = "";
				} else {
					versionSuffix = "," + versionSuffix;
				}
				vlist += "<li><a href=\"/editor/e/edit/" + lunaCollectionId + "/" + record.getId() + versionSuffix + "\">" + v + " - (modified " + d + " by " + w + ") " + "</a></li>\n";
			}
			vlist += "</ul>";
			mv.addObject(ControllerHelper.params.VERSIONS.toString(), vlist);
		}
	}


	/**
	 * The model of the media editor of a collection without records (IMI): the collection's media
	 * fields and the media being edited.
	 */
	public void constructIMIModelAndView(ModelAndView mv, User user, LunaCollectionId lunaCollectionId, List<Map<String, String>> mediaList,
			Editor inscribe, javax.servlet.http.HttpServletRequest request) throws Exception {
		mv.addObject("mediaFields", inscribe.getCollectionMediaFields(lunaCollectionId));
		// A null list counts as zero media.
		mv.addObject("imiMediaCount", mediaList == null ? 0 : mediaList.size());
		mv.addObject("user", user);
	}
}
