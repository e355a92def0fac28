/*
 * Authenticates users against the Insight user store and ties each successful login to a session
 * kept by the injected SessionManager. validate(Login) checks the credentials through a
 * CollectionAccess, opens the requested collection if one is named, stores the login and returns
 * its new session id. validate(String, String) later takes that id back out and checks the
 * caller's address against the stored one. validateScheduleChangeAccess reruns the credential
 * check for the collection named by scheduling data. setSessionManager has to be called before
 * either validate method, because both use the field directly.
 */
package com.talrabex.las.security;

import com.talrabex.insight.client.security.iface.InsightSecurityException;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.SessionManager;
import com.talrabex.las.util.ExceptionUtil;

public class LASAuthenticationService implements AuthenticationService {

    private SessionManager sessionManager = null;

    @Override
    public Login validate(String sessionId, String userAddress) throws LASException {
        // The session is removed from the manager rather than read, so the id is no longer stored
        // after this call whether or not the address matches, and a second lookup with the same id
        // returns null.
        Login login = sessionManager.removeSessionId(sessionId);
        // The check fails for an unknown session id, for a null userAddress, and for an address
        // that differs from the one recorded on the login.
        if (login != null && (userAddress != null && userAddress.equals(login.getUserAddress()))) {
            login.setLastAccessTime(System.currentTimeMillis());
        }
        else {
            ExceptionUtil.throwLASException("error.invalid-login-from-studio");
        }
        return login;
    }

    @Override
    public String validate(Login login) throws LASException {
        CollectionAccess cAccess = new CollectionAccess();
        cAccess.setInsightUsername(login.getUserName());
        cAccess.setInsightPassword(login.getPassword());
        cAccess.setUserServerAddress(login.getUserServerAddress());

        try {
            cAccess.authenticateUser();
        }
        catch (InsightSecurityException se) {
            se.printStackTrace();
            ExceptionUtil.throwLASException("error.invalid-login");
        }

        // A collection is selected only when the institution, collection and VC ids are all
        // present; collectionId 0 counts as none, so such a login is authenticated without
        // creating entity access.
        if (login.getInstitutionId() != null && login.getCollectionId() != 0 && login.getVcId() != null) {
            cAccess.addSelectedCollection(login.getInstitutionId(), Long.toString(login.getCollectionId()), login.getVcId());
            try {
                cAccess.createEntityAccess();
            }
            catch (LASException le) {
                // A LASException passes through unchanged, while any other failure is reported
                // under the invalid-collection key.
                throw le;
            }
            catch (Exception e) {
                e.printStackTrace();
                ExceptionUtil.throwLASException("error.invalid-collection-selected");
            }
        }

        // The access object is attached and the login stored only after every check above has
        // passed; addSessionId assigns the UUID that is returned.
        login.setCollectionAccess(cAccess);
        sessionManager.addSessionId(login);
        return login.getSessionId();
    }

    @Override
    public Login validateScheduleChangeAccess(Login login,
                                              SchedulerInformation schedulerInformation) throws LASException {
        String userName = login.getUserName();
        String password = login.getPassword();
        String userServerAddress = schedulerInformation.getUserServerAddress();
        String institutionId = schedulerInformation.getInstitutionId();
        long collectionId = schedulerInformation.getCollectionId();
        String vcId = schedulerInformation.getVcId();
        // A fresh login is built from the caller's credentials but the scheduler's server address
        // and collection ids, so the login passed in is left untouched.
        Login loginForReschedule = new LASLogin(userName, password);
        loginForReschedule.setInstitutionId(institutionId);
        loginForReschedule.setUserServerAddress(userServerAddress);
        loginForReschedule.setCollectionId(collectionId);
        loginForReschedule.setVcId(vcId);
        validate(loginForReschedule); // will throw LASException when validation fails

        return loginForReschedule;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager theSessionManager) {
        sessionManager = theSessionManager;
    }

}
