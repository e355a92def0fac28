package com.selmevia.security.mgt;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.client.realm.WebServiceClientRealm;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

/**
 * Shiro's web security manager over the sign-in realm; it also hands out what that realm knows
 * of a user.
 */
public class LunaWebSecurityManager extends DefaultWebSecurityManager {

	/** The user the sign-in service knows by this name, or null. */
	public User getUser(String username) {
		WebServiceClientRealm realm = getWebServiceClientRealm();
		return realm == null ? null : realm.getUser(username);
	}

	/** Signs the token in once more through the sign-in realm and returns what it answered. */
	public CredentialsAuthenticationInfo getCredentialsAuthenticationInfo(AuthenticationToken token) {
		WebServiceClientRealm realm = getWebServiceClientRealm();
		return realm == null ? null : (CredentialsAuthenticationInfo) realm.getAuthenticationInfo(token);
	}

	/** The sign-in realm among this manager's realms, or null. */
	public WebServiceClientRealm getWebServiceClientRealm() {
		if (getRealms() != null) {
			for (Realm realm : getRealms()) {
				if (realm instanceof WebServiceClientRealm) {
					return (WebServiceClientRealm) realm;
				}
			}
		}
		return null;
	}
}
