package com.selmevia.insight.core.domain;

/** A public collection harvested from a remote IIIF source (its properties are SharedExtendedCollectionProperties). */
public class SharedMediaCollection extends MediaCollection {

	private static final long serialVersionUID = 1L;
}
