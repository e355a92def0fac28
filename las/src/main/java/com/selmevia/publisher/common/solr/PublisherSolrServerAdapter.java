package com.selmevia.publisher.common.solr;

import java.io.File;
import java.net.URI;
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
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;
import org.apache.solr.core.SolrResourceLoader;

/**
 * One core of the publishing index (the private or the public one), served by an embedded Solr:
 * the core takes its configuration from solrHome/conf and keeps its index in dataDir. The cores
 * of a solr home share one CoreContainer in this process, so the Spring contexts that each
 * declare an adapter of a core write to the same index. Writes are tried up to retries times;
 * add answers null when none succeeded.
 */
public class PublisherSolrServerAdapter {

	protected final Log logger = LogFactory.getLog(getClass());

	private static final Map<String, CoreContainer> containers = new HashMap<String, CoreContainer>();

	protected String solrHome = null;
	protected String coreName = null;
	protected String dataDir = null;
	protected int retries = 3;
	protected SolrServer server = null;

	/** The core of the solr home (a directory, or a classpath folder holding conf/), created on first use. */
	protected static synchronized CoreContainer getContainer(String solrHome, String coreName, String dataDir) throws Exception {
		String home = resolveHome(solrHome);
		CoreContainer container = containers.get(home);
		if (container == null) {
			container = new CoreContainer(new SolrResourceLoader(home));
			containers.put(home, container);
		}
		SolrCore core = container.getCore(coreName);
		if (core == null) {
			CoreDescriptor cd = new CoreDescriptor(container, coreName, home);
			cd.setDataDir(new File(dataDir, coreName).getAbsolutePath());
			container.register(coreName, container.create(cd), false);
		} else {
			core.close();
		}
		return container;
	}

	protected static String resolveHome(String solrHome) {
		File dir = new File(solrHome);
		if (!dir.isDirectory()) {
			URL url = PublisherSolrServerAdapter.class.getClassLoader().getResource(solrHome + "/conf/schema.xml");
			if (url != null && "file".equals(url.getProtocol())) {
				dir = new File(URI.create(url.toString())).getParentFile().getParentFile();
			}
		}
		return dir.getAbsolutePath();
	}

	protected synchronized SolrServer getServer() throws Exception {
		if (server == null) {
			server = new EmbeddedSolrServer(getContainer(solrHome, coreName, dataDir), coreName);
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
	public void setDataDir(String dataDir) { this.dataDir = dataDir; }
	public void setRetries(int retries) { this.retries = retries; }
}
