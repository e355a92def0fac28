package com.talrabex.insight.client.security;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** The authorization handler of a user server whose users are in LDAP. */
public class LDAPAuthorizationHandler {
}
