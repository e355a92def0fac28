package com.talrabex.insight.client.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Answers the name and password callbacks of a login with the given user name and password. */
public class DefaultCallbackHandler implements CallbackHandler {
    protected String user;
    protected String password;

    public DefaultCallbackHandler(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback c : callbacks) {
            if (c instanceof NameCallback) {
                ((NameCallback) c).setName(user);
            } else if (c instanceof PasswordCallback) {
                ((PasswordCallback) c).setPassword(password == null ? null : password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(c);
            }
        }
    }
}
