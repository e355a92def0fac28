package com.talrabex.insight.client.security;

import com.talrabex.insight.client.security.iface.InsightSecurityException;
import com.talrabex.insight.client.security.iface.SecurityServerConnectionException;
import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.security.InsightSecuritySettings;
import com.talrabex.stubs.legacy.LegacyCall;

import java.util.Collection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Logs a user in to a user server and fetches the collections the user may open. */
public class LASInsightUserManager {
    protected String address;
    protected InsightSecuritySettings settings;

    protected LASInsightUserManager(String address, InsightSecuritySettings settings) {
        this.address = address;
        this.settings = settings;
    }

    public static LASInsightUserManager createInstance(String userServerAddress, InsightSecuritySettings settings) {
        return new LASInsightUserManager(userServerAddress, settings);
    }

    /** The collections (TrinityCollectionInfo) of the user, in a Vector; a bad login throws. */
    public Collection getMedeCollections(CallbackHandler handler) throws InsightSecurityException {
        String[] credentials = credentials(handler);
        try {
            return (Collection) LegacyCall.call(authenticationAddress(), "collections", credentials[0], credentials[1]);
        } catch (InsightSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new InsightSecurityException(e.getMessage());
        }
    }

    public InsightUser getInsightUser(CallbackHandler handler) throws SecurityServerConnectionException {
        try {
            String[] credentials = credentials(handler);
            return (InsightUser) LegacyCall.call(authenticationAddress(), "user", credentials[0], credentials[1]);
        } catch (Exception e) {
            throw new SecurityServerConnectionException(e.getMessage());
        }
    }

    /** The users of the stand-in are its own: no LDAP handler. */
    public Object getAuthorizationHandler() {
        return null;
    }

    protected String authenticationAddress() {
        return settings != null && settings.getAuthenticationAddress() != null ? settings.getAuthenticationAddress() : address;
    }

    protected static String[] credentials(CallbackHandler handler) throws InsightSecurityException {
        NameCallback name = new NameCallback("user");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[] {name, password});
        } catch (Exception e) {
            throw new InsightSecurityException(e.getMessage());
        }
        char[] p = password.getPassword();
        return new String[] {name.getName(), p == null ? null : new String(p)};
    }
}
