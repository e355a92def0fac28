package com.selmevia.insight.core.domain;

import java.io.Serializable;

/** Presentation properties of a media collection, keyed by its collection id. */
public class ExtendedCollectionProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String collectionId = null;
	protected String theme = null;
	protected String introductionText = null;

	public String getCollectionId() { return collectionId; }
	public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
	public String getTheme() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }
	public String getIntroductionText() { return introductionText; }
	public void setIntroductionText(String introductionText) { this.introductionText = introductionText; }
}
