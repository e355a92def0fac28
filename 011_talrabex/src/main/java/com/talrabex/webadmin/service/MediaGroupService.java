/*
 * Declares listing, paged listing, lookup by integer id and saving of MediaGroup objects; no
 * delete is offered.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaGroup;

import java.util.List;

public interface MediaGroupService {
	public List<MediaGroup> listMediaGroups();
	public List<MediaGroup> listMediaGroups(Integer offset, Integer resultSize);
	public MediaGroup getMediaGroup(Integer id);
	public void editMediaGroup(MediaGroup mg);
}
