/*
 * Declares listing, paged listing, lookup by integer id and saving of Presentation objects, with
 * no delete operation.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.Presentation;

import java.util.List;

public interface PresentationService {
	public List<Presentation> listPresentations();
	public List<Presentation> listPresentations(Integer offset, Integer resultSize);
	public Presentation getPresentation(Integer id);
	public void editPresentation(Presentation p);
}
