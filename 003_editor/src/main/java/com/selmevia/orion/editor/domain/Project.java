/*
 * Models a project with a title, description, owner, status, a list of media ids and per-user
 * permissions, and converts it to and from a project XML document. Each shared user maps to a
 * BitSet whose bit numbers are the PERMISSION indexes 1 to 3; addUser, enablePermission and
 * removeUser change these sets, and checkPermission and hasAccess read them. The XML constructor
 * finds elements anywhere in the document, while toXml writes them as direct children of the root.
 * The owner must be set before toXml is called.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.util.BitSetUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Project extends BaseXMLDoc {
	
	public static enum PERMISSION {VIEW, EDIT, COMMIT;
	
		/**
		 * Bit numbers used in the sharedUsers BitSets: VIEW is 1, EDIT is 2 and COMMIT is 3.
		 */
		public int getIndex() {
			
			switch(this) {
			case VIEW:
				return 1;
			case EDIT:
				return 2;
			case COMMIT:
				return 3;
			default:
				return -1;
			}
		}
		
		@Override
		public String toString() {
			
			switch(this) {
			case VIEW:
				return "Can View";
			case EDIT:
				return "Can Edit";
			case COMMIT:
				return "Commit";
			default:{}
			}
			return "No Access";
		}
	}
	
	public static enum INDEX_FIELD {TITLE, SHARED_USER;
		
		@Override
		public String toString() {
			
			switch(this) {
			
			case TITLE:
				return "title";
			case SHARED_USER:
				return "sharedUser";
			default:{}
			}
			return null;
		}

		public static boolean isIndexField(String field) {
			
			if(TITLE.toString().equals(field) || SHARED_USER.toString().equals(field)) {
				return true;
			}
			return false;
		}
	}
	
	public static enum systemLabels {UNCOMMITTED, ORPHAN_MEDIA, ORPHAN_IMAGE, UNREFERENCED_ORPHAN_IMAGE, UNREFERENCED_ORPHAN_MEDIA;

		public static boolean isSystemLabel(String label) {
			
			// valueOf is case-sensitive and throws for unknown names or null, so, for example,
			// uncommitted gives false.
			try {
				valueOf(label);
				return true;
			} catch(Exception ex) {
				return false;
			}
		}
	}
	
	private int id;
	private String title;
	private String description;
	private com.selmevia.insight.core.domain.User owner;
	private com.selmevia.insight.core.domain.User lastModBy;
	private List<String> mediaIds;
	/**
	 * Written to XML unchanged, and kept at 1 when the loaded document has no status element.
	 */
	private String status = "1";
	/**
	 * Null until the first user is added, which means no shares; the keys are user ids as strings.
	 */
	private Map<String,BitSet> sharedUsers = null;

	public Project() {
		
	}
	
	public Project(String name, String description) {
		
		this.title = name;
		this.description = description;
	}
	
	public Project(int projectId, Document labelXml) throws Exception { 

		// Rejects ids below 1 and a null document before any parsing.
		if(projectId < 1 || labelXml == null) {
			throw new Exception("Invalid Project");
		}
		
		this.id = projectId;
		Element root = labelXml.getRootElement();
		// The XPath finds title anywhere in the document and takes the first match; a missing
		// title or ownerId throws NullPointerException, and a non-numeric ownerId throws
		// NumberFormatException.
		this.title = root.selectSingleNode("//descendant-or-self::" + Project.INDEX_FIELD.TITLE.toString()).getText();

		Node descriptionNode = root.selectSingleNode("//descendant-or-self::description");
		if (descriptionNode != null) {
			this.description = descriptionNode.getText();
		}

		final Node statusNode = root.selectSingleNode("//descendant-or-self::status");
		if (statusNode != null) {
			this.status = statusNode.getText();
		}
		this.owner = new com.selmevia.insight.core.domain.User();
		owner.setId(Integer.parseInt(root.selectSingleNode("//descendant-or-self::ownerId").getText()));

		// Ids go through addMediaId, so a repeated entityId value is kept once.
		List<Node> mediaListNodes = root.selectNodes("//descendant-or-self::relatedEntity/entityId");

		if (CollectionUtils.isNotEmpty(mediaListNodes)) {
			for (Node mediaNode : mediaListNodes) {
				this.addMediaId(mediaNode.getText());
			}
		}

		List<Node> sharedUserListNodes = root.selectNodes("//descendant-or-self::accessRights/user");
		
		if (CollectionUtils.isNotEmpty(sharedUserListNodes)) {
			for (Node userNode : sharedUserListNodes) {
				// The text of each user element becomes a BitSet keyed by the element's id
				// attribute; when an id repeats, the last one wins.
				BitSet userPermission = BitSetUtil.binaryStringToBitSet(userNode.getText());
				this.addUser(((Element)userNode).attributeValue("id"), userPermission);
			}
		}
	}
	
	public void addUser(String userId, BitSet userPermission) {
		
		if (sharedUsers == null) {
			sharedUsers = new HashMap<String,BitSet>();
		}
		sharedUsers.put(userId, userPermission);
	}
	
	public void addUser(String userId, int userPermissionIndex) {
	
		// An index other than 1, 2 or 3 removes the user. A valid index replaces any earlier bits
		// with that single bit, so index 2 grants EDIT but not VIEW.
		if (!isValidPermissionIndex(userPermissionIndex)) {
			removeUser(userId);
		} else {
			BitSet userPermission = new BitSet();
			userPermission.set(userPermissionIndex);
			addUser(userId, userPermission);
		}
	}
	
	public void removeUser(String userId) {
		
		if(sharedUsers != null) {
			sharedUsers.remove(userId);
		}

	}
	
	/**
	 * Sets or clears bit permissionType for the user as enable says, creating the map and the user's BitSet when they are
	 * absent. Bits that are already set are kept.
	 */
	public void enablePermission(String userId, short permissionType, boolean enable){
		
		if (sharedUsers == null) {
			sharedUsers = new HashMap<String,BitSet>();
		}
		BitSet labelPermission = sharedUsers.get(userId);
		if(labelPermission == null) {
			labelPermission = new BitSet();
			sharedUsers.put(userId, labelPermission);
		}
		// Bit numbers must follow PERMISSION.getIndex for checkPermission to see them; disabling a
		// bit still leaves an entry, which hasAccess counts as access.
		labelPermission.set(permissionType, enable);
	}
	
	public Document toXml() {
		
		Document xmlDoc = DocumentHelper.createDocument();
		xmlDoc.addElement("project");
		Element root = xmlDoc.getRootElement();

		root.addElement("projectId").setText(String.valueOf(this.id));
		root.addElement("ownerId").setText(String.valueOf(this.owner.getId()));
		root.addElement(INDEX_FIELD.TITLE.toString()).setText(this.title);
		
		if(this.description != null)
			root.addElement("description").setText(this.description);

		// Media and access elements are written only when they are non-empty, and the XML
		// constructor accepts their absence because it checks for empty node lists.
		if (CollectionUtils.isNotEmpty(mediaIds)) {
			Element relatedEntity  = root.addElement("relatedEntity");
			for (String id : this.mediaIds) {
				relatedEntity.addElement("entityId").setText(id);
			}
		}
		
		if (sharedUsers != null && !sharedUsers.isEmpty()) {
			Element accessRights  = root.addElement("accessRights");
			Set<String> userList = sharedUsers.keySet();
			for(String user : userList) {
				// Bits are written with BitSetUtil.bitSetToString and read back with
				// binaryStringToBitSet; users appear in HashMap order.
				accessRights.addElement("user").addAttribute("id", user).setText(BitSetUtil.bitSetToString(sharedUsers.get(user)));
			}
		}
		root.addElement("status").setText(this.status); 
	
		return xmlDoc;

	}
	
	public boolean checkPermission(com.selmevia.insight.core.domain.User userObj, Project.PERMISSION accessType) {

		boolean hasPermission = false;
		// The owner is not looked up, so this returns false for the owner; for any other user it
		// returns the bit at accessType's index in that user's entry, or false when there is no
		// entry.
		if (this.getOwner().getId() != userObj.getId()) {
			if (getSharedUsers() != null) {
				Iterator<String> iterator = this.getSharedUsers().keySet().iterator();
				
				while(iterator.hasNext()) {
					String eachSharedUser = iterator.next();
					
					if(eachSharedUser.equals(String.valueOf(userObj.getId()))) {
						hasPermission = getSharedUsers().get(eachSharedUser).get(accessType.getIndex());
						break;
					}
				}
			}
		}
		
		return hasPermission;
	}
	
	public static boolean isValidPermissionIndex(int accessIndex) {
		if(accessIndex == PERMISSION.VIEW.getIndex() || accessIndex == PERMISSION.EDIT.getIndex() || accessIndex == PERMISSION.COMMIT.getIndex()) {
			return true;
		}
		return false;
	}
	
	public boolean isOwner(com.selmevia.insight.core.domain.User userObj) {
		return this.getOwner().getId() == userObj.getId();
	}

	public boolean hasAccess(com.selmevia.insight.core.domain.User userObj) {
		// True for the owner or for any user with an entry, whatever bits that entry holds.
		if(this.getOwner().getId() == userObj.getId() || ( this.sharedUsers != null && this.sharedUsers.containsKey(String.valueOf(userObj.getId())))) {
			return true;
		}
		return false;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Map<String, BitSet> getSharedUsers() {
		// Returns the live map, or null when no user has been added.
		return sharedUsers;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getName() {
		return this.title;
	}
	
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public com.selmevia.insight.core.domain.User getOwner() {
		return owner;
	}
	
	public void setOwner(com.selmevia.insight.core.domain.User owner) {
		this.owner = owner;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public List<String> getMediaIds() {
		return mediaIds;
	}

	public void setMediaIds(List<String> mediaIds) {
		this.mediaIds = mediaIds;
	}
	
	public void addMediaId(String mediaId) {
		// Creates the list on first use and skips duplicates, so each id appears once.
		if (mediaIds == null)
			mediaIds = new ArrayList<String>();
		if(!mediaIds.contains(mediaId))
			mediaIds.add(mediaId);
	}
	
	public void removeMediaId(String mediaId) {
		
		// Removes the first matching id, and does nothing when the list was never created.
		if(mediaIds != null)
			mediaIds.remove(mediaId);
	}

	public static boolean isSystemLabel(String labelName) {
		return systemLabels.isSystemLabel(labelName);
	}

	public com.selmevia.insight.core.domain.User getLastModBy() {
		return this.lastModBy;
	}

	public void setLastModBy(com.selmevia.insight.core.domain.User lastModBy) {
		this.lastModBy = lastModBy;
	}
}
