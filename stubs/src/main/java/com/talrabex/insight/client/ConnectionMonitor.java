package com.talrabex.insight.client;

import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.stubs.legacy.LegacyCall;

import java.util.Vector;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Keeps the user group sessions of the collections that a client started, and ends them. */
public class ConnectionMonitor extends Thread {
    protected int timeoutMinutes;
    protected Vector sessions;

    public ConnectionMonitor(int timeoutMinutes, Vector sessions) {
        this.timeoutMinutes = timeoutMinutes;
        this.sessions = new Vector(sessions);
        setDaemon(true);
    }

    /** The stand-in's sessions do not time out: nothing to keep alive. */
    public void run() {
    }

    public synchronized Vector getCurrentSessions() {
        return new Vector(sessions);
    }

    public synchronized void addNewCollections(Vector collections) {
        sessions.addAll(collections);
    }

    public synchronized void endGroupSessionsExclude(Vector protectedCollections) {
        Vector ended = new Vector();
        for (Object o : sessions) {
            if (!protectedCollections.contains(o)) {
                end((TrinityCollectionInfo) o);
                ended.add(o);
            }
        }
        sessions.removeAll(ended);
    }

    public synchronized void endAllGroupSessions() {
        for (Object o : sessions) {
            end((TrinityCollectionInfo) o);
        }
        sessions.clear();
    }

    protected void end(TrinityCollectionInfo tci) {
        LegacyCall.get(tci.getAddress(), "endSession", tci);
    }
}
