/*
 * A Spring application event for one finished AI job. The listener parses resultJson as either a
 * JSON array of objects or a single object, adds each entry as a field on the media record in the
 * given collection, and saves the record as the given user. It then publishes AiJobSavedEvent with
 * the same group and job ids.
 */
package com.selmevia.orion.editor.event;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;

import org.springframework.context.ApplicationEvent;

public class AiJobCompletedEvent extends ApplicationEvent {

	private final String groupId;
	private final String jobId;
	private final String mediaId;
	private final User user;
	private final LunaCollectionId lunaCollectionId;
	private final String resultJson;
	private final String status;

	/**
	 * The results argument is stored and returned as resultJson.
	 */
	public AiJobCompletedEvent(Object source, String groupId, String jobId, String mediaId, String results, User user, LunaCollectionId lunaCollectionId, String status) {
		super(source);
		this.groupId = groupId;
		this.jobId = jobId;
		this.mediaId = mediaId;
		this.user = user;
		this.lunaCollectionId = lunaCollectionId;
		this.resultJson = results;
		this.status = status;
	}

	public String getGroupId() { return groupId; }
	public String getJobId() { return jobId; }
	public String getMediaId() { return mediaId; }
	public User getUser() { return user; }
	public LunaCollectionId getLunaCollectionId() { return lunaCollectionId; }
	public String getResultJson() { return resultJson; }
	public String getStatus() { return status; }
}
