package com.talrabex.insight.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A collection made of other collections. */
public class VirtualCollectionInfo extends TrinityCollectionInfo {
    public static final long serialVersionUID = 1L;
    protected Vector<TrinityCollectionInfo> collections = new Vector<TrinityCollectionInfo>();

    public static Vector flattenCollectionList(Vector list) {
        Vector flat = new Vector();
        for (Object o : list) {
            flat.addAll(flattenSingleInfo((TrinityCollectionInfo) o));
        }
        return flat;
    }

    public static List flattenSingleInfo(TrinityCollectionInfo info) {
        List flat = new ArrayList();
        if (info instanceof VirtualCollectionInfo) {
            flat.addAll(((VirtualCollectionInfo) info).collections);
        } else if (info != null) {
            flat.add(info);
        }
        return flat;
    }

    public void replaceCollection(TrinityCollectionInfo tci) {
        int i = collections.indexOf(tci);
        if (i > -1) {
            collections.set(i, tci);
        }
    }

    /** Complete once every member collection is. */
    public void combineCollectionConfig() {
        boolean complete = true;
        for (TrinityCollectionInfo tci : collections) {
            complete &= tci.isInfoComplete();
        }
        setInfoComplete(complete);
    }

    /** The shells keep only the privileges that every member grants. */
    public void setMinimumAgreedPrivileges() {
        for (TrinityCollectionInfo tci : collections) {
            if (userGroupShells == null || tci.userGroupShells == null) {
                continue;
            }
            for (int i = 0; i < userGroupShells.length; i++) {
                for (int j = 0; j < tci.userGroupShells.length; j++) {
                    if (userGroupShells[i].equals(tci.userGroupShells[j])) {
                        userGroupShells[i].setWritePriv(userGroupShells[i].isWritePriv() && tci.userGroupShells[j].isWritePriv());
                        userGroupShells[i].setDeletePriv(userGroupShells[i].isDeletePriv() && tci.userGroupShells[j].isDeletePriv());
                    }
                }
            }
        }
    }
}
