/*
 * Handlers for the AI job event chain. They save a completed job's result, mark the saved job and
 * its group, and store a finished group's status.
 */
package com.selmevia.orion.editor.event.listener;

import com.selmevia.orion.editor.event.AiGroupCompletedEvent;
import com.selmevia.orion.editor.event.AiJobCompletedEvent;
import com.selmevia.orion.editor.event.AiJobSavedEvent;

public interface AiResultPersistenceListenerInterface {
    void onAiJobCompleted(AiJobCompletedEvent event);
    void onAiJobSaved(AiJobSavedEvent event);
    void onAiGroupCompleted(AiGroupCompletedEvent event);
}
