/*
 * Holds a role's name, its target collection, resolution limits and a set of boolean editor
 * permission flags in a mutable bean. The bean is exposed to JAXB as a roleProperties root element
 * and checked with Bean Validation. Every field starts non-null: strings are empty, the resolution
 * limits are "0" and each flag is false. A bean from either constructor therefore has every
 * permission off. Only role carries a constraint, so a fresh instance fails validation until
 * setRole is called.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.constraints.NotBlank;

/**
 * The properties and editor permissions of a role.
 *
 */
@XmlRootElement(name="roleProperties")
public class RoleProperties {

	/**
	 * Defaults to empty rather than null. The one-argument constructor replaces it, and toString
	 * prints it after the collection id.
	 */
	private String roleName = "";
	
	/**
	 * Each boolean below starts false, so a flag reads as off unless its setter turns it on. JAXB
	 * reads and writes these flags through the is/set pairs.
	 */
	private boolean collectionLevelAnnotations = false;
	/**
	 * Both resolution limits are held as strings defaulting to "0" and are not parsed or
	 * range-checked here.
	 */
	private String maxViewableResolution = "0";
	private String maxExportResolution = "0";
	private boolean editorMediaView = false;
	private boolean editorMediaCreate = false;
	private boolean editorMediaEdit = false;
	private boolean editorMediaAddEditCombined = false;
	private boolean editorMediaDelete = false;
	private boolean editorMediaEnable = false;
	private boolean editorEntityRead = false;
	private boolean editorEntityCreate = false;
	private boolean editorEntityEdit = false;
	private boolean editorEntityAddEditCombined = false;
	private boolean editorEntityDelete = false;
	private boolean editorEntityEnable = false;
	private boolean editorEntityExport = false;
	private boolean editorMediaCommit = false;
    private boolean editorEntityCommit = false;
	private boolean defaultRole = false;
	
	@NotBlank
	private String role = "";
	
	/**
	 * Defaults to empty, so toString on a bean with no collection starts with a dash, e.g.
	 * "-editor" for roleName "editor".
	 */
	private String collectionId = "";

	private String collectionName = "";

	/**
	 * Leaves every field at its default. JAXB needs a no-argument constructor to create instances
	 * when unmarshalling.
	 */
	public RoleProperties() {
	}
	
	/**
	 * Sets only roleName; role, the validated field, stays empty.
	 */
	public RoleProperties(String roleName) {
		this.roleName = roleName;
	}
	
	public String getRoleName() {
		return roleName;
	}
	
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	
	public boolean isCollectionLevelAnnotations() { 
		return collectionLevelAnnotations; 
	}

	public void setCollectionLevelAnnotations(boolean collectionLevelAnnotations) { 
		this.collectionLevelAnnotations = collectionLevelAnnotations; 
	}

	public String getMaxViewableResolution() { 
		return maxViewableResolution; 
	}

	public void setMaxViewableResolution(String maxViewableResolution) { 
		this.maxViewableResolution = maxViewableResolution; 
	}

	public String getMaxExportResolution() { 
		return maxExportResolution; 
	}

	public void setMaxExportResolution(String maxExportResolution) { 
		this.maxExportResolution = maxExportResolution; 
	}
	
	public boolean isEditorMediaCommit(){
        return editorMediaCommit;
    }
	
	public void setEditorMediaCommit(boolean editorMediaCommit){
        this.editorMediaCommit = editorMediaCommit;
    }

	
	@Transient
	public String getCollectionName(){
        return collectionName;
    }
    
    public void setCollectionName(String collectionName){
        this.collectionName = collectionName;
    }
	
	@Transient
	public String getRole() {
		return role;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	@Transient
	public String getCollectionId() {
		return collectionId;
	}
	
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}
	
	public boolean isDefaultRole() {
		return defaultRole;
	}
	
	public void setDefaultRole(boolean defaultRole) {
		this.defaultRole = defaultRole;
	}
	
	public boolean isEditorMediaView() { 
		return editorMediaView; 
	}

	public void setEditorMediaView(boolean editorMediaView) { 
		this.editorMediaView = editorMediaView; 
	}

	public boolean isEditorMediaCreate() { 
		return editorMediaCreate; 
	}

	public void setEditorMediaCreate(boolean editorMediaCreate) { 
		this.editorMediaCreate = editorMediaCreate; 
	}

	public boolean isEditorMediaEdit() { 
		return editorMediaEdit; 
	}

	public void setEditorMediaEdit(boolean editorMediaEdit) { 
		this.editorMediaEdit = editorMediaEdit; 
	}

	public boolean isEditorMediaDelete() { 
		return editorMediaDelete; 
	}

	public void setEditorMediaDelete(boolean editorMediaDelete) { 
		this.editorMediaDelete = editorMediaDelete; 
	}

	public boolean isEditorEntityRead() { 
		return editorEntityRead; 
	}

	public void setEditorEntityRead(boolean editorEntityRead) { 
		this.editorEntityRead = editorEntityRead; 
	}

	public boolean isEditorEntityCreate() { 
		return editorEntityCreate; 
	}

	public void setEditorEntityCreate(boolean editorEntityCreate) { 
		this.editorEntityCreate = editorEntityCreate; 
	}

	public boolean isEditorEntityEdit() { 
		return editorEntityEdit;
	}

	public void setEditorEntityEdit(boolean editorEntityEdit) { 
		this.editorEntityEdit = editorEntityEdit; 
	}

	public boolean isEditorEntityDelete() { 
		return editorEntityDelete; 
	}

	public void setEditorEntityDelete(boolean editorEntityDelete) { 
		this.editorEntityDelete = editorEntityDelete; 
	}

	public boolean isEditorMediaEnable() { 
		return editorMediaEnable; 
	}

	public void setEditorMediaEnable(boolean editorMediaEnable) { 
		this.editorMediaEnable = editorMediaEnable; 
	}

	public boolean isEditorEntityEnable() { 
		return editorEntityEnable; 
	}

	public void setEditorEntityEnable(boolean editorEntityEnable) { 
		this.editorEntityEnable = editorEntityEnable; 
	}

	public boolean isEditorEntityExport() { 
		return editorEntityExport; 
	}

	public void setEditorEntityExport(boolean editorEntityExport) { 
		this.editorEntityExport = editorEntityExport; 
	}

	public boolean isEditorEntityAddEditCombined() { 
		return editorEntityAddEditCombined; 
	}

	public void setEditorEntityAddEditCombined(boolean editorEntityAddEditCombined) { 
		this.editorEntityAddEditCombined = editorEntityAddEditCombined; 
	}

	public boolean isEditorMediaAddEditCombined() { 
		return editorMediaAddEditCombined; 
	}

	public void setEditorMediaAddEditCombined(boolean editorMediaAddEditCombined) { 
		this.editorMediaAddEditCombined = editorMediaAddEditCombined; 
	}

	public boolean isEditorEntityCommit() { 
		return editorEntityCommit; 
	}

	public void setEditorEntityCommit(boolean editorEntityCommit) { 
		this.editorEntityCommit = editorEntityCommit; 
	}

	@Override
	public String toString() {
		// Joins collectionId and roleName with a dash, e.g. collectionId "12" and roleName
		// "viewer" give "12-viewer". Role is left out, so two beans that differ only in role print
		// the same.
		return collectionId+"-"+roleName;
	}
}
