/*
 * Contract for creating, finding, deleting and listing links between a credential and a
 * collection, with both an unpaged and an offset-and-size list.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.CredentialCollectionMap;

import java.util.List;

public interface CredentialCollectionMapService {

	public abstract void addCredentialCollectionMap(
			CredentialCollectionMap credentialCollectionMap);

	/**
	 * A mapping is found by an Integer credential id together with a String collection id.
	 */
	public abstract CredentialCollectionMap getCredentialCollectionMap(Integer credentialId, 
			String collectionId);

	public abstract void deleteCredentialCollectionMap(
			CredentialCollectionMap credentialCollectionMap);

	public abstract List<CredentialCollectionMap> listCredentialCollectionMaps();

	public abstract List<CredentialCollectionMap> listCredentialCollectionMaps(Integer offset,
			Integer resultSize);
}
