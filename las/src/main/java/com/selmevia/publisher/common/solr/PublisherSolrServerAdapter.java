package com.selmevia.publisher.common.solr;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;

/**
 * One core of the publishing index (the private or the public one), served by an embedded Solr.
 * Every adapter of a solr home shares one CoreContainer in this process, so the Spring contexts
 * that each declare an adapter write to the same index. Writes are tried up to retries times;
 * add answers null when none succeeded.
 */
public class PublisherSolrServerAdapter {

	protected final Log logger = LogFactory.getLog(getClass());

	private static final Map<String, CoreContainer> containers = new HashMap<String, CoreContainer>();

	protected String solrHome = null;
	protected String coreName = null;
	protected int retries = 3;
	protected SolrServer server = null;

	/** The solr home: a directory, or a classpath folder holding solr.xml (default "solr"). */
	public static synchronized CoreContainer getContainer(String solrHome) throws Exception {
		String home = resolveHome(solrHome);
		CoreContainer container = containers.get(home);
		if (container == null) {
			container = new CoreContainer(home, new File(home, "solr.xml"));
			containers.put(home, container);
		}
		return container;
	}

	protected static String resolveHome(String solrHome) {
		File dir = new File(solrHome);
		if (!dir.isDirectory()) {
			URL url = PublisherSolrServerAdapter.class.getClassLoader().getResource(solrHome + "/solr.xml");
			if (url != null && "file".equals(url.getProtocol())) {
				dir = new File(url.getPath()).getParentFile();
			}
		}
		return dir.getAbsolutePath();
	}

	protected synchronized SolrServer getServer() throws Exception {
		if (server == null) {
			server = new EmbeddedSolrServer(getContainer(solrHome), coreName);
		}
		return server;
	}

	public UpdateResponse add(SolrInputDocument doc) {
		for (int i = 0; i < retries; i++) {
			try {
				return getServer().add(doc);
			} catch (Exception e) {
				logger.error("add to core " + coreName + " failed, try " + (i + 1), e);
			}
		}
		return null;
	}

	public UpdateResponse commit() throws Exception {
		return getServer().commit();
	}

	public UpdateResponse deleteById(String id) throws Exception {
		return getServer().deleteById(id);
	}

	public UpdateResponse deleteByQuery(String query) throws Exception {
		return getServer().deleteByQuery(query);
	}

	/** post sends the query as a POST request (for long queries). */
	public QueryResponse query(SolrQuery query, boolean post) throws Exception {
		return getServer().query(query, post ? SolrRequest.METHOD.POST : SolrRequest.METHOD.GET);
	}

	public void setSolrHome(String solrHome) { this.solrHome = solrHome; }
	public String getSolrHome() { return solrHome; }
	public void setCoreName(String coreName) { this.coreName = coreName; }
	public String getCoreName() { return coreName; }
	public void setRetries(int retries) { this.retries = retries; }
}
