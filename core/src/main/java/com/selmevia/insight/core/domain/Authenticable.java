package com.selmevia.insight.core.domain;

/**
 * An entity that signs in (a user); what the session and the sign-in classes hold.
 */
public interface Authenticable {
}
