/*
 * Parses the editor's request paths and provides the session and security lookups the controllers
 * share. Each path helper starts from getPath, which trims one trailing slash. The segment
 * containing "~" is the collection id, the last segment splits at a comma into id and version, and
 * the text between the collection and the id is the part. getCollectionId and getUser can also
 * write to the session through SessionManager. The populate methods combine these to fill a
 * ModelAndView or GenericTask with the collection, part, type, user settings and permission flags.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.GenericTask;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.ModelAndView;

public class ControllerHelper {
	private static final Logger logger = Logger.getLogger (ControllerHelper.class);
	
	private final Editor inscribe;
	
	public ControllerHelper (Editor inscribe) {
		this.inscribe = inscribe;
	}
	
	/**
	 * Each constant's toString returns its query-string key, so params.QUERY.toString() means "q".
	 * populateModelFromQS copies every one of these keys from the request.
	 */
	public enum params {
		FINDFIELD ("ff"), REPVAL ("rv"), FINDVAL ("fv"), PATH ("path"), PART ("part"), TYPE ("type"), FIELDS ("flds"), EXT ("ext"), 
			START ("start"), SIZE ("size"), SRCHRSP ("searchResponse"), SCHEMA ("schema"), SORT ("sort"), ID ("id"),  
			COLLECTION ("collection"), COLLECTIONS ("collections"), 
			CALLBACK ("callback"), TITLE ("title"), VERSIONS ("versions"), RECORD ("record"), LUNA_COLLECTION_ID ("lunaCollectionId"), QUERY ("q"), PREFIX ("prefix"),
			BATCHID ("batchid"), ACTION ("action"),
			MEDIA("media"),
			FIELDS_FOR_SORT("fieldsForSort"), FIELDS_FOR_THUMBNAIL ("fieldsForThumbnail"), USER_SORT_FIELDS ("userSortFlds"), USER_THUMBNAIL_FIELDS ("userThumbnailFlds") ;
		
		public String qs;
		
		private params (String key) {
			this.qs = key;
		}
		
		@Override
		public String toString () {
			return qs;
		}

	}

	/**
	 * The collection, id and part taken from the path are added first, and the loop then copies
	 * request parameters. A non-empty id or part parameter therefore overrides the path value. A
	 * part with no entity type in the template is reported as Record, and any failure while
	 * getting the schema is only logged, leaving the type out.
	 */
	public void populateModelFromQS (HttpServletRequest request,ModelAndView mv) {
		String collection = getCollectionIdString (request);
		mv.addObject (params.LUNA_COLLECTION_ID.toString(), collection);
		String part = getPart (request);
		String id = getId (request);
		mv.addObject (params.ID.toString(), id);
		mv.addObject (params.PART.toString(), part);
		try {
			Schema schema = inscribe.getSchema (collection);
			Template.entityType entityType = schema.getTemplate ().getEntityType (part);
			if (entityType == null) entityType = Template.entityType.Record;
			mv.addObject (params.TYPE.toString(), entityType.toString());
		} catch (Exception e) {
			logger.info (e);
		}
		for (params param : params.values()) {
			addVal (request,mv, param.toString());
		}
	}

	private void addVal (HttpServletRequest request,ModelAndView mv, String key) {
		if (StringUtils.isNotEmpty(request.getParameter(key))) {
			mv.addObject (key,request.getParameter(key));
		}
	}

	protected String getPath (HttpServletRequest request) {
		String path = request.getPathInfo();
		if (path.endsWith ("/")) path = path.substring (0,path.length()-1);
		return path;
	}
	
	/**
	 * For "/edit/ab~cd/people/123,4.json" the segment is "123,4.json" and the id is "123". Without
	 * a comma, the whole segment, extension included, is the id.
	 */
	protected String getId (HttpServletRequest request) {

		String id = null;
		String idSegment = getPath (request).substring (getPath (request).lastIndexOf ("/")+1);
		if (idSegment.indexOf (",") != -1) {
			id =  idSegment.substring (0, idSegment.indexOf (","));
		} else {
			id =  idSegment;
		}
		return id;
	}
	
	/**
	 * The same example gives version 4, read between the comma and the first dot. No comma, or
	 * text that isn't an integer, returns -1.
	 */
	protected int getVersion (HttpServletRequest request) {
		
		int version = -1;
		
		String idSegment = getPath (request).substring (getPath (request).lastIndexOf ("/")+1);

		if (idSegment.indexOf (",") != -1) {
			try {
				int extIndex = idSegment.indexOf (".");
				if (extIndex != -1)
					version = Integer.parseInt ( idSegment.substring (idSegment.indexOf (",")+1,extIndex));
				else
					version = Integer.parseInt ( idSegment.substring (idSegment.indexOf (",")+1));
			} catch (Exception e) {
			}
		}
		return version;
	}
	
	/**
	 * For "/edit/ab~cd/people/123", the collection ends at index 11 and "/123" starts at 18, so
	 * the part is subSequence(12, 18), "people". When the id follows the collection directly, as
	 * in "/find/ab~cd/all", the id itself ("all") is returned. Indices out of order throw, and the
	 * method yields null.
	 */
	protected String getPart (HttpServletRequest request) {
	
		String part = "";
		String path = getPath (request);
		String lunaCollectionId = getCollectionIdString (request);
		String id = getId (request);
		if (path.indexOf (lunaCollectionId) + lunaCollectionId.length() == path.indexOf ("/" + id)) return id;
		try {
			part = (String) path.subSequence ((path.indexOf (lunaCollectionId) + lunaCollectionId.length() + 1), path.indexOf ("/" + id));
		} catch (Exception e) {
			return null;
		}
		return part;
	}
	
	/**
	 * The last segment containing "~" wins. Its text after the final dot is removed only when that
	 * text equals getFileExtension's result for the whole path, so an extension that resolves to
	 * "xml" without being xml stays on.
	 */
	protected String getCollectionIdString (HttpServletRequest request) {

		String collection = null;

		String path = getPath (request );
		for (String part : path.split ("/")) {
			if (part.contains ("~")) {
				collection = part;
			}
		}
		if (collection != null && collection.endsWith (getFileExtension (request)) ) {
			return collection.substring(0, collection.lastIndexOf ("."));
		}
		return collection;
	}

	/**
	 * Returns an id only for a collection listed in the session's context, and records it as the
	 * current collection. Otherwise it clears the current collection and returns null, so every
	 * call also changes session state.
	 */
	protected LunaCollectionId getCollectionId (HttpServletRequest request) {
		
		String idString = getCollectionIdString(request);
		if (StringUtils.isNotEmpty(idString)) {
			List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
			if (collectionIdsInContext != null && collectionIdsInContext.contains(idString)) {
				SessionManager.setCurrentCollection(request, idString);
				return new LunaCollectionId(idString);
			}
		}
		SessionManager.setCurrentCollection(request, null);
		return null;

	}
	
	protected String getFileExtension (HttpServletRequest request) {
		return getFileExtension (request.getPathInfo());
	}
	
	/**
	 * The text after the last dot must exactly match a BaseXMLDoc.types constant name for valueOf
	 * to accept it. Anything else, or a path with no dot, yields "xml".
	 */
	protected String getFileExtension (String cid) {
		if (cid != null && cid.indexOf (".") != -1) {
			String ext = cid.substring (cid.lastIndexOf (".")+1);
			BaseXMLDoc.types type = BaseXMLDoc.types.xml;
			try {
				type = BaseXMLDoc.types.valueOf (ext);
			} catch (Exception e) {
				
			}
			return type.name();
		} else
			return "xml";
	}
	
	public String getAbsolutePath (HttpServletRequest request) {
		return request.getContextPath() + request.getServletPath() + request.getPathInfo ();
	}
	
	/**
	 * Record type and schema are set only for collections passing isValidCollection. Otherwise the
	 * type is Media, which includes the case where the collection isn't in context and
	 * getCollectionId returns null. A non-null part then changes the type to Independent, and
	 * because getPart returns the id when there is no part segment, such paths also end as
	 * Independent.
	 */
	public void populateTask (HttpServletRequest request, GenericTask task) throws Exception {
		
		LunaCollectionId lunaCollectionId = getCollectionId (request);
		task.setLunaCollectionId(lunaCollectionId);
		task.setUser(getUser (request));
		Schema schema = inscribe.getSchema (getCollectionIdString(request));
		if (lunaCollectionId != null && lunaCollectionId.isValidCollection()) {
			task.setType (Template.entityType.Record);
			task.setSchema (schema);
		} else {
			task.setType (Template.entityType.Media);
		}
		
		task.setInscribe (inscribe);

		String partName = getPart (request);
		if ( partName != null) {
			task.setEntityName (partName);
			task.setType (Template.entityType.Independent);
		}
	}
	
	/**
	 * The user is looked up in order: the one cached in the session, then the Shiro subject's
	 * principal, then an "Authc" header holding Base64 "user:password". The header is split at the
	 * first colon, so the password may contain colons. A failed header login throws out of this
	 * method. A principal that is found is resolved through LunaWebSecurityManager and cached in
	 * the session.
	 */
	public User getUser (HttpServletRequest request) {
		
		User user = null;
		Authenticable authenticableObj = SessionManager.getAuthenticatedEntity (request);
		if (authenticableObj != null) {
			user = (User)authenticableObj;
			return user;
		}
		
		// subject is our user. Get the username.
		Subject subject = SecurityUtils.getSubject ();
		
		Object name = subject.getPrincipal ();
		if (name == null) {
			String authcStr = request.getHeader("Authc");
			if (authcStr != null) {
				byte[] authcBytes = Base64.decodeBase64 (authcStr.getBytes()); 
				authcStr = new String(authcBytes);
				String[] authArray = StringUtils.split (authcStr, ":", 2);
				if (authArray != null && authArray.length > 1) {
					IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken (authArray[0],authArray[1]);
					token.setIpAddress(request.getRemoteAddr());
					// login
					subject.login (token);
					name = subject.getPrincipal ();
				}
			}
		}
		
		if (name != null) {
			LunaWebSecurityManager manager  = (LunaWebSecurityManager)SecurityUtils.getSecurityManager();
			user = manager.getUser (name.toString());
			if (user != null) setSession (request,user);
		} 
		return user;

	}
	
	public void setSession (HttpServletRequest request, User user) {
		if (user != null) {
			SessionManager.setAuthenticatedEntity(request, user);
		}
	}
	
	/**
	 * With a collection in context, this adds the sort fields, up to four thumbnail fields and the
	 * field choices to the model, and stores the thumbnail choice in the session. Without one, it
	 * only seeds session thumbnail defaults for each collection in context that lacks them, and
	 * adds nothing to the model.
	 */
	public void populateModelForUserSettings (HttpServletRequest request, ModelAndView mv) {
		LunaCollectionId lunaCollectionId = getCollectionId(request);
		if(lunaCollectionId != null) {
			mv.addObject(params.USER_SORT_FIELDS.toString(), SessionManager.getUserSortFields(request, lunaCollectionId));
			List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request, lunaCollectionId);
			if (lunaCollectionId.isValidCollection()) {
				try {
					Schema collectionSchema = inscribe.getSchema (lunaCollectionId);
					Collection lunaCollection = CollectionService.getCollectionById(lunaCollectionId);
					// A choice already in the session is kept; otherwise the collection's
					// configured thumbnail fields are used. The result is cut to its first four
					// entries, so six fields keep indices 0 to 3.
					if (userThumbnailFields == null) {
						userThumbnailFields = lunaCollection.getThumbFields();
					}
					userThumbnailFields = (userThumbnailFields != null) && userThumbnailFields.size() >= 4? new ArrayList<String>(userThumbnailFields.subList(0, 4)): userThumbnailFields;
					// The sort and thumbnail choices share one record-field map, plus a filename
					// entry whose title comes from WebMessageManager.
					Map<String, String> thisRecordFieldList = inscribe.getRecordFields(collectionSchema, null, true);
					thisRecordFieldList.put(MediaVo.INDEX_FIELD.FILENAME.toString(),  WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
					if(thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
						mv.addObject(params.FIELDS_FOR_SORT.toString(), thisRecordFieldList);
						mv.addObject(params.FIELDS_FOR_THUMBNAIL.toString(), thisRecordFieldList);
					}
				} catch(Exception e) {
					logger.error("Error while setting user settings", e);
				}
			} else {
				// For other collections, the default is the repository's media fields cut to four,
				// with the filename field appended, giving up to five entries.
				if (userThumbnailFields == null) {
					userThumbnailFields = getIMIUserThumbnailFields(lunaCollectionId);
					userThumbnailFields = userThumbnailFields.size() > 4? new ArrayList<String>(userThumbnailFields.subList(0, 4)): userThumbnailFields;
					userThumbnailFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
				}				
				Map<String, String> thisMediaFieldList = getIMIThumbnailFields(lunaCollectionId);
				thisMediaFieldList.put(MediaVo.INDEX_FIELD.FILENAME.toString(),  WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
				mv.addObject(params.FIELDS_FOR_SORT.toString(), thisMediaFieldList);
				mv.addObject(params.FIELDS_FOR_THUMBNAIL.toString(), thisMediaFieldList);
			}
			if(CollectionUtils.isNotEmpty(userThumbnailFields)){
				SessionManager.setUserThumbnailFields(request, lunaCollectionId, userThumbnailFields);
				mv.addObject(params.USER_THUMBNAIL_FIELDS.toString(), userThumbnailFields);
			}
		} else {
			List<String> userCollectionIds = SessionManager.getCollectionIdsInContext(request);
			if(userCollectionIds != null) {
				for(String collIdString : userCollectionIds) {
					LunaCollectionId userCollId = new LunaCollectionId(collIdString);
					List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request, userCollId);
					// Only collections without a stored choice are filled, using the same
					// four-field cap. If the lookup fails for a valid collection, the error is
					// logged and nothing is stored for that collection.
					if(userThumbnailFields == null) {
						if (userCollId.isValidCollection()) {
							try {
								if (userThumbnailFields == null) {
									userThumbnailFields = CollectionService.getCollectionById(userCollId).getThumbFields();
									userThumbnailFields = userThumbnailFields.size() > 4? new ArrayList<String>(userThumbnailFields.subList(0, 4)): userThumbnailFields;
								}
							} catch(Exception e) {
								logger.error("Error while setting user settings", e);
							}
						} else {
							userThumbnailFields = getIMIUserThumbnailFields(userCollId);
							userThumbnailFields = userThumbnailFields.size() > 4? new ArrayList<String>(userThumbnailFields.subList(0, 4)): userThumbnailFields;
							userThumbnailFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
						}
						if(CollectionUtils.isNotEmpty(userThumbnailFields)){
							SessionManager.setUserThumbnailFields(request, userCollId, userThumbnailFields);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Never returns null; an empty repository answer becomes a new empty list, so callers can size
	 * it and add to it.
	 */
	private List<String> getIMIUserThumbnailFields(LunaCollectionId lunaCollectionId) {
		List<String> userThumbnailFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
		if(userThumbnailFields == null) {
			userThumbnailFields = new ArrayList<String>();
		}
		return userThumbnailFields;
	}

	/**
	 * The map keeps insertion order: repository media fields come first, each mapped to itself,
	 * followed by collection media entries whose value isn't one of those fields. Defaults [title]
	 * with entries {a:title, b:date} give {title:title, b:date}.
	 */
	private Map<String, String> getIMIThumbnailFields(LunaCollectionId lunaCollectionId) {
		Map<String, String> thumbnailFields = new LinkedHashMap<String, String>();
		List<String> defaultFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
		if(! CollectionUtils.isEmpty(defaultFields)) {
			for(String field : defaultFields) {
				thumbnailFields.put(field, field);
			}
		}
		Map<String, String> userMediaFieldList = inscribe.getCollectionMediaFields(lunaCollectionId);
		if(userMediaFieldList != null) {
			if(CollectionUtils.isEmpty(defaultFields)) {
				thumbnailFields.putAll(userMediaFieldList);
			} else {
				for(Map.Entry<String, String> field : userMediaFieldList.entrySet()) {
					if(! defaultFields.contains(field.getValue())) {
						thumbnailFields.put(field.getKey(), field.getValue());
					}
				}
			}
		}
		return thumbnailFields;
	}

	/** The signed-in user's permissions on the collection's media, as the flags the views read. */
	public void populateModelForPermissions (HttpServletRequest request, ModelAndView mv) {
		org.apache.shiro.subject.Subject subject = org.apache.shiro.SecurityUtils.getSubject();
		LunaCollectionId lcid = getCollectionId(request);
		// Adds one flag per action, for example editMediaPermitted, checked against "edit:media:"
		// followed by the collection id. Every flag is false when the request has no collection in
		// context.
		for (String action : new String[] {"view", "create", "edit", "delete", "commit", "export"}) {
			mv.addObject(action + "MediaPermitted", lcid != null && subject.isPermitted(action + ":media:" + lcid));
		}
	}
}
