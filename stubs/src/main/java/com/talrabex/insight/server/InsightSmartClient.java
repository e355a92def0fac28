package com.talrabex.insight.server;

import com.talrabex.insight.client.InvalidTransmissionException;
import com.talrabex.stubs.legacy.LegacyCall;

import java.util.Vector;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Client of the collection servers of a list of collections. */
public class InsightSmartClient {
    protected Vector<TrinityCollectionInfo> collections;

    public InsightSmartClient(Vector collections) {
        this.collections = collections != null ? new Vector<TrinityCollectionInfo>(collections) : new Vector<TrinityCollectionInfo>();
    }

    public InsightSmartClient(TrinityCollectionInfo tci) {
        this.collections = new Vector<TrinityCollectionInfo>();
        this.collections.add(tci);
    }

    protected TrinityCollectionInfo first() {
        return collections.isEmpty() ? null : collections.get(0);
    }

    /** The field standard the collections share. */
    public String getCommonStandard() {
        TrinityCollectionInfo tci = first();
        return tci == null ? null : (String) LegacyCall.get(tci.getAddress(), "commonStandard", tci);
    }

    /** The collection with its configuration filled in for the standard. */
    public TrinityCollectionInfo getConfigurationInfo(TrinityCollectionInfo tci, String standard) {
        return (TrinityCollectionInfo) LegacyCall.get(tci.getAddress(), "configurationInfo", tci, standard);
    }

    public void updateConfigurationInfo(TrinityCollectionInfo tci, String standard) throws InvalidTransmissionException {
        TrinityCollectionInfo updated = getConfigurationInfo(tci, standard);
        if (updated == null) {
            throw new InvalidTransmissionException();
        }
        tci.setCollectionName(updated.getCollectionName());
        tci.setUniqueCollectionID(updated.getUniqueCollectionID());
        tci.setServerVersion(updated.getServerVersion());
        tci.setCommonStandard(updated.getCommonStandard());
        tci.setInfoComplete(updated.isInfoComplete());
    }
}
