/*
 * Runs before Spring MVC's RequestMappingHandlerAdapter.handleInternal, whose arguments are the
 * request, the response and the handler. Calls without a request and a response are skipped. A
 * call whose handler is a HandlerMethod is also skipped unless its controller is one of the
 * collection-aware kinds. Unauthenticated subjects are skipped, as are sessions that already hold
 * a non-empty collection list. Otherwise every collection from CollectionService is checked
 * against the Shiro subject's view permission, and the permitted ones are stored in the session.
 * Any exception is logged and never blocks the request.
 */
package com.selmevia.orion.editor.web.aop;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.controllers.CollectionAwareMultiActionController;
import com.selmevia.orion.editor.controllers.CollectionAwareSimpleFormController;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.web.method.HandlerMethod;

/**
 * Sets the collections in context at the session level for the collection aware controllers,
 * limited to the collections the current user may view.
 */
@Aspect
public class CollectionsContextAspect implements Ordered {

	protected final Log logger = LogFactory.getLog(getClass());
	protected int order = 0;

	@Before("execution(* org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter.handleInternal(..))")
	public void collectionContextHandle(JoinPoint jp) {

		try {
			if (jp.getArgs() == null || jp.getArgs().length < 2) {
				return;
			}

			Object arg0 = jp.getArgs()[0];
			Object arg1 = jp.getArgs()[1];
			if (!(arg0 instanceof HttpServletRequest) || !(arg1 instanceof HttpServletResponse)) {
				return;
			}
			HttpServletRequest request = (HttpServletRequest) arg0;
			// When the third argument is missing or is not a HandlerMethod, no controller filter
			// applies and the aspect goes on for any handler.
			if (jp.getArgs().length >= 3 && jp.getArgs()[2] instanceof HandlerMethod) {
				HandlerMethod handlerMethod = (HandlerMethod) jp.getArgs()[2];
				Class<?> beanType = handlerMethod.getBeanType();
				// Two controller families are matched by subtype, and two controllers by exact
				// class name.
				if (!CollectionAwareMultiActionController.class.isAssignableFrom(beanType) &&
					!CollectionAwareSimpleFormController.class.isAssignableFrom(beanType) &&
					!beanType.getName().equals("com.selmevia.orion.editor.controllers.CollectionEditor") &&
					!beanType.getName().equals("com.selmevia.orion.editor.controllers.MediaController")) {
					return;
				}
			}

			// only authenticated users get a collection context
			if (!SecurityUtils.getSubject().isAuthenticated()) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<String> collectionIds = (List<String>) request.getSession().getAttribute(SessionManager.SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT.toString());
			if (!CollectionUtils.isEmpty(collectionIds)) {
				// Already set.
				return;
			}

			Hashtable<String, Collection> collectionMap = CollectionService.getAllCollections();
			if (!collectionMap.isEmpty()) {
				List<Collection> collectionInContext = new ArrayList<Collection>();
				for (Iterator<String> colIt = collectionMap.keySet().iterator(); colIt.hasNext(); ) {
					String cid = colIt.next();
					// For a collection whose id string is "abc", the subject must hold the Shiro
					// permission "view:media:abc".
					if (SecurityUtils.getSubject().isPermitted("view:media:" + collectionMap.get(cid).getCollectionIdString())) {
						collectionInContext.add(collectionMap.get(cid));
					}
				}
				
				// When no collection is permitted, nothing is stored, so the check runs again on
				// the next request.
				if (!collectionInContext.isEmpty()) {
					SessionManager.setCollectionsInContext(request, collectionInContext);
				}
			}
		} catch (Exception e) {
			logger.error("Error in CollectionsContextAspect", e);
		}
	}

	@Override
	public int getOrder() {
		// Used by Spring to rank this aspect against other advice on the same join point; lower
		// values run first.
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
