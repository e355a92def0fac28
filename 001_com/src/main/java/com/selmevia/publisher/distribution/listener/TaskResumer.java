/*
 * On each Spring context refresh, looks up tasks whose status is "in-progress" and reschedules
 * ResourceDiscovery tasks whose lock is not held so they run immediately. Both services come by
 * setter injection and must be set before the refresh event fires, because onApplicationEvent uses
 * queryService at once.
 */
package com.selmevia.publisher.distribution.listener;

import com.talrabex.las.util.ExceptionUtil;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.quartz.IiifQuartzQueryService;
import com.selmevia.publisher.distribution.quartz.IiifQuartzSchedulerService;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.ResourceDiscovery;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class TaskResumer
implements ApplicationListener<ContextRefreshedEvent> {

	protected IiifQuartzSchedulerService iiifSchedulerService = null;
	protected IiifQuartzQueryService queryService = null;
	
	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		
		// The result may be null, which both the debug line and isNotEmpty handle.
		List<IiifTask> brokenTasks = queryService.getScheduledTaskByStatus(null, null, "in-progress", true);
		logger.debug("Number of broken tasks: " + (brokenTasks == null ? 0 : brokenTasks.size()));
		if(CollectionUtils.isNotEmpty(brokenTasks)) {
			for(IiifTask t : brokenTasks) {
				
				// The try sits inside the loop, so a task whose lookup or reschedule fails is
				// logged and the remaining tasks are still processed.
				try {
					IiifSchedulerInfo schedulerInformation = null;
					// Tasks without a positive id are skipped and never looked up.
					if (t.getId() > 0) {
						schedulerInformation = queryService.getTaskSchedulerInformation(t.getId());
		
						// ExceptionUtil throws here, so setStatus below never runs on null; the
						// catch logs the failure.
						if (schedulerInformation == null) {
							ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-reschedule");
						}
						// Status is set for every task found, but only ResourceDiscovery tasks
						// reach reschedule.
						schedulerInformation.setStatus("in-progress");
						if(t instanceof ResourceDiscovery) {
							
							String taskName = schedulerInformation.getTaskName();
	
							// a held task lock means the task is still running, so it is left alone;
							// otherwise it is rescheduled to run immediately
							if(AbstractIiifTask.isTaskLockUsed(taskName)) {
							} else {
								schedulerInformation.setRunScheduledTaskImmediately(true);
								iiifSchedulerService.reschedule(schedulerInformation);
							}
						}
					}
				} catch (Exception e) {
					logger.error("Could not run task " + t.getUri(), e);
				}
			}
		}	
	}

	////////////////////////////////////////////////////////////////////////
	//                       Spring Getters/Setters                       //
	////////////////////////////////////////////////////////////////////////

	public IiifQuartzQueryService getQueryService() {
		return queryService;
	}

	public void setQueryService(IiifQuartzQueryService queryService) {
		this.queryService = queryService;
	}
	
	public IiifQuartzSchedulerService getIiifSchedulerService() {
		return iiifSchedulerService;
	}

	public void setIiifSchedulerService(IiifQuartzSchedulerService iiifSchedulerService) {
		this.iiifSchedulerService = iiifSchedulerService;
	}

}
