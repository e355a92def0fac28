package com.talrabex.insight.server.inscribe;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.stubs.legacy.LegacyCall;

import java.util.List;
import java.util.Vector;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Client of the inscribe (Mede) side of collection servers: sessions, entities and images. */
public class MedeSmartClient extends InsightSmartClient {

    public MedeSmartClient(Vector collections) {
        super(collections);
    }

    public MedeSmartClient(TrinityCollectionInfo tci) {
        super(tci);
    }

    public boolean areConnectionsGood() {
        for (TrinityCollectionInfo tci : collections) {
            if (!LegacyCall.ping(tci.getAddress())) {
                return false;
            }
        }
        return true;
    }

    public boolean isMedeEnabled() {
        for (TrinityCollectionInfo tci : collections) {
            if (!Boolean.TRUE.equals(LegacyCall.get(tci.getAddress(), "medeEnabled", tci))) {
                return false;
            }
        }
        return true;
    }

    public void closeConnections() {
    }

    public void endSession() {
        for (TrinityCollectionInfo tci : collections) {
            LegacyCall.get(tci.getAddress(), "endSession", tci);
        }
    }

    /** Starts a user group session on each collection; returns those started, with their results. */
    public Vector startSessions() {
        Vector started = new Vector();
        for (TrinityCollectionInfo tci : collections) {
            TrinityCollectionInfo result = (TrinityCollectionInfo) LegacyCall.get(tci.getAddress(), "startSession", tci);
            if (result != null) {
                tci.sessionResults = result.sessionResults;
                started.add(tci);
            }
        }
        return started;
    }

    public MedePrivileges getMedePrivileges(InsightUser user) {
        TrinityCollectionInfo tci = first();
        return tci == null ? null : (MedePrivileges) LegacyCall.get(tci.getAddress(), "privileges", tci, user);
    }

    /** The approval levels a commit of these privileges needs: up to the user's own level. */
    public Vector getCommitApprovalLevels(MedePrivileges privileges) {
        Vector levels = new Vector();
        for (int i = 0; privileges != null && i <= privileges.getApprovalLevel(); i++) {
            levels.add(Integer.valueOf(i));
        }
        return levels;
    }

    public List getEntityTypes() {
        return (List) call("entityTypes");
    }

    public List getEntityTypeRelationships() {
        return (List) call("entityTypeRelationships");
    }

    public List getFieldList() {
        return (List) call("fields");
    }

    /** [0] the short description, [1] the address of the long one. */
    public Vector getDescriptionData(TrinityCollectionInfo tci) {
        return (Vector) LegacyCall.get(tci.getAddress(), "descriptionData", tci);
    }

    /** The sizes (ImageFile) of an image. */
    public Vector getImageFiles(long imageId, TrinityCollectionInfo tci) {
        return (Vector) LegacyCall.get(tci.getAddress(), "imageFiles", tci, Long.valueOf(imageId));
    }

    /** The keys (EntityKey) of the entities of the query's entity type. */
    public Vector getAllEntityKeys(EntitySearchQuery query, boolean includeRelated) {
        return (Vector) call("entityKeys", query);
    }

    /** The records (EntitySearchResult) of the query's entity type, with their media. */
    public Vector searchEntities(EntitySearchQuery query) {
        return (Vector) call("search", query);
    }

    /** The full entities (Entity) of search results. */
    public List getEntities(List searchResults) {
        return (List) call("entities", new Vector(searchResults));
    }

    protected Object call(String operation, Object... args) {
        TrinityCollectionInfo tci = first();
        if (tci == null) {
            return null;
        }
        Object[] all = new Object[args.length + 1];
        all[0] = tci;
        System.arraycopy(args, 0, all, 1, args.length);
        return LegacyCall.get(tci.getAddress(), operation, all);
    }
}
