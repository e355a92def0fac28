package com.talrabex.webadmin.util;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;

/**
 * Security helpers shared by webadmin, las and the editor.
 */
public class LunaSecurityUtils {

    /**
     * Clears the cached authorization info of every authorizing realm of the current security
     * manager, so changed roles and permissions are read again. Throws when no security manager
     * is available (callers catch it).
     */
    public static void clearAllCachedAuthorizationInfo() throws Exception {
        RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();
        if (securityManager.getRealms() == null) {
            return;
        }
        for (Realm realm : securityManager.getRealms()) {
            if (realm instanceof AuthorizingRealm) {
                Cache<Object, ?> cache = ((AuthorizingRealm) realm).getAuthorizationCache();
                if (cache != null) {
                    cache.clear();
                }
            }
        }
    }
}
