/*
 * Keeps logged-in sessions in memory, keyed by random UUID strings, and drops those left idle
 * longer than the expiration interval. Every method locks the same map, so adds, lookups,
 * removals, sweeps and size calls from different threads never interleave.
 */
package com.talrabex.las.security;

import com.talrabex.las.service.SessionManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class LASSessionManager implements SessionManager {

    /**
     * Static, so every instance of this manager shares one session table.
     */
    protected static final HashMap<String, Login> sessionIdHash = new HashMap<String, Login>();
    /**
     * 3,600,000 ms. The interval belongs to each instance, while the sessions it sweeps are shared
     * by all instances.
     */
    protected long expirationInterval = 1000 * 60 * 60; // 1 hr

    @Override
    public boolean hasSessionId(String sessionIdStr) {
        boolean hasSessionId = false;

        synchronized (sessionIdHash) {
            hasSessionId = sessionIdHash.containsKey(sessionIdStr);
        }

        return hasSessionId;
    }

    @Override
    public String addSessionId(Login login) {
        UUID uuid = UUID.randomUUID();
        String uuidStr = uuid.toString();
        // Stamping the access time here starts the idle clock that cleanUp measures against.
        login.setLastAccessTime(System.currentTimeMillis());
        login.setSessionId(uuidStr);

        synchronized (sessionIdHash) {
            sessionIdHash.put(uuidStr, login);
        }

        return uuidStr;
    }

    @Override
    public Login removeSessionId(String sessionIdStr) {
        Login login = null;

        synchronized (sessionIdHash) {
            login = sessionIdHash.remove(sessionIdStr);
        }

        return login;
    }

    @Override
    public void cleanUp() {
        try {
            synchronized (sessionIdHash) {
                Collection<Login> c = sessionIdHash.values();
                // Removing through the iterator avoids ConcurrentModificationException. Example: a
                // last access of 1,000,000 ms checked at 4,700,000 gives a gap of 3,700,000, which
                // exceeds 3,600,000, so the session is dropped; a gap of exactly 3,600,000 is kept
                // because the test is strict.
                for (Iterator<Login> it = c.iterator(); it.hasNext();) {
                    Login login = it.next();
                    long lastAccessTime = login.getLastAccessTime();
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - lastAccessTime) > expirationInterval) {
                        it.remove();
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void setExpirationInterval(long t) {
        this.expirationInterval = t;
    }

    @Override
    public long getExpirationInterval() {
        return expirationInterval;
    }

    @Override
    public int size() {
        int size = 0;
        synchronized (sessionIdHash) {
            size = sessionIdHash.size();
        }

        return size;
    }

}
