/*
 * A Spring application event that carries a group job id and a status string.
 * AiResultPersistenceListener.onAiGroupCompleted stores that status for the group.
 */
package com.selmevia.orion.editor.event;

import org.springframework.context.ApplicationEvent;

public class AiGroupCompletedEvent extends ApplicationEvent {
	private final String groupJobId;
	private final String status;

	public AiGroupCompletedEvent(Object source, String groupJobId, String status) {
		super(source);
		this.groupJobId = groupJobId;
		this.status = status;
	}
	/* ====== Getters ====== */
	public String getGroupJobId() { return groupJobId; }
	public String getStatus() { return status; }

}
