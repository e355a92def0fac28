package com.selmevia.orion.editor.web.filter;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.subject.Subject;

/**
 * The perms[...] filter of the editor's chains: the permissions are asked for the collection the
 * path names (the segment holding '~'), so perms[read:entity] on /e/edit/inst~coll~vc/12 asks for
 * read:entity:inst~coll~vc. Without a collection in the path the permissions are asked as given.
 */
public class PermissionsAuthorizationFilter extends org.apache.shiro.web.filter.authz.PermissionsAuthorizationFilter {

    @Override
    public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws IOException {
        String[] perms = (String[]) mappedValue;
        if (perms == null || perms.length == 0) return true;
        String lcid = collectionOf((HttpServletRequest) request);
        Subject subject = getSubject(request, response);
        for (String perm : perms) {
            String asked = lcid == null ? perm : perm + ":" + lcid;
            if (!subject.isPermitted(asked)) return false;
        }
        return true;
    }

    static String collectionOf(HttpServletRequest request) {
        String path = request.getRequestURI();
        String found = null;
        if (path != null) {
            for (String part : path.split("/")) {
                if (part.contains("~")) found = part;
            }
        }
        if (found != null && found.indexOf('.') > 0) found = found.substring(0, found.indexOf('.'));
        return found;
    }
}
