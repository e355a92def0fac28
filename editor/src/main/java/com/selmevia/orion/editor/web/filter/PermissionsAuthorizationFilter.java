package com.selmevia.orion.editor.web.filter;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;

/**
 * The editor's {@code perms[...]} filter. Where the request path names a collection (the last
 * path segment holding a {@code ~}, e.g. {@code /e/inst~coll~vc/media/...}), each permission is
 * checked for that collection ({@code edit:media} becomes {@code edit:media:inst~coll~vc}), so a
 * user granted a permission for one collection passes there and nowhere else; without a collection
 * in the path the permissions are checked as written.
 */
public class PermissionsAuthorizationFilter extends org.apache.shiro.web.filter.authz.PermissionsAuthorizationFilter {

	@Override
	public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws IOException {
		String[] perms = (String[]) mappedValue;
		if (perms == null || perms.length == 0) {
			return true;
		}
		String lcid = collectionId(WebUtils.getPathWithinApplication(WebUtils.toHttp(request)));
		Subject subject = getSubject(request, response);
		for (String perm : perms) {
			if (!subject.isPermitted(lcid == null ? perm : perm + ":" + lcid)) {
				return false;
			}
		}
		return true;
	}

	private static String collectionId(String path) {
		String found = null;
		for (String part : path.split("/")) {
			if (part.contains("~")) {
				found = part;
			}
		}
		return found;
	}
}
