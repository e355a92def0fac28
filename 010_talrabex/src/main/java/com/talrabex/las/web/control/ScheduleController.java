/*
 * Drives the form for scheduling a new task. formBackingObject seeds a blank task from the session
 * login's institution, collection and VC ids, its user server address, and the configured
 * directoryPath; referenceData fills the field and user group lists from that login's collection.
 * On submit, populateLoginInformation confirms that the session login still matches the task and
 * holds its collection, then copies its credentials in, and the task type picks which of three
 * schedulerService methods creates the job. The view gets a flag telling whether a job name came
 * back.
 */
package com.talrabex.las.web.control;

import com.talrabex.insight.server.Field;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.InsightService;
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

public class ScheduleController
    extends SimpleFormController
{
	protected final Log logger = LogFactory.getLog(getClass());

	protected InsightService insightService = null;
	protected SchedulerService schedulerService = null;
	protected String directoryPath = null;

	public ScheduleController()
	{
	}

	/**
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#formBackingObject(javax.servlet.http.HttpServletRequest)
	 */
	protected Object formBackingObject(HttpServletRequest request) throws Exception
	{
		// A fresh object is built on every form display; nothing is carried over from earlier
		// requests.
		SchedulerInformation schedulerInformation = new SchedulerInformation();

		Object obj = request.getSession(true).getAttribute("login");
		// Without a Login in the session the task is returned blank, and a later submit reaches
		// the error.relogin-required branch of populateLoginInformation.
		if (obj != null && obj instanceof Login)
		{
			Login login = (Login) obj;
			schedulerInformation.setInstitutionId(login.getInstitutionId());
			schedulerInformation.setCollectionId(login.getCollectionId());
			schedulerInformation.setVcId(login.getVcId());
			schedulerInformation.setUserServerAddress(login.getUserServerAddress());
			// directoryPath comes from this controller's configuration, not from the login.
			schedulerInformation.setDirectoryPath(directoryPath);
		}

		return schedulerInformation;
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#referenceData(javax.servlet.http.HttpServletRequest)
	 */
	protected Map<String, List<?>> referenceData(HttpServletRequest request) throws Exception
	{
		Map<String, List<?>> referenceData = new HashMap<String, List<?>>();

		Object obj = request.getSession(true).getAttribute("login");
		Login login = null;

		if (obj != null)
		{
			login = (Login) obj;
			// Unlike RescheduleController, no server or collection check is made here; the session
			// login's own access is used directly.
			CollectionAccess cAccess = login.getCollectionAccess();
			// Set collectionAccess on insightService
			insightService.setCollectionAccess(cAccess);
			// Set the fieldList and userGroupList using insightService
			List<Field> fieldList = insightService.getFields();
			referenceData.put("fieldList", fieldList);

			// Set the Collection user groups drop down list
			List<String> userGroupSet = insightService.getUserGroupNames();
			referenceData.put("userGroupList", userGroupSet);
		}

		return referenceData;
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
		Object obj = request.getSession(true).getAttribute("login");
		Login login = null;

		if (obj != null)
		{
			login = (Login) obj;
		}
		// A missing session login is passed as null; populateLoginInformation sends that case to
		// error.relogin-required.
		populateLoginInformation(login, schedulerInformation);

		String jobName = null;

		SchedulerInformation.TaskType taskType = schedulerInformation.getTaskType();
		// At most one branch runs per task type; a type matching none of the three, including
		// null, leaves jobName null.
		if (SchedulerInformation.TaskType.ARCHIVER_LOADER.equals(taskType))
		{
			jobName = schedulerService.scheduleArchiverLoader(schedulerInformation);
		}
		else if (SchedulerInformation.TaskType.ARCHIVER.equals(taskType))
		{
			jobName = schedulerService.scheduleArchiver(schedulerInformation);
		}
		else if (SchedulerInformation.TaskType.LOADER.equals(taskType))
		{
			jobName = schedulerService.scheduleLoader(schedulerInformation);
		}

		Map<String, Object> map = new HashMap<String, Object>();
		// For example, a LOADER task whose scheduleLoader returns a job name yields
		// scheduled=true; a null name yields false.
		map.put("scheduled", jobName != null);
		map.put("schedulerInformation", schedulerInformation);

		return new ModelAndView(getSuccessView(), "map", map);
	}

	/**
	 * Requires a non-null login whose user server address equals the task's and whose collection
	 * access includes the task's institution, collection and VC ids. Only then are the login's
	 * user name, password and server address written onto the task. If any condition fails, the
	 * method goes to error.relogin-required.
	 */
	protected void populateLoginInformation(Login login, SchedulerInformation schedulerInformation)
	    throws LASException
	{
		String userServerAddress = schedulerInformation.getUserServerAddress();
		String institutionId = schedulerInformation.getInstitutionId();
		long collectionId = schedulerInformation.getCollectionId();
		String vcId = schedulerInformation.getVcId();

		if (login != null && userServerAddress.equals(login.getUserServerAddress())
		    && login.getCollectionAccess().hasCollection(institutionId, collectionId, vcId))
		{
			schedulerInformation.setUserName(login.getUserName());
			schedulerInformation.setPassword(login.getPassword());
			schedulerInformation.setUserServerAddress(login.getUserServerAddress());
		}
		else
		{
			ExceptionUtil.throwLASException("error.relogin-required");
		}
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
	 * @param directoryPath
	 *            the directoryPath to set
	 */
	public void setDirectoryPath(String directoryPath)
	{
		this.directoryPath = directoryPath;
	}

	/**
	 * @return the directoryPath
	 */
	public String getDirectoryPath()
	{
		return directoryPath;
	}
}
