package com.selmevia.insight.core.domain;

import java.util.Date;

/** Properties of a shared collection: the IIIF source it is harvested from and when it was last crawled and processed. */
public class SharedExtendedCollectionProperties extends ExtendedCollectionProperties {

	private static final long serialVersionUID = 1L;

	protected String uri = null;
	protected Date lastCrawl = null;
	protected Date lastProcessed = null;

	public String getUri() { return uri; }
	public void setUri(String uri) { this.uri = uri; }
	public Date getLastCrawl() { return lastCrawl; }
	public void setLastCrawl(Date lastCrawl) { this.lastCrawl = lastCrawl; }
	public Date getLastProcessed() { return lastProcessed; }
	public void setLastProcessed(Date lastProcessed) { this.lastProcessed = lastProcessed; }
}
