/*
 * Manages project labels, which are stored as Project entities in a collection's repository and
 * search index, using the record, search and id-generation methods inherited from Editor.
 * getProject is the common lookup. It loads a project straight from the repository by numeric id,
 * or first resolves a title to an id through a search limited to projects the requesting user
 * created, and it returns the project only when hasAccess passes. updateProject groups media ids
 * by the collection encoded in each id. For each collection it loads or creates the project,
 * checks owner or shared-user rights, edits the media list and saves the project XML. getProjects
 * and getProjectList read projects back from the index, by related media or by user.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProjectEditor extends Editor {

    private static final Logger logger = Logger.getLogger(ProjectEditor.class);

    public ProjectEditor() {
    }

    @Override
    public void initialize() throws Exception {
        //nothing to do here
    }

    /**
     * The project is loaded through getProject, which returns null when the user fails hasAccess,
     * so such a user gets "Invalid Project" rather than the privileges error. A user who has
     * access but is not the owner gets the privileges exception.
     */
    public void deleteProject(int projectId, Schema schema, User authUser) throws Exception {

        Project project = getProject(schema.getLunaCollectionId(), projectId, null, authUser);
        if (project != null) {
            //only the owner of a project may delete it
            if (project.isOwner(authUser) == true) {
                deleteRecord(schema.getLunaCollectionId(), Template.entityType.Project,
                	CollectionTools.constructId(Template.entityType.Project,String.valueOf(projectId)),
                        authUser);
                
                
            }
            else throw new Exception("User does not have access privelages to delete this label");

        } else throw new Exception("Invalid Project");

    }
    
    /**
     * Get a list of all labels that have been assigned to projects related to the designated
     * record or media.
     *
     * @param schema to get projects for
     * @param recordId of the record
     * @param mediaId of the media object
     * @param includeSystemLabel else omit. System labels are used internally by the application to determine
     *                           flows.
     * @throws Exception
     * @return the list of labels assigned to projects for the given record and media object.
     */
    public List<String> getProjects(Schema schema, String recordId, String mediaId,  boolean includeSystemLabel) throws Exception {

       List<String> projectNames = null;

       // The key has the form recordId-mediaId. For example, record "r1" with media "m7" gives
       // "r1-m7", record only gives "r1-" and media only gives "-m7". This is the same form
       // updateProject stores through addMediaId.
       String relatedRecordId = "";

       if (StringUtils.isNotEmpty(recordId)){
           relatedRecordId = relatedRecordId + recordId + "-";
       }
        if (StringUtils.isNotEmpty(mediaId)){
            relatedRecordId = (relatedRecordId.length() == 0 ? "-" : relatedRecordId) + mediaId ;
        }

        // The key is escaped and wrapped in quotes, so the hyphen and any special characters in
        // the ids are matched literally as a phrase.
        String query =  SearchDAO.INTERNAL._RELATED_ENTITY.toString() + ":\"" + escapeQueryChars(relatedRecordId) + "\"";

        List<String> fields = new ArrayList<String>(1);
        fields.add(Project.INDEX_FIELD.TITLE.toString());

        // Results are limited to the schema's own collection, using the collection id as cleaned
        // by cleanCollectionId.
        String filterQuery =  SearchDAO.INTERNAL._COLLECTION.toString() + ":" +
                SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId().toString());

       SearchResponseDAO projectResults = findRecords(schema.getLunaCollectionId(),
                Template.entityType.Project,
                null,
                query,
                filterQuery,
                fields,
                null,
                null, 0, -1);

       // projectNames stays null when there are no hits, so callers get null rather than an empty
       // list.
       if (projectResults != null && projectResults.size() > 0){

           int n = projectResults.size();

           projectNames = new ArrayList<String>();

           for (int i = 0; i < n; i++){

               Map projectResult = projectResults.getResults(i);
               if (projectResult != null){

                   // The title is read under the searcher's internal field name for the Project
                   // entity in this template. The field holds a list, and only its first value is
                   // used.
                   String project = (String) ((ArrayList) projectResult.get(
                        searcher.getInternalFieldName(Project.INDEX_FIELD.TITLE.toString(),
                                schema.getTemplate(),
                                Template.entityType.Project))).get(0);

                   // This reduces to "include unless it is a system label and includeSystemLabel
                   // is false", so system labels appear only on request.
                   if ((includeSystemLabel && Project.isSystemLabel(project)) ||
                            !Project.isSystemLabel(project)){

                        projectNames.add(project);
                   }
               }
           }
       }

       return projectNames;
    }

    /**
     * Update a projects metadata in the repository. This will add the designated medias ids to, or remove
     * them from, the label for the designated labelTitle.
     */
    public void updateProject(Schema schema,
                            User authUser,
                            List<String> activeMediaIds,
                            int labelId,
                            String labelTitle,
                            boolean addTokens) throws Exception {

        // Each media id encodes its own collection, so ids are grouped per collection, and one
        // project per collection is loaded or created and saved once.
        Map<LunaCollectionId, List<String>> collectionMediaMap =
                new HashMap<LunaCollectionId, List<String>>();

        StringBuffer collectionFilter = new StringBuffer(SearchDAO.INTERNAL._COLLECTION.toString() + " :(");

        if (activeMediaIds == null){

            collectionFilter.append(SolrRepositorySearcher.cleanCollectionId(
                    schema.getLunaCollectionId().toString()));
            collectionFilter.append(")");
        }
        else if (CollectionUtils.isNotEmpty(activeMediaIds)){
            for (String id : activeMediaIds){

                // The first id seen for a collection creates that collection's list, and later ids
                // from the same collection are appended to it.
                LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);

                if (collectionMediaMap.containsKey(lunaCollectionId)){

                    collectionMediaMap.get(lunaCollectionId).add(id);
                }
                else{

                    List<String> mediaIdList = new ArrayList<String>();
                    mediaIdList.add(id);
                    collectionMediaMap.put(lunaCollectionId, mediaIdList);

                    collectionFilter.append(SolrRepositorySearcher.cleanCollectionId(
                            schema.getLunaCollectionId().toString()));
                    collectionFilter.append(" ");
                }
                collectionFilter.append(")");
            }
        }

        // When activeMediaIds is null or empty, no entry reaches collectionMediaMap, so nothing
        // below runs and no project is saved.
        if (collectionMediaMap != null && !collectionMediaMap.isEmpty()){

            // copy of the keys, entries are removed from the map while iterating
            Set<LunaCollectionId> collIdSet = new HashSet<LunaCollectionId>(collectionMediaMap.keySet());

            for (LunaCollectionId lunaCollectionId : collIdSet){

                // This becomes false only for a project created below, and removals are then
                // skipped because the new project has no media.
                boolean isExistingProject = true;

                Project project = null;
                
                // With labelId 0 or less an add makes no lookup, so a new project is created
                // under labelTitle. A removal looks the label up by labelTitle.
                if (labelId > 0 || !addTokens) {
                	project = getProject(lunaCollectionId, labelId, labelTitle, authUser);
                }
                

                boolean hasPermission = false;

                // A removal whose title lookup finds nothing also reaches this branch, so a new
                // project under labelTitle is created and saved without removing any media.
                if (project == null) {
                	if (labelId > 0) {
                		throw new Exception("Invalid Project");
                	}
                	
                    isExistingProject = false;
                    project = new Project(labelTitle, null);
                    // generateId returns a string that is parsed to an int, so a non-numeric id
                    // throws NumberFormatException before anything is saved.
                    String newProjectId = generateId(lunaCollectionId, Template.entityType.Project);
                    project.setId(Integer.parseInt(newProjectId));
                    project.setOwner(authUser);
                } else if (project.getOwner().getId() != authUser.getId() ) {

                    if (project.getSharedUsers() != null) {

                        Iterator sharedUserIterator = project.getSharedUsers().keySet().iterator();
                        while (sharedUserIterator.hasNext()) {

                            String eachSharedUser = (String) sharedUserIterator.next();

                            if (eachSharedUser.equals(String.valueOf(authUser.getId()))) {
                                hasPermission = true;
                                break;
                            }
                        }
                    }

                    if (hasPermission == false)
                        throw new Exception("User has no permission to access this Project");
                }

                List<String> thisCollectionMediaIds = collectionMediaMap.get(lunaCollectionId);

                if (thisCollectionMediaIds != null){

                    for (String id : thisCollectionMediaIds){
                        // Each incoming id is rewritten to recordId-mediaId, with a missing part
                        // left empty. This matches the related-entity key that getProjects
                        // searches for.
                        String mediaId = InscribeMedia.getMediaId(id, true);
                        String recordId = InscribeMedia.getRecordId(id, true);
                        id = (recordId == null ? "" : recordId) + "-" + (mediaId == null ? "" : mediaId);

                        if (addTokens == true ) {
                            project.addMediaId(id);
                        }
                        else if (isExistingProject){
                                project.removeMediaId(id);
                        }
                    }

                    collectionMediaMap.remove(lunaCollectionId);

                    // Saved under the collection taken from the media id, the same one the lookup
                    // and id generation above use.
                    getRepository().saveRecord(lunaCollectionId,
                            Template.entityType.Project,
                            String.valueOf(project.getId()),
                            project.toXml(),
                            authUser, true, false);
                }
            }
        }
    }
    
    /**
     * This saves the given project as it is, with no access check and with the same save flags
     * updateProject uses.
     */
    public void updateProject(Project project, LunaCollectionId lunaCollectionId, User authUser) throws Exception {

    	getRepository().saveRecord(lunaCollectionId,
                Template.entityType.Project,
                String.valueOf(project.getId()),
                project.toXml(),
                authUser, true, false);
    }

    /**
     * Projects owned by or shared with the given user in the given collection.
     *
     * @param lunaCollectionId collection to search
     * @param authUser owner or shared user
     * @return the projects found, or null if none or on error
     */
    
    public List<Project> getProjectList(LunaCollectionId lunaCollectionId, User authUser) {
    	
    	// The result stays null when the collection or user is null, when nothing matches, or when
    	// any exception occurs, since exceptions are logged and not rethrown.
    	List<Project> projectList=null;
    	
    	if (lunaCollectionId != null && authUser != null) {
    		String query = null;  
    		if (authUser != null ) 
				query ="  ("+SearchDAO.INTERNAL._MEDIA_CREATED_BY+":"+authUser.getId()+" OR "
						+Project.INDEX_FIELD.SHARED_USER + ":"+authUser.getId()+")";
    		
			List<String> projectSearchFields = new ArrayList<String>();
			projectSearchFields.add(SearchDAO.INTERNAL._ID.toString());
			projectSearchFields.add(Project.INDEX_FIELD.TITLE.toString());
			projectSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
    		
    		SearchResponseDAO searchresult;
    		try {
    			searchresult = findRecords(lunaCollectionId, Template.entityType.Project, null, query, projectSearchFields, null, null);
    			
    			if (searchresult != null && searchresult.size() > 0) {
    				projectList = new ArrayList<Project>();
    				int n = searchresult.size();
    				for (int i = 0; i < n; i++) {
    					Map<String, Collection<Object>> fieldMap = searchresult.getResults(i);
    					if (fieldMap != null && !fieldMap.isEmpty()) {
    						Project project= new Project();
    						// The indexed id carries the entity type, so stripType removes it
    						// before the number is parsed.
    						project.setId(Integer.parseInt(CollectionTools.stripType(Template.entityType.Project,((List) fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString())));
    						project.setTitle(((List) fieldMap.get(Project.INDEX_FIELD.TITLE.toString())).get(0).toString());
    						// The media ids are the related-entity values, that is, the
    						// recordId-mediaId keys written by updateProject.
    						project.setMediaIds((List)fieldMap.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString()));    						
    						projectList.add(project);
    					}
    				}
    			}
    		} catch (Exception e) {
    			logger.error("Error while getting project list",e);
    		}
    	}
    	return projectList;
    }

    public List<String> getProjectMediaList(LunaCollectionId lunaCollectionId, User authUser, boolean accessAll) throws Exception {
    	return null;
    }
    
    /**
     * Loads a project by id, or by title for projects created by the given user.
     *
     * @param lunaCollectionId collection of the project
     * @param projectId id of the project, used when greater than 0
     * @param projectTitle title of the project, used when no id is given
     * @param authUser user requesting the project
     * @return the project, or null if not found or not accessible
     */
    
    public Project getProject(LunaCollectionId lunaCollectionId, int projectId, String projectTitle, User authUser) throws Exception {
    	
    	Project project=null;
    	
    	// A positive id reads the stored record directly. Otherwise the title is searched only
    	// among projects the user created, so a shared project cannot be found by title, and with
    	// several matches the first hit is used.
    	if (projectId > 0) {
    		project = new Project(projectId, repository.getRecord(lunaCollectionId, Template.entityType.Project , null, String.valueOf(projectId), authUser ));
    	}
    	else if (StringUtils.isNotEmpty(projectTitle)) {
    		List<String> projectSearchFields = new ArrayList<String>();
    		projectSearchFields.add(SearchDAO.INTERNAL._ID.toString());
    		
    		// The title is not quoted, so escaping is what keeps spaces and colons inside it from
    		// splitting the query.
    		String query = Project.INDEX_FIELD.TITLE.toString() +":"+escapeQueryChars(projectTitle);
    		query += " AND "+SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString() +":"+authUser.getId();
    		
    		SearchResponseDAO projectResult = findRecords(lunaCollectionId, Template.entityType.Project, null, query, projectSearchFields, null, null);
    		if (projectResult != null && projectResult.size() > 0) {
    			Map<String, Collection<Object>> fieldMap = projectResult.getResults(0);
    			if (fieldMap != null && !fieldMap.isEmpty()) {
    				projectId = Integer.parseInt(CollectionTools.stripType(Template.entityType.Project,((List) fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString()));
    				project = new Project(projectId, repository.getRecord(lunaCollectionId, Template.entityType.Project , null, String.valueOf(projectId), authUser ));
    			}
    			
    		}
    	}
    	// Both lookup paths pass through hasAccess, so an existing project the user may not see
    	// comes back as null.
    	if (project!=null && project.hasAccess(authUser)) return project;
    	return null;
    }

    /**
     * Puts a backslash before each Lucene query special character and each whitespace character.
     * For example, "My Label:2" becomes "My\ Label\:2".
     */
    private static String escapeQueryChars(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
                    || c == '^' || c == '[' || c == ']' || c == '"' || c == '{' || c == '}' || c == '~'
                    || c == '*' || c == '?' || c == '|' || c == '&' || c == ';' || c == '/'
                    || Character.isWhitespace(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
