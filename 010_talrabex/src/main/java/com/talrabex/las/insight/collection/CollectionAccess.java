package com.talrabex.las.insight.collection;

import com.talrabex.insight.client.ConnectionMonitor;
import com.talrabex.insight.client.GroupSessionUnavailableException;
import com.talrabex.insight.client.InvalidTransmissionException;
import com.talrabex.insight.client.collectionmanagement.CollectionBuildingManager;
import com.talrabex.insight.client.security.DefaultCallbackHandler;
import com.talrabex.insight.client.security.LASInsightUserManager;
import com.talrabex.insight.client.security.LDAPAuthorizationHandler;
import com.talrabex.insight.client.security.iface.InsightSecurityException;
import com.talrabex.insight.client.security.iface.SecurityServerConnectionException;
import com.talrabex.insight.core.catalog.iface.BaseTemplate;
import com.talrabex.insight.inscribe.InsightMede;
import com.talrabex.insight.inscribe.MedeEnabledException;
import com.talrabex.insight.inscribe.MedeException;
import com.talrabex.insight.inscribe.MedeResources;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.InsightVersion;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.VirtualCollectionInfo;
import com.talrabex.insight.server.collectionmanagement.CollectionBuildingIOException;
import com.talrabex.insight.server.collectionmanagement.CollectionBuildingObject;
import com.talrabex.insight.server.inscribe.MedePrivileges;
import com.talrabex.insight.server.inscribe.MedeSmartClient;
import com.talrabex.insight.server.security.InsightSecuritySettings;
import com.talrabex.insight.server.usergroup.UserGroupKey;
import com.talrabex.insight.server.usergroup.UserGroupShell;
import com.talrabex.las.LASException;
import com.talrabex.las.insight.entity.EntityAccess;
import com.talrabex.las.insight.entity.LASEntityManager;
import com.talrabex.las.util.ExceptionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectionAccess implements Serializable {
	public static final long serialVersionUID = 805L;

	protected final Log logger = LogFactory.getLog(getClass());

	protected InsightUser insightUser = null;

	protected String insightUsername = null;
	protected String insightPassword = null;
	protected String userServerAddress = null;

	protected boolean loginSuccessful = false;

	protected ConnectionMonitor connectionMonitor = null;

	protected boolean userGroupSessionsStarted = false;
	protected boolean isPreviousSessionEnded = false;
	protected UserGroupShell userGroupShells[];

	protected Vector userGroupShellsVector;

	protected MedePrivileges privileges = null;

	protected TrinityCollectionInfo MEDE_COLLECTION = null;
	protected Vector userCollections = null;
	protected Vector selectedCollections = null;
	protected HashMap userCollecttionMap = null;

	protected LASInsightUserManager um = null;

	protected boolean isAllUserCollectionsSelected = false;

	protected int numberofLoginRetry = 1;

	protected String shortDescription = null;
	protected String longDescriptionURL = null;

	public CollectionAccess() {
		selectedCollections = new Vector();
	}

	public void loginUserManager(String address, String username, String password) throws InsightSecurityException {
		setUserServerAddress(address);
		setInsightUsername(username);
		setInsightPassword(password);
		loginSuccessful = false;
		insightUser = null;
		authenticateUser();
	}

	/**
	 * Loops until a pass succeeds; after numberofLoginRetry failed passes it throws. Each pass opens a new InsightUserClient on userServerAddress. A
	 * pass succeeds only when at least one user-server collection survives the filter below and
	 * the user record can then be fetched. An InsightSecurityException is retried while loginTimes
	 * is below numberofLoginRetry and rethrown after that, so with the default of 1 the first one
	 * is rethrown.
	 */
	public void authenticateUser() throws InsightSecurityException {
		int loginTimes = 0;
		while (!loginSuccessful) {
			loginTimes++;

			InsightUserClient iuc = new InsightUserClient(userServerAddress);

			if (!iuc.isConnectionGood()) {
				loginSuccessful = false;
			} else {
				InsightSecuritySettings securtyProps = iuc.getInsightSecuritySettings();
				um = LASInsightUserManager.createInstance(userServerAddress, securtyProps);
				try {
					userCollections = (Vector) um.getMedeCollections(new DefaultCallbackHandler(insightUsername, insightPassword));

					// step through collections and remove any that are not user server collections
					Iterator it = userCollections.iterator();
					// Iterator.remove lets entries be dropped during the walk without a
					// ConcurrentModificationException.
					while (it.hasNext()) {
						TrinityCollectionInfo tci = (TrinityCollectionInfo) it.next();
						if (!tci.isUserServerCollectionType()) {
							it.remove();
						}
					}

					createUserCollectionMap();
					logger.debug("Received " + userCollections.size() + " available collections.");
					// An empty list after filtering counts as a failed login, and the loop tries
					// again.
					loginSuccessful = userCollections.size() > 0;
					logger.debug("isLoginSuccessful " + loginSuccessful);
				} catch (InsightSecurityException e) {
					logger.debug("Caught InsightSecurityException: " + InsightUtilities.getStackTrace(e));
					iuc.closeConnection();
					if (loginTimes < numberofLoginRetry) {
						continue;
					}
					throw e;
				}
			}
			if (loginSuccessful) {
				try {
					insightUser = um.getInsightUser(new DefaultCallbackHandler(insightUsername, insightPassword));
				} catch (SecurityServerConnectionException e) {
					logger.debug("Caught SecurityServerConnectionException: " + InsightUtilities.getStackTrace(e));
				}
				// If getInsightUser throws, insightUser keeps its previous value, which is null on
				// a first attempt, so this pass fails.
				loginSuccessful = insightUser != null;
			}
			iuc.closeConnection();
			if (!loginSuccessful && loginTimes >= numberofLoginRetry) {
				throw new InsightSecurityException("Login to the user server " + userServerAddress + " failed");
			}
		}
	}

	/**
	 * Repeats until one pass gets through. An InvalidTransmissionException ends all group
	 * sessions, and the next pass starts new sessions and downloads the info again. The other
	 * exceptions propagate. Unless all user collections are selected, an empty selection goes to
	 * ExceptionUtil.throwLASException.
	 */
	public LASEntityManager createEntityManager() throws MedeEnabledException, MedeException, GroupSessionUnavailableException,
	InvalidTransmissionException, LASException {

		LASEntityManager LASEntityManager = null;

		// If an InvalidTransmissionException occurs, user group sessions are ended,
		// new sessions are started and collection info is downloaded again.
		boolean serverVersionOK = false;
		while (!serverVersionOK) {
			if (isAllUserCollectionsSelected)
			{
				// This assigns the same Vector, not a copy, so later changes through either field
				// are seen through both.
				selectedCollections = userCollections;
			}
			else
			{
				if (selectedCollections.size() == 0)
				{
                    ExceptionUtil.throwLASException("error.no-collection-selected");
				}
			}
			MedeSmartClient msc = openConnections();
			try {
				if (!msc.isMedeEnabled()) {
					throw new MedeEnabledException();
				}
				// Sessions start before the download so profile IDs and user group shells are
				// already on the infos, and replaceCollection carries them into the downloaded
				// ones. Privileges must be set before the manager is built because the manager is
				// given them.
				startUserGroupSessions();
				downloadCollectionInfo(msc);
				privileges = getMedePrivileges(msc);
				LASEntityManager = createEntityManager(msc);
				serverVersionOK = true;
			} catch (MedeEnabledException meexc) {
				String name = "SERVER UNKNOWN";
				if (selectedCollections != null && selectedCollections.size() > 0) {
					name = ((TrinityCollectionInfo) selectedCollections.get(0)).getCollectionName();
				}
				throw meexc;
			} catch (MedeException mexc) {
				endAllUserGroupSessions();
				throw mexc;
			} catch (GroupSessionUnavailableException gsuexc) {
				createGroupSessionUnavailableMessage(gsuexc.getFailedSessions());
				throw gsuexc;
			} catch (InvalidTransmissionException ite) {
				// Swallowed on purpose; the sessions are ended and the while loop retries.
				endAllUserGroupSessions();
			} finally {
				msc.closeConnections();
			}
		} // while (!serverVersionOK)
		// End user group sessions which serve collections other than the selected ones.
		endUserGroupSessionsExclude(selectedCollections);
		// The first selected collection is the one handed to LASEntityManager and used for
		// approval levels and description data.
		MEDE_COLLECTION = (TrinityCollectionInfo)selectedCollections.get(0);
		if (InsightVersion.compareVersions(
				new InsightVersion(5, 10, 0), MEDE_COLLECTION.getServerVersion(), 8)) {
			MedeSmartClient msc = new MedeSmartClient(MEDE_COLLECTION);
			if (msc.areConnectionsGood())  {
				msc.getCommitApprovalLevels(privileges);
				populateDescriptionData(msc);
			}
			msc.closeConnections();
		}
		logger.debug("selectedCollections" + selectedCollections);
		return LASEntityManager;
	}

	/**
	 * Creates a message for the case that one or more user group sessions
	 * could not be started.
	 * The method returns the text "Collection(s) :\n - {name}\n...\nhave no available user
	 * connections for this license."
	 *
	 * @param failedSessions the collections whose sessions failed
	 * @return String
	 */
	public static String createGroupSessionUnavailableMessage(Vector failedSessions) {
		// Example: failed collections A and B give "Collection" + pluralize(2) + " :\n - A\n -
		// B\nhave no available user connections for this license."; a single one gives "has".
		String message = "Collection" + InsightMede.pluralize(failedSessions.size()) + " :";
		for (int i = 0; i < failedSessions.size(); i++) {
			TrinityCollectionInfo tci = (TrinityCollectionInfo)failedSessions.elementAt(i);
			message += "\n - ";
			message += tci.getCollectionName();
		}
		message += "\n";
		if (failedSessions.size() > 1) {
			message += "have no available user connections for this license.";
		} else {
			message += "has no available user connections for this license.";
		}
		return message;
	}

	/**
	 * This method is used to end all user group sessions except those of the
	 * specified list of collections.
	 *
	 * @param protectedCollections - the list of collections to NOT end sessions for
	 */
	protected void endUserGroupSessionsExclude(Vector protectedCollections) {
		if (connectionMonitor != null && userGroupSessionsStarted) {
			// Flattened to match the flattened list that sessions were started on.
			Vector flatList= VirtualCollectionInfo.flattenCollectionList(protectedCollections);
			connectionMonitor.endGroupSessionsExclude(flatList);
		}
	}

	/**
	 * This method is used to end all started user group sessions.
	 */
	protected void endAllUserGroupSessions() {
		if (connectionMonitor != null && userGroupSessionsStarted) {
			connectionMonitor.endAllGroupSessions();
			// Cleared so the next startUserGroupSessions starts every selected collection instead
			// of diffing against the monitor.
			userGroupSessionsStarted = false;
		}
	}

	/**
	 * Rejects a missing record, a user ID below 1 and a negative approval level, each with its own
	 * MedeException; approval level 0 is accepted.
	 */
	protected MedePrivileges getMedePrivileges(MedeSmartClient msc) throws MedeException {
		MedePrivileges privileges = msc.getMedePrivileges(insightUser);
		if (privileges == null) {
			throw new MedeException(MedeResources.MEDE_PRIVILEGES_NOT_FOUND);
		} else if (privileges.getMedeUserID() < 1) {
			throw new MedeException(MedeResources.MEDE_USER_ID_NOT_FOUND);
		} else if (privileges.getApprovalLevel() < 0) {
			throw new MedeException(MedeResources.MEDE_APPROVAL_LEVEL_NOT_FOUND);
		}
		return privileges;
	}

	/**
	 * Returns null when msc is null or its connections are not good. Relationships may be an empty
	 * list, but entity types and fields must be non-empty.
	 */
	public LASEntityManager createEntityManager(MedeSmartClient msc) throws MedeException {
		LASEntityManager LASEntityManager = null;
		if (msc != null && msc.areConnectionsGood()) {
			List entityTypes = msc.getEntityTypes();
			List entityTypeRelationships = msc.getEntityTypeRelationships();
			List fields = msc.getFieldList();

			if (entityTypes == null || entityTypes.size() == 0) {
				throw new MedeException(MedeResources.MEDE_ENTITY_TYPES_NOT_FOUND);
			} else if (entityTypeRelationships == null) {
				throw new MedeException(MedeResources.MEDE_ENTITY_TYPE_RELATIONSHIPS_NOT_FOUND);
			} else if (fields == null || fields.size() == 0) {
				throw new MedeException(MedeResources.MEDE_FIELDS_NOT_FOUND);
			}

			LASEntityManager = new LASEntityManager(entityTypes, entityTypeRelationships, fields, privileges, (TrinityCollectionInfo) selectedCollections.get(0));
		}

		return LASEntityManager;
	}

	protected MedeSmartClient openConnections() {
		MedeSmartClient msc = null;
		msc = new MedeSmartClient(selectedCollections);
		if (!msc.areConnectionsGood()) {
			msc.closeConnections();
		}
		return msc;
	}

	/**
	 * Initializes user group sessions. If some user group sessions are already started this method only
	 * starts the ones not started yet. If some of the new sessions that are to be started return
	 * an error, a GroupSessionUnavailableException is thrown.
	 * This method does all the work including assembling the user group shells.
	 *
	 * @exception GroupSessionUnavailableException if one or more of the new sessions return an error
	 */
	protected void startUserGroupSessions() throws GroupSessionUnavailableException {
		// Sessions are started on the flattened list of selected collections.
		Vector flatSelectedCollections = VirtualCollectionInfo.flattenCollectionList(selectedCollections);
		Vector newCollections = null;

		// If some user group session have already been started for the selected collections
		// only the ones for not yet started ones are started
		if (connectionMonitor != null && userGroupSessionsStarted) {
			// Only collections without a running session get one; running ones are not restarted.
			newCollections = findDifference(flatSelectedCollections, connectionMonitor.getCurrentSessions());
		} else {
			newCollections = flatSelectedCollections;
		}

		MedeSmartClient msc = new MedeSmartClient(newCollections);

		// End the previous session first if it was flagged to be ended.
		if (isPreviousSessionEnded) {
			logger.debug("Ending previous user group sessions.");
			// Done once: the flag is cleared straight away.
			msc.endSession();
			isPreviousSessionEnded = false;
		}

		Vector startedSessions = msc.startSessions();
		msc.closeConnections();

		if (!startedSessions.isEmpty()) { // If at least some session was started
			InsightUserClient iuc = new InsightUserClient(userServerAddress);

			int timeoutMinutes = -1;
			for (int i = 0; i < startedSessions.size(); i++) {
				TrinityCollectionInfo tci = (TrinityCollectionInfo)startedSessions.elementAt(i);
				tci.setProfileID(tci.sessionResults.profileID);
				// Shells are fetched only once per info. Personal collections use the static
				// USER_SHARES list under an LDAP handler, or an empty Vector if that is null, and
				// otherwise the user's legacy group list. Other collections use their group
				// profile ID.
				if (tci.userGroupShells == null) { // If user group shells are not present yet...
					Vector groupList = null;
					if (tci.isPersonalCollection()) {
						if (um.getAuthorizationHandler() instanceof LDAPAuthorizationHandler) {
							groupList = (Vector) InsightUserClient.USER_SHARES_STATIC;
							if (groupList == null) {
								groupList = new Vector();
							}
						} else {
							groupList = iuc.getLegacyUserGroupList(insightUser.getUserID());
						}
					} else {
						groupList = iuc.getLegacyUserGroupList(tci.getUserGroupProfileID());
					}
					tci.userGroupShells = new UserGroupShell[groupList.size()];
					groupList.copyInto(tci.userGroupShells);

					// If a Virtual Collection Info is present, the user group shells are assigned also to it
					if (tci.getVCIReference() != null) {
						// The virtual collection shares the same array, not a copy.
						tci.getVCIReference().userGroupShells = tci.userGroupShells;
					}
				}
				// Calculates the minimum timeout
				if (timeoutMinutes == -1) {
					timeoutMinutes = tci.sessionResults.timeoutMinutes;
				} else if (tci.sessionResults.timeoutMinutes < timeoutMinutes) {
					timeoutMinutes = tci.sessionResults.timeoutMinutes;
				}
			}
			iuc.closeConnection();

			if (timeoutMinutes >= 0) {
				if (connectionMonitor == null) {
					connectionMonitor = new ConnectionMonitor(timeoutMinutes, startedSessions);
					// Start connection monitoring
					connectionMonitor.start();
				} else {
					connectionMonitor.addNewCollections(startedSessions);
				}
			}
			// Set even when no monitor was created or updated.
			userGroupSessionsStarted = true;
		}

		// Sessions that did start are already registered with the monitor, so a later call diffs
		// them out and retries only the failed ones. Throwing here skips assembleUserGroupShells.
		if (startedSessions.size() != newCollections.size()) {
			Vector failedSessions = InsightMede.findDifference(newCollections, startedSessions);
			GroupSessionUnavailableException gsuexc = new GroupSessionUnavailableException("User group session not available.");
			gsuexc.setFailedSessions(failedSessions);
			throw gsuexc;
		}

		assembleUserGroupShells();
	}

	/**
	 * This fills the userGroupShellsVector with the UserGroupShells present in the
	 * selectedCollection vector. If an UserGroupShell is already present, it is not inserted again,
	 * but its write and delete privileges are restricted accordingly.
	 * Then, it fills the UserGroupShell array userGroupShells which is a copy of the
	 * vector.
	 */
	protected void assembleUserGroupShells() {
		// Rebuilt from scratch on every call. Every selected collection must already have its
		// shells array; startUserGroupSessions sets it before calling this.
		userGroupShellsVector = new Vector();

		for (int i = 0; i < selectedCollections.size(); i++) {
			TrinityCollectionInfo tci = (TrinityCollectionInfo)selectedCollections.elementAt(i);

			for (int j = 0; j < tci.userGroupShells.length; j++) {
				// Matching relies on UserGroupShell.equals.
				int index = userGroupShellsVector.indexOf(tci.userGroupShells[j]);

				if (index > -1) {	// If the shell is already present
					UserGroupShell ugs = (UserGroupShell)userGroupShellsVector.elementAt(index);

					// We put write and delete privileges to false,
					// if there is some UserGroupShell with the same UserGroupKey
					// that does not allow them
					if (!tci.userGroupShells[j].isWritePriv()) {
						ugs.setWritePriv(false);
					}
					if (!tci.userGroupShells[j].isDeletePriv()) {
						ugs.setDeletePriv(false);
					}
				} else { // If the shell is not yet present, we clone it
					// Cloned so that restricting privileges on the merged shell leaves the
					// per-collection shells unchanged.
					userGroupShellsVector.addElement(tci.userGroupShells[j].clone());
				}
			}
		}

		userGroupShells = new UserGroupShell[userGroupShellsVector.size()];
		userGroupShellsVector.copyInto(userGroupShells);
	}

	/**
	 * Finds each selected collection in the user collections and downloads or updates its
	 * configuration info for the common standard, then replaces the old collection in both
	 * lists with the updated one.
	 * If a collection is a VC, this method will get the individual collections
	 * from it through its flatten method.
	 *
	 * @param isc - the smart client used to retrieve the configuration info
	 * @exception InvalidTransmissionException is thrown if retreiving the info for one or more
	 * collections does not work
	 */
	protected void downloadCollectionInfo(InsightSmartClient isc) throws InvalidTransmissionException 	{

		for (int i = 0; i < selectedCollections.size(); i++) {
			TrinityCollectionInfo info = findCollection(userCollections, (TrinityCollectionInfo)selectedCollections.get(i));

			List flattenedInfo = VirtualCollectionInfo.flattenSingleInfo(info);

			// Loops through the various TrinityCollectionInfo that are flattened from
			// the corrent TrinityCollectionInfo.
			for (int j = 0; j < flattenedInfo.size(); j++) {
				TrinityCollectionInfo tci = (TrinityCollectionInfo)flattenedInfo.get(j);

				String commonStandard = isc.getCommonStandard();

				// An incomplete info is replaced by a newly fetched object; a complete one is
				// updated in place.
				if (!tci.isInfoComplete()) {
					tci = isc.getConfigurationInfo(tci, commonStandard);
				} else {
					isc.updateConfigurationInfo(tci, commonStandard);
				}

				// For a virtual collection the member is swapped inside it; for a plain one the
				// fetched info becomes the result.
				if (info instanceof VirtualCollectionInfo) {
					((VirtualCollectionInfo)info).replaceCollection(tci);
				} else {
					info = tci;
				}
			}

			// The following lines are executed only if info is a VirtualCollectionInfo
			if ((info != null) && (info instanceof VirtualCollectionInfo)) {
				((VirtualCollectionInfo)info).combineCollectionConfig();
				((VirtualCollectionInfo)info).setMinimumAgreedPrivileges();
			}

			// A collection not found in userCollections gives null here; either case makes
			// createEntityManager retry.
			if ((info == null) || (!info.isInfoComplete())) {
				throw new InvalidTransmissionException();
			}

			// replaceCollection keeps the old entry's session results, shells and description
			// data.
			replaceCollection(userCollections, info);
			replaceCollection(selectedCollections, info);
		}
	}

	/**
	 * Finds the specifed TrinityCollectionInfo in the given List.
	 * @param collections the list to search
	 * @param tci the collection to find
	 * @return TrinityCollectionInfo or null if not found
	 */
	public static TrinityCollectionInfo findCollection(List collections, TrinityCollectionInfo tci) {
		// Lookup uses TrinityCollectionInfo.equals; a null list gives null.
		int index = (collections == null ? -1 : collections.indexOf(tci));
		if (index > -1) {
			return (TrinityCollectionInfo)collections.get(index);
		}
		return null;
	}

	/**
	 * Creates a vector of the Objects of v1 that are not in the vector v2.
	 *
	 * @param v1 the first Vector
	 * @param v2 the second Vector
	 * @return a Vector with the difference between v1 and v2
	 */
	public static Vector findDifference(Vector v1, Vector v2) {
		Vector difference = new Vector();
		for (int i = 0; i < v1.size(); i++) {
			// Uses equals; duplicates in v1 are all kept if absent from v2.
			if (!v2.contains(v1.elementAt(i))) {
				difference.addElement(v1.elementAt(i));
			}
		}
		return difference;
	}

	/**
	 * Replaces the specified TrinityCollectionInfo in the given List.
	 * The session results, user group shells and description data are retained
	 * in the new replacing info.
	 * @param collections the list to update
	 * @param info the replacing collection
	 */
	public static void replaceCollection(List collections, TrinityCollectionInfo info) {
		// If info is absent, the list is left unchanged. The old entry's fields are copied before
		// it is overwritten.
		int position = (collections == null ? -1 : collections.indexOf(info));
		if (position > -1) {
			TrinityCollectionInfo tci = (TrinityCollectionInfo)collections.get(position);
			info.sessionResults = tci.sessionResults;
			info.userGroupShells = tci.userGroupShells;
			if (tci.isDescriptionDataDefined()) {
				info.setShortDescription(tci.getShortDescription());
				info.setLongDescriptionURL(tci.getLongDescriptionURL());
				info.setDescriptionDataDefined();
			}
			collections.set(position, info);
		}
	}

	protected void createUserCollectionMap() {
		userCollecttionMap = new HashMap();
		Iterator it = userCollections.iterator();
		int index = 0;
		while (it.hasNext()) {
			TrinityCollectionInfo tci = (TrinityCollectionInfo) it.next();
			// Example key: institution "I1", collection 7 and VC "V2" give "I1&7&V2"; a null part
			// becomes "null". A duplicate key keeps the later index.
			String keyStr = tci.getInstitutionID() + "&" + tci.getCollectionID()
			+ "&" + tci.getVCID();
			logger.debug("createUserCollectionMap: adding: " + keyStr + " with index: " + index);
			// The index is autoboxed to Integer, which addSelectedCollection and buildBaseTemplate
			// cast back.
			userCollecttionMap.put(keyStr, index++);
		}
		logger.debug("createUserCollectionMap: userCollecttionMap.size(): " + userCollecttionMap.size());
	}

	public boolean hasCollection(String institutionId, long collectionId, String vcId) {
		// Must build the key the same way as createUserCollectionMap, including "null" for a null
		// part.
		Object obj = userCollecttionMap.get(institutionId + "&" + collectionId +
				 "&" + vcId);
		return obj != null;
	}

	public String getInsightUsername() {
		return insightUsername;
	}

	public void setInsightUsername(String u) {
		insightUsername = u;
	}

	public String getInsightPassword() {
		return insightPassword;
	}

	public void setInsightPassword(String p) {
		insightPassword = p;
	}

	public String getuserServerAddress() {
		return userServerAddress;
	}

	public void setUserServerAddress(String address) {
		userServerAddress = address;
	}

	/** A user who logged in and holds Mede (collection management) privileges may manage user accounts. */
	public boolean userCanManageUsers() {
		return loginSuccessful && privileges != null && privileges.getMedeUserID() > 0;
	}

	public boolean isLoginSuccessful() {
		return loginSuccessful;
	}

	public Vector getSelectedCollections() {
		return selectedCollections;
	}

	public Vector getUserCollections() {
		return userCollections;
	}

	public void addSelectedCollection(String institutionId, String collectionId, String vcId) {
		String keyStr = institutionId + "&" + collectionId
		+ "&" + vcId;
		addSelectedCollection(keyStr);
	}

	/**
	 * An unknown key is only logged. Adding the same key twice adds the collection twice.
	 */
	public void addSelectedCollection(String keyStr) {
		Integer index = (Integer) userCollecttionMap.get(keyStr);
		if (index != null) {
			TrinityCollectionInfo tci = getUserCollection(index);
			selectedCollections.add(tci);
			logger.debug("setSelectedCollection added a selected collection with key: " + keyStr);
		} else {
			logger.debug("setSelectedCollection: could not add a selected collection with key: " + keyStr + ". Check institution id, collection id and vc id.");
		}
	}

	public TrinityCollectionInfo getUserCollection(int index) {
		TrinityCollectionInfo tci = null;
		if (userCollections != null) {
			// Vector.get throws for an index outside the list; null comes back only for a null
			// list or null element.
			Object obj = userCollections.get(index);
			if (obj != null) {
				tci = (TrinityCollectionInfo) obj;
			}
		}
		return tci;
	}

	public TrinityCollectionInfo getSelectedCollection(int index) {
		TrinityCollectionInfo tci = null;
		if (selectedCollections != null) {
			Object obj = selectedCollections.get(index);
			if (obj != null) {
				tci = (TrinityCollectionInfo) obj;
			}
		}
		return tci;
	}

	public boolean isAllUserCollectionsSelected() {
		return isAllUserCollectionsSelected;
	}

	public void setAllUserCollectionsSelected(boolean b) {
		isAllUserCollectionsSelected = b;
	}

	public EntityAccess createEntityAccess() throws MedeEnabledException, MedeException, GroupSessionUnavailableException, InvalidTransmissionException, LASException {
		EntityAccess eAccess = null;
		LASEntityManager  entityManager = createEntityManager();
		eAccess = new EntityAccess(entityManager);
		return eAccess;
	}

	public BaseTemplate buildBaseTemplate(String institutionId, String collectionId, String vcId) throws CollectionBuildingIOException {
		BaseTemplate baseTemplate = null;
		String keyStr = institutionId + "&" + collectionId +
		"&" + vcId;
		Integer index = (Integer) userCollecttionMap.get(keyStr);
		if (index != null) {
			TrinityCollectionInfo tci = getUserCollection(index);
			CollectionBuildingManager manager = CollectionBuildingManager.getInstance(tci.getServerAddress(), tci.getServerPort());
			manager.getCollectionBuildingTemplate();
			CollectionBuildingObject collectionBuildingObject = manager.getCollectionBuildingObject(tci, insightUser);
			if (collectionBuildingObject != null) {
				baseTemplate = collectionBuildingObject.getCollectionTemplate();
			}
		}
		return baseTemplate;
	}

	public List getUserGroupList() {
		List userGroupList  = null;
		InsightUserClient iuc = new InsightUserClient(userServerAddress);
		userGroupList = iuc.getUserGroupKeyList();
		iuc.close();
		return userGroupList;
	}

	public List getUserGroupNames() {
		List groupNames = new ArrayList();
		List userGroupList = getUserGroupList();
		if (userGroupList != null) {
			Iterator iterator = userGroupList.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj != null) {
					UserGroupKey key = (UserGroupKey) obj;
					groupNames.add(key.groupName);
				}
			}
		}
		// Sorted by the natural order of the group names; an unavailable list gives an empty
		// result.
		Collections.sort(groupNames);
		return groupNames;
	}

	public TrinityCollectionInfo getMedeCollection() {
		return MEDE_COLLECTION;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getLongDescriptionURL() {
		return longDescriptionURL;
	}

	protected void populateDescriptionData(MedeSmartClient msc)
	{
		if (msc != null)
		{
			Vector descriptionData = msc.getDescriptionData(MEDE_COLLECTION);
			if (descriptionData != null)
			{
				// Element 0 holds the short description and element 1 the long description URL.
				Object obj = descriptionData.get(0);
				if (obj != null)
				{
					if (obj != null) {
						shortDescription = obj.toString();
					}
				}
				obj = descriptionData.get(1);
				if (obj != null)
				{
					longDescriptionURL = obj.toString();
				}
			}	
		}
	}
}
