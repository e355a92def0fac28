package com.selmevia.insight.core.domain;

/** A media item of a media collection. */
public interface Media {
	public MediaCollection getCollection();
	public void setCollection(MediaCollection collection);
	public String getId();
	public String getDisplayTitle();
	public void setDisplayTitle(String displayTitle);
}
