/*
 * Contract for saving extended collection properties, fetching them by a String collection id, and
 * listing them all.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.ExtendedCollectionProperties;

import java.util.List;

public interface ExtendedCollectionPropertiesService {
	
	public abstract void addExtendedCollectionProperties(
			ExtendedCollectionProperties extendedCollectionProperties);
	
	public abstract ExtendedCollectionProperties getExtendedCollectionProperties(String collectionId);
	
	public abstract List<ExtendedCollectionProperties> listExtendedCollectionProperties();

}
