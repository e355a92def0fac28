/*
 * Deletes a scheduled task for the logged-in user. handle looks the task up through
 * RescheduleController.getSchedulerInformation, reads the Login kept in the session under "login",
 * and checks access. When the task's user server address equals the login's, the login's
 * collection access must include the task's institution, collection and VC ids; otherwise
 * authenticationService.validateScheduleChangeAccess supplies the login to use. That login's user
 * name and password are copied onto the task before schedulerService.deleteSchedule runs, and the
 * result goes to the "task-deleted" view.
 */
package com.talrabex.las.web.control;

import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.service.SchedulerService;
import com.talrabex.las.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class DeleteScheduleController
    extends AbstractCommandController
{
	protected final Log logger = LogFactory.getLog(getClass());

	protected AuthenticationService authenticationService = null;
	protected SchedulerService schedulerService = null;
	protected QueryService queryService = null;

	/**
	 * @see org.springframework.web.servlet.mvc.AbstractCommandController#handle(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      org.springframework.validation.BindException)
	 */
	public ModelAndView handle(HttpServletRequest request, HttpServletResponse response,
	    Object command,
	    BindException errors) throws Exception
	{
		// Reuses the request-scoped lookup shared with the reschedule screens: a task already
		// stored as a request attribute is returned as is, otherwise it is found by the taskName
		// or taskId parameter, and a task that cannot be found raises
		// error.specified-job-does-not-exist-for-reschedule.
		SchedulerInformation schedulerInformation = RescheduleController.getSchedulerInformation(
		    request, queryService);

		// If the User Access is for a different server do special validation
		// for each task
		Object obj = request.getSession(true).getAttribute("login");
		Login login = null;

		if (obj != null)
		{
			login = (Login) obj;
		}
		else
		{
			ExceptionUtil.throwLASException("error.invalid-login");
		}

		// equals is called on the task's address, so the task must carry a non-null user server
		// address.
		if (schedulerInformation.getUserServerAddress().equals(login.getUserServerAddress()))
		{
			if (login.getCollectionAccess().hasCollection(schedulerInformation.getInstitutionId(),
			    schedulerInformation.getCollectionId(), schedulerInformation.getVcId()))
			{
				schedulerInformation.setUserName(login.getUserName());
				schedulerInformation.setPassword(login.getPassword());
			}
			else
			{
				ExceptionUtil.throwLASException("error.user-does-not-have-permission");
			}
		}
		else
		{
			// For a task on a different server, the returned login replaces the session one, and
			// the delete runs with its credentials rather than the session user's.
			login = authenticationService.validateScheduleChangeAccess(login, schedulerInformation);
			schedulerInformation.setUserName(login.getUserName());
			schedulerInformation.setPassword(login.getPassword());
		}

		boolean deleted = schedulerService.deleteSchedule(schedulerInformation);

		Map<String, Object> map = new HashMap<String, Object>();
		// The view reads both entries from the single "map" model object: the boolean delete
		// result and the task it refers to.
		map.put("deleted", deleted);
		map.put("schedulerInformation", schedulerInformation);

		return new ModelAndView("task-deleted", "map", map);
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
}
