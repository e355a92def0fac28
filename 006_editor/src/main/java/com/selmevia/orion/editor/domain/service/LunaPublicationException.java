/*
 * Unchecked IllegalStateException subtype that carries, besides its message, a
 * BookPageMetadataService publication state, a string code and an int named reconciled. All three
 * are set once in the constructor and exposed only through getters.
 */
package com.selmevia.orion.editor.domain.service;

public class LunaPublicationException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    private final BookPageMetadataService.PublicationState state;
    private final String code;
    private final int reconciled;

    public LunaPublicationException(BookPageMetadataService.PublicationState state, String message, String code,
                                    int reconciled) {
        super(message);
        this.state = state;
        this.code = code;
        this.reconciled = reconciled;
    }

    public BookPageMetadataService.PublicationState getState() {
        return state;
    }

    public String getCode() {
        return code;
    }

    public int getReconciled() {
        return reconciled;
    }
}
