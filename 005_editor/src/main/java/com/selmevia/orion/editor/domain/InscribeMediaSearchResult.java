/*
 * Holds one set of media search results with a total count and an optional facet list.
 */
package com.selmevia.orion.editor.domain;

import java.util.List;

public class InscribeMediaSearchResult {

	/**
	 * Stored as given rather than derived from mediaList, so it can differ from the list's size.
	 */
	int totalResults;
	List<InscribeMedia> mediaList;
	
	public InscribeMediaSearchResult(int totalResults,
			List<InscribeMedia> mediaList) {
		super();
		this.totalResults = totalResults;
		this.mediaList = mediaList;
	}
	
	public int getTotalResults() {
		return totalResults;
	}
	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}
	public List<InscribeMedia> getMediaList() {
		return mediaList;
	}
	public void setMediaList(List<InscribeMedia> mediaList) {
		this.mediaList = mediaList;
	}


	private java.util.List<String> facetList;

	/** The facet values of the search (field values with their counts), or null when none were asked. */
	public java.util.List<String> getFacetList() {
		return facetList;
	}

	public void setFacetList(java.util.List<String> facetList) {
		this.facetList = facetList;
	}
}
