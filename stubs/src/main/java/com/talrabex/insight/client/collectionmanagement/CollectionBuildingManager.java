package com.talrabex.insight.client.collectionmanagement;

import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.collectionmanagement.CollectionBuildingIOException;
import com.talrabex.insight.server.collectionmanagement.CollectionBuildingObject;
import com.talrabex.stubs.legacy.LegacyCall;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Client of the collection building side of a collection server. */
public class CollectionBuildingManager {
    protected String address;

    protected CollectionBuildingManager(String address) {
        this.address = address;
    }

    public static CollectionBuildingManager getInstance(String host, int port) {
        return new CollectionBuildingManager(LegacyCall.address(host, port));
    }

    /** Whether the server builds collections from templates. */
    public boolean getCollectionBuildingTemplate() {
        return LegacyCall.ping(address);
    }

    public CollectionBuildingObject getCollectionBuildingObject(TrinityCollectionInfo tci, InsightUser user) throws CollectionBuildingIOException {
        try {
            return (CollectionBuildingObject) LegacyCall.call(address, "collectionTemplate", tci, user);
        } catch (CollectionBuildingIOException e) {
            throw e;
        } catch (Exception e) {
            throw new CollectionBuildingIOException(e.getMessage());
        }
    }
}
