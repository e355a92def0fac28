package com.talrabex.insight.server;

import com.talrabex.insight.server.usergroup.UserGroupShell;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** A collection on a collection server; equal when institution, collection and vc ids are. */
public class TrinityCollectionInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public SessionResults sessionResults = null;
    public UserGroupShell[] userGroupShells = null;
    protected String institutionID;
    protected String collectionID;
    protected String vcID;
    protected String collectionName;
    protected String serverAddress;
    protected int serverPort;
    protected Integer uniqueCollectionID;
    protected InsightVersion serverVersion;
    protected boolean userServerCollectionType = true;
    protected boolean personalCollection = false;
    protected String userGroupProfileID;
    protected String profileID;
    protected boolean infoComplete = false;
    protected boolean descriptionDataDefined = false;
    protected String shortDescription;
    protected String longDescriptionURL;
    protected String commonStandard;

    public TrinityCollectionInfo() {
    }

    public TrinityCollectionInfo(String institutionID, String collectionID, String vcID) {
        this.institutionID = institutionID;
        this.collectionID = collectionID;
        this.vcID = vcID;
    }

    /** The host:port address of its collection server. */
    public String getAddress() {
        return serverAddress + ":" + serverPort;
    }

    public String getKey() {
        return institutionID + "-" + collectionID + "-" + vcID;
    }

    public boolean equals(Object o) {
        return o instanceof TrinityCollectionInfo && getKey().equals(((TrinityCollectionInfo) o).getKey());
    }

    public int hashCode() {
        return getKey().hashCode();
    }

    public String toString() {
        return collectionName + " (" + getKey() + ")";
    }

    public String getInstitutionID() { return institutionID; }
    public String getCollectionID() { return collectionID; }
    public String getVCID() { return vcID; }
    public String getCollectionName() { return collectionName; }
    public void setCollectionName(String name) { collectionName = name; }
    public String getServerAddress() { return serverAddress; }
    public void setServerAddress(String address) { serverAddress = address; }
    public int getServerPort() { return serverPort; }
    public void setServerPort(int port) { serverPort = port; }
    public Integer getUniqueCollectionID() { return uniqueCollectionID; }
    public void setUniqueCollectionID(Integer id) { uniqueCollectionID = id; }
    public InsightVersion getServerVersion() { return serverVersion; }
    public void setServerVersion(InsightVersion version) { serverVersion = version; }
    public boolean isUserServerCollectionType() { return userServerCollectionType; }
    public void setUserServerCollectionType(boolean b) { userServerCollectionType = b; }
    public boolean isPersonalCollection() { return personalCollection; }
    public void setPersonalCollection(boolean b) { personalCollection = b; }
    public String getUserGroupProfileID() { return userGroupProfileID; }
    public void setUserGroupProfileID(String id) { userGroupProfileID = id; }
    public String getProfileID() { return profileID; }
    public void setProfileID(String id) { profileID = id; }
    public boolean isInfoComplete() { return infoComplete; }
    public void setInfoComplete(boolean b) { infoComplete = b; }
    public String getCommonStandard() { return commonStandard; }
    public void setCommonStandard(String standard) { commonStandard = standard; }
    public boolean isDescriptionDataDefined() { return descriptionDataDefined; }
    public void setDescriptionDataDefined() { descriptionDataDefined = true; }
    public String getShortDescription() { return shortDescription; }
    public void setShortDescription(String s) { shortDescription = s; }
    public String getLongDescriptionURL() { return longDescriptionURL; }
    public void setLongDescriptionURL(String s) { longDescriptionURL = s; }

    /** The virtual collection this one belongs to; a plain collection belongs to none. */
    public TrinityCollectionInfo getVCIReference() {
        return null;
    }
}
