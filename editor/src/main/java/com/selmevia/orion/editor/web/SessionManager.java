/*
 * Stores and reads the editor's per-user state as HttpSession attributes through two private
 * helpers. Reads never create a session and return null when there is none. Writes create a
 * session, except that a null value removes the attribute. Enum-named attributes hold single
 * values, while sort, thumbnail and authority field lists are keyed per collection, and per entity
 * where one is given, through a composed string. setCollectionsInContext writes both the
 * collection objects and their id strings, so the two lists stay in step.
 */
package com.selmevia.orion.editor.web;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.insight.core.domain.Authenticable;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.oauth.OAuthAccessor;

/**
 * What the editor keeps in the user's session: the signed-in user, the collections in context,
 * the current collection, page and resolution sizes, per-collection sort and thumbnail fields and
 * the navigation state (batch, filter, label, media being edited).
 */
public class SessionManager {

    /**
     * Each constant's name is a session attribute name or the prefix of a composed key; renaming
     * one makes values already stored in live sessions unreachable.
     */
    public enum SessionAttributeNames {
        LIBRARY_COLLECTIONS_IN_CONTEXT, LIBRARY_COLLECTION_OBJECTS_IN_CONTEXT, CURRENT_COLLECTION, AUTHENTICATED_ENTITY,
        LUNA_VIEWER_AUTHENTICATED_ENTITY, PAGE_SIZE, RESOLUTION_SIZE, USER_SORT_FIELDS, USER_THUMBNAIL_FIELDS,
        AUTHORITY_SORT_FIELDS, AUTHORITY_DISPLAY_FIELDS, BATCH, FILTER, LABEL, MEDIA_IDS_TO_EDIT, OAUTH_ACCESSOR, OAUTH_ERROR
    }

    /**
     * Returned by getPageSize while the session holds no page size.
     */
    public static final int DEFAULT_PAGE_SIZE = 25;

    /**
     * Creates the session when missing; in this class only the write path calls it.
     */
    private static HttpSession session(HttpServletRequest request) {
        return request.getSession(true);
    }

    private static Object get(HttpServletRequest request, SessionAttributeNames name) {
        return get(request, name.toString());
    }

    private static Object get(HttpServletRequest request, String name) {
        // getSession(false) lets reads answer null without creating a session for a visitor who
        // has none.
        HttpSession s = request.getSession(false);
        return s == null ? null : s.getAttribute(name);
    }

    private static void set(HttpServletRequest request, SessionAttributeNames name, Object value) {
        set(request, name.toString(), value);
    }

    private static void set(HttpServletRequest request, String name, Object value) {
        // A null value removes the attribute instead of storing null, and never creates a session
        // just to clear it; passing null is how every setter here forgets a value.
        if (value == null) {
            HttpSession s = request.getSession(false);
            if (s != null) s.removeAttribute(name);
        } else {
            session(request).setAttribute(name, value);
        }
    }

    private static String key(SessionAttributeNames name, LunaCollectionId lcid, String entity) {
        // For example, AUTHORITY_SORT_FIELDS with a collection id and entity Person gives
        // "AUTHORITY_SORT_FIELDS:" + the id's toString + ":Person". A null entity drops the
        // suffix, so it gives the same key as the collection-wide form, and a null id becomes the
        // text "null".
        return name + ":" + lcid + (entity == null ? "" : ":" + entity);
    }

    // signed-in user

    public static Authenticable getAuthenticatedEntity(HttpServletRequest request) {
        // The cast is unchecked at run time: a value of another type under this name throws
        // ClassCastException, as with every typed getter here.
        return (Authenticable) get(request, SessionAttributeNames.AUTHENTICATED_ENTITY);
    }

    public static void setAuthenticatedEntity(HttpServletRequest request, Authenticable user) {
        set(request, SessionAttributeNames.AUTHENTICATED_ENTITY, user);
    }

    /**
     * A separate slot from AUTHENTICATED_ENTITY, so the two sign-ins are stored and cleared
     * independently.
     */
    public static Authenticable getLunaViewerAuthenticatedEntity(HttpServletRequest request) {
        return (Authenticable) get(request, SessionAttributeNames.LUNA_VIEWER_AUTHENTICATED_ENTITY);
    }

    public static void setLunaViewerAuthenticatedEntity(HttpServletRequest request, Authenticable user) {
        set(request, SessionAttributeNames.LUNA_VIEWER_AUTHENTICATED_ENTITY, user);
    }

    // collections

    @SuppressWarnings("unchecked")
    public static List<String> getCollectionIdsInContext(HttpServletRequest request) {
        return (List<String>) get(request, SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT);
    }

    /**
     * A copy of the caller's list is stored, so later changes to that list do not reach the
     * session.
     */
    public static void setCollectionIdsInContext(HttpServletRequest request, List<String> ids) {
        set(request, SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT, ids == null ? null : new ArrayList<String>(ids));
    }

    public static List<LunaCollectionId> getLunaCollectionIdsInContext(HttpServletRequest request) {
        // Builds a fresh LunaCollectionId for each stored id string on every call; it answers null
        // when no ids are stored and an empty list when the stored list is empty.
        List<String> ids = getCollectionIdsInContext(request);
        if (ids == null) return null;
        List<LunaCollectionId> lcids = new ArrayList<LunaCollectionId>(ids.size());
        for (String id : ids) lcids.add(new LunaCollectionId(id));
        return lcids;
    }

    @SuppressWarnings("unchecked")
    public static List<Collection> getCollectionsInContext(HttpServletRequest request) {
        // Within this class, these objects are written only by setCollectionsInContext, which
        // keeps the id list beside them.
        return (List<Collection>) get(request, SessionAttributeNames.LIBRARY_COLLECTION_OBJECTS_IN_CONTEXT);
    }

    /** The collections the user may work in; their ids become the ids in context. */
    public static void setCollectionsInContext(HttpServletRequest request, List<Collection> collections) {
        set(request, SessionAttributeNames.LIBRARY_COLLECTION_OBJECTS_IN_CONTEXT, collections == null ? null : new ArrayList<Collection>(collections));
        // Null collections clear both attributes, while an empty list stores two empty lists; each
        // id comes from getCollectionIdString in list order.
        List<String> ids = null;
        if (collections != null) {
            ids = new ArrayList<String>();
            for (Collection c : collections) ids.add(c.getCollectionIdString());
        }
        // Goes through setCollectionIdsInContext, which copies the freshly built list once more.
        setCollectionIdsInContext(request, ids);
    }

    /**
     * The current collection is held as an id string, not as a LunaCollectionId or Collection.
     */
    public static String getCurrentCollection(HttpServletRequest request) {
        return (String) get(request, SessionAttributeNames.CURRENT_COLLECTION);
    }

    public static void setCurrentCollection(HttpServletRequest request, String lcid) {
        set(request, SessionAttributeNames.CURRENT_COLLECTION, lcid);
    }

    // sizes

    public static int getPageSize(HttpServletRequest request) {
        Integer size = (Integer) get(request, SessionAttributeNames.PAGE_SIZE);
        // A stored size is returned as it is, with no range check, so 0 or a negative value passes
        // through to callers.
        return size == null ? DEFAULT_PAGE_SIZE : size;
    }

    /**
     * The int is boxed to a non-null Integer, so this always stores a value; the page size cannot
     * be cleared through this method.
     */
    public static void setPageSize(HttpServletRequest request, int pageSize) {
        set(request, SessionAttributeNames.PAGE_SIZE, pageSize);
    }

    /** The resolution the thumbnails are shown at, or -1 when none was chosen. */
    public static int getResolutionSize(HttpServletRequest request) {
        Integer size = (Integer) get(request, SessionAttributeNames.RESOLUTION_SIZE);
        // Because the setter always stores a value, -1 comes back only before the first call or
        // when -1 itself was stored.
        return size == null ? -1 : size;
    }

    public static void setResolutionSize(HttpServletRequest request, int resolutionSize) {
        set(request, SessionAttributeNames.RESOLUTION_SIZE, resolutionSize);
    }

    // field preferences

    @SuppressWarnings("unchecked")
    public static List<String> getUserSortFields(HttpServletRequest request, LunaCollectionId lcid) {
        // Each collection keeps its own sort fields; this returns null when none were set for the
        // given collection.
        return (List<String>) get(request, key(SessionAttributeNames.USER_SORT_FIELDS, lcid, null));
    }

    /**
     * A null list removes only this collection's entry; the list is not copied here, unlike the
     * collection ids.
     */
    public static void setUserSortFields(HttpServletRequest request, LunaCollectionId lcid, List<String> fields) {
        set(request, key(SessionAttributeNames.USER_SORT_FIELDS, lcid, null), fields);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getUserThumbnailFields(HttpServletRequest request, LunaCollectionId lcid) {
        // Keyed per collection like the sort fields, under its own prefix, so the two lists never
        // overwrite each other.
        return (List<String>) get(request, key(SessionAttributeNames.USER_THUMBNAIL_FIELDS, lcid, null));
    }

    public static void setUserThumbnailFields(HttpServletRequest request, LunaCollectionId lcid, List<String> fields) {
        set(request, key(SessionAttributeNames.USER_THUMBNAIL_FIELDS, lcid, null), fields);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getAuthoritySortFields(HttpServletRequest request, LunaCollectionId lcid, String entity) {
        // Keyed per collection and entity; with a null entity, it reads the collection-wide entry
        // of this kind.
        return (List<String>) get(request, key(SessionAttributeNames.AUTHORITY_SORT_FIELDS, lcid, entity));
    }

    public static void setAuthoritySortFields(HttpServletRequest request, LunaCollectionId lcid, String entity, List<String> fields) {
        set(request, key(SessionAttributeNames.AUTHORITY_SORT_FIELDS, lcid, entity), fields);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getAuthorityDisplayFields(HttpServletRequest request, LunaCollectionId lcid, String entity) {
        // Uses a different prefix from the authority sort fields, so display and sort choices for
        // one entity are kept apart.
        return (List<String>) get(request, key(SessionAttributeNames.AUTHORITY_DISPLAY_FIELDS, lcid, entity));
    }

    public static void setAuthorityDisplayFields(HttpServletRequest request, LunaCollectionId lcid, String entity, List<String> fields) {
        set(request, key(SessionAttributeNames.AUTHORITY_DISPLAY_FIELDS, lcid, entity), fields);
    }

    // navigation

    /** Forgets the batch, filter and label the user was browsing. */
    public static void clearUserNavigationParams(HttpServletRequest request) {
        set(request, SessionAttributeNames.BATCH, null);
        set(request, SessionAttributeNames.FILTER, null);
        set(request, SessionAttributeNames.LABEL, null);
    }

    /**
     * Passing null forgets only the batch, whereas clearUserNavigationParams drops batch, filter
     * and label together.
     */
    public static void setBatch(HttpServletRequest request, MediaBatch batch) {
        set(request, SessionAttributeNames.BATCH, batch);
    }

    public static void setFilter(HttpServletRequest request, Filter filter) {
        set(request, SessionAttributeNames.FILTER, filter);
    }

    public static void setLabel(HttpServletRequest request, Label label) {
        set(request, SessionAttributeNames.LABEL, label);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getMediaIdsToEdit(HttpServletRequest request) {
        // Holds the media ids queued for editing, or null when none are stored.
        return (List<String>) get(request, SessionAttributeNames.MEDIA_IDS_TO_EDIT);
    }

    /**
     * The list is not copied here, unlike setCollectionIdsInContext; a null list clears the queue.
     */
    public static void setMediaIdsToEdit(HttpServletRequest request, List<String> ids) {
        set(request, SessionAttributeNames.MEDIA_IDS_TO_EDIT, ids);
    }

    // OAuth (the /e/api requests)

    public static void setOAuthAccessor(HttpServletRequest request, OAuthAccessor accessor) {
        set(request, SessionAttributeNames.OAUTH_ACCESSOR, accessor);
    }

    /**
     * A null error clears any stored one, as with every setter here.
     */
    public static void setOAuthError(HttpServletRequest request, String error) {
        set(request, SessionAttributeNames.OAUTH_ERROR, error);
    }
}
