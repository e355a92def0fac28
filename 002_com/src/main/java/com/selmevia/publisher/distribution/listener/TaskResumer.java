/*
 * Resumes interrupted resource discovery tasks when the Spring context is refreshed. It asks the
 * query service for tasks still marked "in-progress", which the Quartz job sets while a task runs.
 * It then fetches each task's scheduler information and hands it back to the scheduler service.
 * Both services arrive through the setters and must be set before the event fires.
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

public class TaskResumer implements ApplicationListener<ContextRefreshedEvent> {
	protected IiifQuartzSchedulerService iiifSchedulerService = null;
	protected IiifQuartzQueryService queryService = null;
	protected final Log logger = LogFactory.getLog(getClass());

	public void onApplicationEvent(ContextRefreshedEvent event) {
		List<IiifTask> brokenTasks = queryService.getScheduledTaskByStatus(null, null,
        "in-progress", true);

		logger.debug("Number of broken tasks: " + (brokenTasks == null ? 0 : brokenTasks.size()));
		if (CollectionUtils.isNotEmpty(brokenTasks)) {
			for (IiifTask t : brokenTasks) {
				try {
					IiifSchedulerInfo schedulerInformation = null;
					// Only tasks with a positive id are looked at. Any other task is passed over
					// without a log line.
					if (t.getId() > 0) {
						schedulerInformation = queryService.getTaskSchedulerInformation(t.getId());
						// Without scheduler information there is nothing to reschedule, so
						// ExceptionUtil is called with an error key. The catch below logs the
						// result and the loop moves on.
						if (schedulerInformation == null) {
							ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-reschedule");
						}

						/*
						 * Only resource discovery tasks are resumed.
						 */
						if (t instanceof ResourceDiscovery) {
							String taskName = schedulerInformation.getTaskName();

							/*
							 * Skip if the lock for this task is already in use
							 */
							if (AbstractIiifTask.isTaskLockUsed(taskName)) {
								continue;
							}
						} else {
							continue;
						}

						schedulerInformation.setRunScheduledTaskImmediately(true);
						iiifSchedulerService.reschedule(schedulerInformation);
					}
				} catch (Exception e) {
					logger.error("Could not run task " + t.getUri(), e);
				}
			}
		}
	}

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
