/*
 * Published after a job's media record has been saved. onAiJobSaved then marks the job and its
 * group as "saved" using these ids.
 */
package com.selmevia.orion.editor.event;

import org.springframework.context.ApplicationEvent;

public class AiJobSavedEvent extends ApplicationEvent {
	private final String groupId;
	private final String jobId;

	public AiJobSavedEvent(Object source, String groupId, String jobId) {
		super(source);
		this.groupId = groupId;
		this.jobId = jobId;
	}

	public String getGroupId() { return groupId; }
	public String getJobId() { return jobId; }
}
