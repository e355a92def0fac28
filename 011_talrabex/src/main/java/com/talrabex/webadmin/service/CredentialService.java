/*
 * Contract for adding, deleting and listing credentials and for fetching one by numeric id or by
 * name; listing is unpaged or takes offset and result size.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.Credential;

import java.util.List;

public interface CredentialService {

	public abstract void addCredential(Credential credential);

	public abstract Credential getCredential(int id);
	
	public abstract Credential getCredentialByName(String name);

	public abstract void deleteCredential(Credential credential);

	public abstract List<Credential> listCredentials();

	public abstract List<Credential> listCredentials(Integer offset,
			Integer resultSize);

}
