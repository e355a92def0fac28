/*
 * Drives the form for changing an existing task's schedule. formBackingObject and referenceData
 * both start from getSchedulerInformation, which caches the looked-up task as a request attribute
 * so one request fetches it once; the form starts with the task's cron expression cleared.
 * referenceData and onSubmit apply the same access rule: a login on the task's own server must
 * hold the task's collection, while a login from another server is swapped for the one returned by
 * authenticationService.validateScheduleChangeAccess. onSubmit then copies that login's
 * credentials onto the bound task and passes it to schedulerService.reschedule.
 */
package com.talrabex.las.web.control;

import com.talrabex.insight.server.Field;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.InsightService;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.service.SchedulerService;
import com.talrabex.las.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class RescheduleController
    extends SimpleFormController
{
	protected final Log logger = LogFactory.getLog(getClass());

	protected AuthenticationService authenticationService = null;
	protected InsightService insightService = null;
	protected QueryService queryService = null;
	protected SchedulerService schedulerService = null;
	protected String directoryPath = null;

	public RescheduleController()
	{
	}

	/**
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#formBackingObject(javax.servlet.http.HttpServletRequest)
	 */
	protected Object formBackingObject(HttpServletRequest request) throws Exception
	{
		// This is the same instance that getSchedulerInformation stores on the request, so
		// clearing the cron expression below also affects any later lookup within this request,
		// such as the one in referenceData.
		SchedulerInformation schedulerInformation = getSchedulerInformation(request, queryService);

		// Clear the cron expression so the schedule is entered anew
		schedulerInformation.setCronExpression(null);

		return schedulerInformation;
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#referenceData(javax.servlet.http.HttpServletRequest)
	 */
	protected Map<String, List<?>> referenceData(HttpServletRequest request) throws Exception
	{
		SchedulerInformation schedulerInformation = getSchedulerInformation(request, queryService);
		Map<String, List<?>> referenceData = new HashMap<String, List<?>>();

		// Without a session login no access check runs and the returned map is empty, so the form
		// gets no field or user group lists.
		Object obj = request.getSession(true).getAttribute("login");
		Login login = null;

		if (obj != null)
		{
			login = (Login) obj;
			CollectionAccess cAccess = null;

			if (schedulerInformation.getUserServerAddress().equals(login.getUserServerAddress()))
			{
				if (login.getCollectionAccess().hasCollection(
				    schedulerInformation.getInstitutionId(),
				    schedulerInformation.getCollectionId(), schedulerInformation.getVcId()))
				{
					cAccess = login.getCollectionAccess();
				}
				else
				{
					ExceptionUtil.throwLASException("error.user-does-not-have-permission");
				}
			}

			// When not from the same server as this scheduler
			else
			{
				// Validate the user's access to change this schedule and get
				// the login to use for it
				login = authenticationService.validateScheduleChangeAccess(login,
				    schedulerInformation);
				cAccess = login.getCollectionAccess();
			}

			// Set collectionAccess on insightService
			insightService.setCollectionAccess(cAccess);
			// Set the fieldList and userGroupList using insightService
			List<Field> fieldList = insightService.getFields();
			referenceData.put("fieldList", fieldList);

			// Set the Collection user groups drop down list
			List<String> userGroupList = insightService.getUserGroupNames();
			referenceData.put("userGroupList", userGroupList);
		}

		return referenceData;
	}

	/**
	 * Resolves the task for this request in a fixed order: an existing "schedulerInformation"
	 * request attribute, then the taskName parameter, then the taskId parameter parsed as a long.
	 * For example, taskId=42 with no taskName calls getTaskSchedulerInformation(Long 42), while
	 * taskName wins even if taskId is also sent. A non-numeric taskId makes Long.parseLong throw
	 * NumberFormatException; a null result, or neither parameter, raises
	 * error.specified-job-does-not-exist-for-reschedule. A found task is stored as a request
	 * attribute so later calls in the same request skip the query.
	 */
	protected static SchedulerInformation getSchedulerInformation(HttpServletRequest request,
	    QueryService queryService) throws Exception
	{
		SchedulerInformation schedulerInformation = null;

		Object sInfoObj = request.getAttribute("schedulerInformation");
		if (sInfoObj != null)
		{
			schedulerInformation = (SchedulerInformation) sInfoObj;
		}

		else
		{
			// Get schedulerTasks information based on params
			Object obj = request.getParameter("taskName");
			if (obj != null)
			{
				// Get schedulerTask information by name
				schedulerInformation = queryService.getTaskSchedulerInformation((String) obj);
			}
			else
			{
				// Get schedulerTask information by ID
				obj = request.getParameter("taskId");
				if (obj != null)
				{
					schedulerInformation = queryService.getTaskSchedulerInformation(Long
					    .valueOf(Long.parseLong((String) obj)));
				}
			}

			if (schedulerInformation == null)
			{
				ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-reschedule");
			}

			request.setAttribute("schedulerInformation", schedulerInformation);
		}

		return schedulerInformation;
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      org.springframework.validation.BindException)
	 */
	public ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response,
	    Object command,
	    BindException errors) throws Exception
	{
		SchedulerInformation schedulerInformation = (SchedulerInformation) command;
		// A missing session login raises error.invalid-login before any access check.
		Object obj = request.getSession().getAttribute("login");
		Login login = null;

		if (obj != null)
		{
			login = (Login) obj;
		}
		else
		{
			ExceptionUtil.throwLASException("error.invalid-login");
		}

		// Same access rule as referenceData: the bound task's server address decides whether the
		// session login is checked against its collections or exchanged for a validated one.
		if (schedulerInformation.getUserServerAddress().equals(login.getUserServerAddress()))
		{
			if (!login.getCollectionAccess().hasCollection(
			    schedulerInformation.getInstitutionId(),
			    schedulerInformation.getCollectionId(), schedulerInformation.getVcId()))
			{
				ExceptionUtil.throwLASException("error.user-does-not-have-permission");
			}
		}
		else
		{
			// Validate the user's access to change this schedule and get
			// the login to use for it
			login = authenticationService.validateScheduleChangeAccess(login,
			    schedulerInformation);
		}

		// Credentials are copied only after the access check, so the task is rescheduled under the
		// login that passed it.
		populateLoginInformation(login, schedulerInformation);

		schedulerService.reschedule(schedulerInformation);

		return new ModelAndView(getSuccessView(), "schedulerInformation", schedulerInformation);
	}

	/**
	 * Overwrites the task's user name and password with those of the given login; onSubmit passes
	 * the possibly exchanged login, not necessarily the session one.
	 */
	protected void populateLoginInformation(Login login, SchedulerInformation schedulerInformation)
	{
		schedulerInformation.setUserName(login.getUserName());
		schedulerInformation.setPassword(login.getPassword());
	}

	/**
	 * @param theInsightService
	 *            the insightService to set
	 */
	public void setInsightService(InsightService theInsightService)
	{
		insightService = theInsightService;
	}

	/**
	 * @return the insightService
	 */
	public InsightService getInsightService()
	{
		return insightService;
	}

	/**
	 * @param theQueryService
	 *            the queryService to set
	 */
	public void setQueryService(QueryService theQueryService)
	{
		queryService = theQueryService;
	}

	/**
	 * @return the queryService
	 */
	public QueryService getQueryService()
	{
		return queryService;
	}

	/**
	 * @param theAuthenticationService
	 *            the authenticationService to set
	 */
	public void setAuthenticationService(AuthenticationService theAuthenticationService)
	{
		authenticationService = theAuthenticationService;
	}

	/**
	 * @return the authenticationService
	 */
	public AuthenticationService getAuthenticationService()
	{
		return authenticationService;
	}

	/**
	 * @param theSchedulerService
	 *            the schedulerService to set
	 */
	public void setSchedulerService(SchedulerService theSchedulerService)
	{
		schedulerService = theSchedulerService;
	}

	/**
	 * @return the schedulerService
	 */
	public SchedulerService getSchedulerService()
	{
		return schedulerService;
	}

	/**
	 * @param path
	 *            the directoryPath to set
	 */
	public void setDirectoryPath(String path)
	{
		this.directoryPath = path;
	}

	/**
	 * @return the directoryPath
	 */
	public String getDirectoryPath()
	{
		return directoryPath;
	}
}
