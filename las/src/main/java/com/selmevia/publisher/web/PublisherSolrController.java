/*
 * Serves one index record by id. The two cores are queried in turn, and the first hit is returned
 * as a JSON model. A failed query falls through to the next core, so a failure only surfaces when
 * neither core holds the record.
 */
package com.selmevia.publisher.web;

import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * The handler of {@link SolrController}: GET /record?id=&lt;record id&gt; answers the stored fields of
 * that record of the publishing index as JSON ({"core": .., "record": {..}}), read through the
 * index adapters (the private core first, then the public one, as MediaFullTextRefresher looks);
 * 404 when no core holds it.
 */
@Controller
public class PublisherSolrController implements SolrController {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * The two adapters are injected by bean name, and the lookup order follows the array in
	 * record.
	 */
	@Autowired
	@Qualifier("privateSolrAdapter")
	protected PublisherSolrServerAdapter privateAdapter;

	@Autowired
	@Qualifier("publicSolrAdapter")
	protected PublisherSolrServerAdapter publicAdapter;

	/**
	 * Spring answers this exception with status 404 and the reason No such record.
	 */
	@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "No such record")
	static class RecordNotFound extends RuntimeException {
	}

	@Override
	public ModelAndView record(HttpServletRequest request) {
		// A request without an id skips both queries and answers 404.
		String id = request.getParameter("id");
		Exception failure = null;
		if (id != null) {
			for (PublisherSolrServerAdapter adapter : new PublisherSolrServerAdapter[] {privateAdapter, publicAdapter}) {
				try {
					// escapeQueryChars makes the id match literally, so a:b becomes id:a\:b. The
					// field list * returns all stored fields, and only the first hit is read.
					SolrDocumentList found = adapter.query(new SolrQuery("id:" + ClientUtils.escapeQueryChars(id)).setFields("*").setRows(1), false).getResults();
					if (!found.isEmpty()) {
						ModelAndView mav = new ModelAndView(new MappingJackson2JsonView());
						mav.addObject("core", adapter.getCoreName());
						mav.addObject("record", found.get(0));
						return mav;
					}
				} catch (Exception e) {
					logger.error("record(..): query of core " + adapter.getCoreName() + " failed, id = " + id, e);
					failure = e;
				}
			}
		}
		// A failed query outranks not found: when a core failed and none held the record, the
		// failure is raised instead of a 404.
		if (failure != null) {
			throw new IllegalStateException("record(..): index query failed, id = " + id, failure);
		}
		throw new RecordNotFound();
	}
}
