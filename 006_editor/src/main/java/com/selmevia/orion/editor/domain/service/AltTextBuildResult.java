/*
 * Immutable outcome of building an alt-text AI request: a built request body, a skip with nothing
 * attached, or an unsupported case that carries failure JSON.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.dto.AiRequestBody;

public final class AltTextBuildResult {

    /**
     * Each state fixes which payload is set: BUILT sets only body, UNSUPPORTED sets only
     * failureJson, and SKIPPED sets neither.
     */
    public enum State {
        BUILT,
        SKIPPED,
        UNSUPPORTED
    }

    private final State state;
    private final AiRequestBody body;
    private final String failureJson;

    /**
     * The constructor is private, so the three factories are the only way in, and they keep state
     * and payload consistent.
     */
    private AltTextBuildResult(State state, AiRequestBody body, String failureJson) {
        this.state = state;
        this.body = body;
        this.failureJson = failureJson;
    }

    public static AltTextBuildResult built(AiRequestBody body) {
        return new AltTextBuildResult(State.BUILT, body, null);
    }

    public static AltTextBuildResult skipped() {
        return new AltTextBuildResult(State.SKIPPED, null, null);
    }

    public static AltTextBuildResult unsupported(String failureJson) {
        return new AltTextBuildResult(State.UNSUPPORTED, null, failureJson);
    }

    public State getState() {
        return state;
    }

    public boolean isBuilt() {
        return state == State.BUILT;
    }

    public boolean isSkipped() {
        return state == State.SKIPPED;
    }

    public boolean isUnsupported() {
        return state == State.UNSUPPORTED;
    }

    /**
     * This is null unless the state is BUILT.
     */
    public AiRequestBody getBody() {
        return body;
    }

    public String getFailureJson() {
        return failureJson;
    }
}
