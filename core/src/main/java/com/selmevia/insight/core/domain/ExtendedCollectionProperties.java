/*
 * Holds one collection's display settings as a plain serializable bean: a theme, introduction
 * text, header graphic address, server address, a buy-button base address with its parameters, and
 * a map from string keys to lists of strings. Every field starts null and changes only through its
 * setter. The setters store what they are given without checks, and the getters return the same
 * references.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/** Presentation properties of a media collection, keyed by its collection id. */
public class ExtendedCollectionProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only this string ties the properties to a collection; no reference to a MediaCollection
	 * object is held.
	 */
	protected String collectionId = null;
	protected String theme = null;
	protected String introductionText = null;

	public String getCollectionId() { return collectionId; }
	public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
	public String getTheme() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }
	public String getIntroductionText() { return introductionText; }
	public void setIntroductionText(String introductionText) { this.introductionText = introductionText; }

	protected String headerGraphicUrl = null;
	protected String canonicalServerAddress = null;
	protected String buyButtonBaseUrl = null;
	/**
	 * Stored and returned as the same reference, so changes a caller makes to the map after
	 * setting it also show here; null until set.
	 */
	protected java.util.Map<String, String> buyButtonParamMap = null;
	/**
	 * Declared as HashMap rather than Map, so callers must pass that concrete type; each key maps
	 * to a list of strings, and a key may be absent.
	 */
	protected java.util.HashMap<String, java.util.ArrayList<String>> oaiFieldMap = null;

	public String getHeaderGraphicUrl() { return headerGraphicUrl; }
	public void setHeaderGraphicUrl(String headerGraphicUrl) { this.headerGraphicUrl = headerGraphicUrl; }
	public String getCanonicalServerAddress() { return canonicalServerAddress; }
	public void setCanonicalServerAddress(String canonicalServerAddress) { this.canonicalServerAddress = canonicalServerAddress; }
	public String getBuyButtonBaseUrl() { return buyButtonBaseUrl; }
	public void setBuyButtonBaseUrl(String buyButtonBaseUrl) { this.buyButtonBaseUrl = buyButtonBaseUrl; }
	public java.util.Map<String, String> getBuyButtonParamMap() { return buyButtonParamMap; }
	public void setBuyButtonParamMap(java.util.Map<String, String> buyButtonParamMap) { this.buyButtonParamMap = buyButtonParamMap; }
	public java.util.HashMap<String, java.util.ArrayList<String>> getOaiFieldMap() { return oaiFieldMap; }
	public void setOaiFieldMap(java.util.HashMap<String, java.util.ArrayList<String>> oaiFieldMap) { this.oaiFieldMap = oaiFieldMap; }
}
