/*
 * Lists the records of a collection for the find pages and prepares a find-and-replace search.
 * listRecords picks one of three query modes from the request: a path ending in "all" matches
 * everything, a batchId limits to one batch, and otherwise the typed terms are rewritten into
 * internal clauses. It then chooses which fields to fetch and sort on, runs the search through the
 * injected Editor, and fills the model with display fields, per-record values, media batches and
 * paging. setInscribe must run before any handler, because it builds the controllerHelper every
 * handler reads. sortFieldValues reorders each record's values so the display fields come first.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.controllers.ControllerHelper.params;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.LibrarySearchField;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.util.SolrRecordUtil;
import com.selmevia.orion.editor.views.AutoSuggestView;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/find/**")
public class FindRecordsController extends AbstractFindRecordsController {

	/**
	 * Largest number of page links handed to PagedResults.
	 */
	private static final int maximumNumberOfPages = 10;
	private static final Logger logger = Logger.getLogger(FindRecordsController.class);

	@Override
	protected ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response,
	                                   Template.entityType type, String part, ModelAndView mav) {

		User user = controllerHelper.getUser(request);

		controllerHelper.populateModelFromQS(request, mav);
		String lunaCollectionId = controllerHelper.getCollectionIdString(request);
		String part1 = controllerHelper.getPart(request);
		String q = request.getParameter("q");
		// Any "search" parameter, even an empty one, counts as a quick search, and q is then sent
		// to the search as typed.
		boolean isQuickSearch = request.getParameter("search") != null ? true : false;
		String entityName = part1;
		String batchId = request.getParameter("batchId");

		int start = 0;

		LinkedHashMap<String, Object> recordIdFieldValueMap = new LinkedHashMap<String, Object>();

		// The path is lowercased and one trailing slash is removed, so "/find/Author/ALL/" matches
		// too; "*:*" is the match-all query.
		if (StringUtils.removeEnd(request.getPathInfo().toLowerCase(), "/").endsWith("all")) {
			q = "*:*";
			if (part1.equalsIgnoreCase("all")) {
				// A blank entityName searches across entities and skips the media batch lookup
				// further down.
				entityName = "";
			}
		} else if (batchId != null) {
			// An empty batchId leaves q as the request sent it.
			if (!batchId.isEmpty()) {
				q = "ln_RECORD_BATCHID:" + batchId;
			}
		} else // query
		{
			if (!isQuickSearch) {
				List<String> searchClauses = this.inscribe.parseTerms(q);
				// CAVEAT: clean out the redundant search terms
				LibrarySearchField.cleanRedundantSearchTerms(searchClauses);
				StringBuilder query = new StringBuilder();
				for (String eachClause : searchClauses) {
					// A "$record_" prefix is removed and the rest is used as written, so
					// "$record_title:foo" becomes "title:foo". Clauses are joined here with no
					// separator.
					if (eachClause.startsWith("$record_")) {
						eachClause = eachClause.substring("$record_".length());
						query.append(eachClause);
						continue;
					} else if (LibrarySearchField.isValidSearchField(eachClause)) {
						// A recognised field clause is translated to its internal form; a null
						// translation is dropped from the query.
						eachClause = LibrarySearchField.getInternalSearchClause(eachClause);
						if (eachClause != null) {
							query.append(eachClause);
						}
					} else {
						query.append(eachClause);
					}
				}
				q = query.toString();
			}
		}
		// size = default unless overruled by the session page size
		int num = this.inscribe.getDefaultResultsSize();

		// Paging values are optional: a missing or non-numeric offset gives start 0, and if
		// reading the session page size throws, num keeps the default.
		try {
			start = NumberUtils.toInt(request.getParameter(PagedResults.PARAMETER_OFFSET), 0);
			num = SessionManager.getPageSize(request);
		} catch (Exception e) {
			;
		}

		// Any failure while searching or building the model is only logged, and the request
		// attributes below are still added, so the page shows the form with no results.
		try {
			Schema schema = this.inscribe.getSchema(lunaCollectionId);
			// get the authority display fields for the entity (if any)
			List<String> authorityDisplayFields =
					SessionManager.getAuthorityDisplayFields(request, controllerHelper.getCollectionId(request),
					                                         entityName);
			List<String> authoritySortFields =
					SessionManager.getAuthoritySortFields(request, controllerHelper.getCollectionId(request), entityName);
			mav.addObject(params.USER_THUMBNAIL_FIELDS.toString(), authorityDisplayFields);
			mav.addObject(params.USER_SORT_FIELDS.toString(), authoritySortFields);
			Map<String, String> entityFields = this.inscribe.getEntityFields(schema, entityName);
			entityFields = Template.MapUtil.sortByValue(entityFields);

			List<String> searchFields = new ArrayList<String>();
			List<String> sortFields = new ArrayList<String>();
			// ALWAYS need _ID and _COMMIT
			searchFields.add(SearchDAO.INTERNAL._ID.toString());
			searchFields.add(SearchDAO.INTERNAL._COMMIT.toString());

			// Session display fields replace the entity's own fields rather than adding to them;
			// sort fields follow the same rule.
			if (authorityDisplayFields != null && authorityDisplayFields.size() > 0) {
				searchFields.addAll(authorityDisplayFields);
			} else {
				searchFields.addAll(entityFields.keySet());
			}

			if (authoritySortFields != null && authoritySortFields.size() > 0) {
				sortFields.addAll(authoritySortFields);
			} else {
				sortFields.addAll(entityFields.keySet());
			}

			SearchResponseDAO srch =
					this.inscribe.findRecords(controllerHelper.getCollectionId(request),
					                          Template.entityType.Independent,
					                          entityName,
					                          SolrRecordUtil.prependFieldToTerms(q, SearchDAO.INTERNAL._TEXT + ":", " AND "),
					                          searchFields,
					                          sortFields,
					                          null,
					                          start,
					                          num,
					                          user);

			// Same list object as searchFields, not a copy.
			Collection<String> fields = searchFields;
			// first four field contains mappings between fieldId and fieldName
			LinkedHashMap<String, String> displayFieldMap = new LinkedHashMap<String, String>();
			// the following maps contain the mapping between solr schema field name and displayable name
			Map<String, String> internalFieldMap = new LinkedHashMap<String, String>();
			// j counts the fields seen so far, so only the first four reach displayFieldMap while
			// internalFieldMap gets every one. With six session fields, fields one to four are
			// shown as columns.
			int j = 0;
			if (authorityDisplayFields != null && authorityDisplayFields.size() > 0) {
				for (String fieldName : authorityDisplayFields) {
					String displayName = schema.getTemplate().getDisplayName(fieldName);
					if (j < 4) {
						displayFieldMap.put(fieldName, displayName);
					}
					j++;
					// Finds the fetched field whose cleaned name equals this session field and
					// maps its internal name to the display name; the first match wins.
					for (String f : fields) {
						if (StringUtils.equals(srch.cleanFieldName(f), fieldName)) {
							internalFieldMap.put(this.inscribe.getSearcher()
							                                  .getInternalFieldName(f, schema
									                                  .getTemplate(),
							                                                        Template.entityType.Record),
							                     displayName);
							break;
						}
					}
				}
			} else if (fields != null) {
				for (String f : fields) {
					String fieldName = f;
					String displayName = schema.getTemplate().getDisplayName(fieldName);
					// Fields with no display name, and keys that SearchDAO.INTERNAL.isKey accepts,
					// are skipped and do not add to j.
					if (displayName != null && !SearchDAO.INTERNAL.isKey(f)) {
						if (j < 4) {
							displayFieldMap.put(fieldName, displayName);
						}
						j++;
						internalFieldMap.put(this.inscribe.getSearcher().getInternalFieldName(f, schema.getTemplate(),
						                                                                      Template.entityType.Record),
						                     displayName);
					}
				}
			}

			List<Map<String, Collection<Object>>> fieldValueMaps =
					new ArrayList<Map<String, Collection<Object>>>();
			// Each result row keeps only the fields named in internalFieldMap, keyed by cleaned
			// name and in that map's order.
			for (int i = 0; i < srch.size(); i++) {
				Map<String, Collection<Object>> resultMap = srch.getResults(i);
				Map<String, Collection<Object>> fvMap = new LinkedHashMap<String, Collection<Object>>();
				for (String f : internalFieldMap.keySet()) {
					if (resultMap.containsKey(f)) {
						fvMap.put(srch.cleanFieldName(f), resultMap.get(f));
					}
				}
				fieldValueMaps.add(fvMap);
			}
			// now simplify the field value maps to a simpler <recordId, fieldName:value> map
			SolrRecordUtil.constructFieldValueMap(srch, recordIdFieldValueMap, true);
			// sort the field value map
			for (String rid : recordIdFieldValueMap.keySet()) {
				// The raw cast is needed because the map values are typed Object; each record's
				// field map is reordered in place.
				sortFieldValues((LinkedHashMap) recordIdFieldValueMap.get(rid), displayFieldMap);
			}

			// put up the list of batch Ids to link record/media
			if (StringUtils.isNotBlank(entityName)) {
				// The batch lookup needs a concrete entity, so the "all" listing gets no
				// batchList.
				com.selmevia.inscribe.domain.Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
				List<MediaBatch> batches = this.inscribe.getMediaManager().getBatchesByAuthorityName(collection, entityName);
				mav.addObject("batchList", batches);
			}

			mav.addObject("entityName", entityName);
			mav.addObject("displayFieldMap", displayFieldMap);
			mav.addObject("recordIdFieldValueMap", recordIdFieldValueMap);

			// setup paged results
			PagedResults pagedResults = new PagedResults(FindRecordsController.maximumNumberOfPages, num);
			pagedResults.initialize(request, srch.totalNumFound(), start);
			mav.addObject("pagedResults", pagedResults);
			// populate fields for sortList and thumbList
			Map<String, String> entityFieldList = this.inscribe.getEntityFields(schema, entityName);
			entityFieldList = Template.MapUtil.sortByValue(entityFieldList);
			mav.addObject(params.FIELDS_FOR_SORT.toString(), entityFieldList);
			mav.addObject(params.FIELDS_FOR_THUMBNAIL.toString(), entityFieldList);
		} catch (Exception e) {
			logger.error(e);
		}

		// request attributes
		mav.addObject("checkbox", Boolean.valueOf(true));
		mav.addObject(params.ACTION.toString(), this.formAction);
		mav.addObject(params.FIELDS.toString(), request.getParameter(params.FIELDS.toString()));
		mav.addObject(params.SORT.toString(), request.getParameter(params.SORT.toString()));
		mav.addObject(params.QUERY.toString(), q);
		mav.addObject(params.LUNA_COLLECTION_ID.toString(), controllerHelper.getCollectionIdString(request));
		mav.addObject(params.START.toString(), start);
		mav.addObject(params.SIZE.toString(), num);
		mav.addObject("inListView", Boolean.valueOf(true));
		return mav;
	}

	@RequestMapping(value = "**/find/records", method = RequestMethod.POST)
	public void findRecords(HttpServletRequest request, HttpServletResponse response) throws Exception {
		controllerHelper.getCollectionId(request);
		ModelAndView model = new ModelAndView(new AutoSuggestView());
		User user = controllerHelper.getUser(request);
		String findField = request.getParameter("findField");
		// Expects findField to start with "$record_"; that many characters are cut off without a
		// check, and a missing parameter throws.
		findField = findField.substring("$record_".length());
		List<String> searchFields = new ArrayList<String>();
		searchFields.add(findField);
		String findValue = request.getParameter("findValue");
		String repValue = request.getParameter("repValue");
		String[] activeIds = request.getParameterValues("activeIds");
		// With findField "$record_title", findValue "foo" and ids a and b, this builds "title:foo
		// AND " then the _ID field name and ":(a b )". Each id is passed through
		// escapeCollectionSeparator first.
		StringBuilder q = new StringBuilder(findField).append(":").append(findValue);
		q.append(" AND ").append(SearchDAO.INTERNAL._ID.toString()).append(":(");
		for (String id : activeIds) {
			q.append(SolrRepositorySearcher.escapeCollectionSeparator(id)).append(" ");
		}
		q.append(")");

		// The single found field is used both as the fetched field and as the sort field, with
		// start 0 and size -1.
		SearchResponseDAO srch =
				this.inscribe.findRecords(controllerHelper.getCollectionId(request),
				                          Template.entityType.Record,
				                          null,
				                          q.toString(),
				                          searchFields,
				                          searchFields,
				                          null,
				                          0,
				                          -1,
				                          user);
		// TODO do actual replace
	}

	@Override
	@RequestMapping
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return super.handleRequestInternal(request, response);
	}

	/**
	 * Mutates fieldValueMap in place and does nothing if either map is null or empty. With
	 * orderMap keys [title, date] and values {date, id, title}, the result is {title, date, id}.
	 */
	private static void sortFieldValues(LinkedHashMap<String, Object> fieldValueMap,
	                                    LinkedHashMap<String, String> orderMap) {
		if (fieldValueMap != null && fieldValueMap.size() != 0 && orderMap != null && orderMap.size() != 0) {
			LinkedHashMap<String, Object> newFieldValueMap = new LinkedHashMap<String, Object>();
			for (String s : orderMap.keySet()) {
				if (fieldValueMap.containsKey(s)) {
					newFieldValueMap.put(s, fieldValueMap.get(s));
					fieldValueMap.remove(s);
				}
			}
			// Fields that orderMap does not name keep their original relative order after the
			// ordered ones.
			newFieldValueMap.putAll(fieldValueMap);
			fieldValueMap.clear();
			// Refilling the same map, rather than returning a new one, lets the entry already
			// stored in recordIdFieldValueMap take the new order.
			fieldValueMap.putAll(newFieldValueMap);
			return;
		}
	}

	@Override
	@Value("${findRecords.view}")
	public void setView(String view) {
		// The view name comes from the findRecords.view property.
		this.view = view;
	}

	@Override
	@Autowired
	@Resource(name = "inscribe")
	public void setInscribe(Editor editor) {
		this.inscribe = editor;
		// A new ControllerHelper is built on every injection, so it always wraps the current
		// editor.
		controllerHelper = new ControllerHelper(this.inscribe);
	}
}
