/*
 * Checked exception that fetchPackage throws for configuration, argument, empty-body, HTTP,
 * transport and JWT signing failures.
 */
package com.selmevia.orion.editor.domain.service;

public class AiBookPackageException extends Exception {

    public AiBookPackageException(String message) {
        super(message);
    }

    public AiBookPackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
