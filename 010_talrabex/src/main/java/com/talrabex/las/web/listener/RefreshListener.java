package com.talrabex.las.web.listener;

import com.talrabex.insight.server.Debug;
import com.talrabex.las.util.ExceptionUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * This listener is called when the context is refreshed and when the context is brought down.
 * When this listener's method is called, the scheduler is told to start or stop.
 * This is accomplished because this class obtains a handle to this application's scheduler.
 * On refresh, this listener also sets the Insight debug level as well as the error properties
 * from the configured values.
 */
public class RefreshListener implements ApplicationListener {

    protected final Log logger = LogFactory.getLog(getClass());
    protected int insightDebugLevel = 3; // default value
    protected Properties errorProperties = null;

    /**
     * Only refresh and close events act on the scheduler; every other event type is ignored.
     */
    public void onApplicationEvent(ApplicationEvent event) {

      logger.debug("onApplicationEvent(...)");

        if (event instanceof ContextRefreshedEvent) {
            ContextRefreshedEvent crEvent = (ContextRefreshedEvent) event;
            // The bean named "scheduler" must exist and be a Scheduler; a failed lookup or cast
            // throws outside the try blocks below.
            ApplicationContext applicationContext = crEvent.getApplicationContext();

            // get a handle to this application's scheduler
            Scheduler scheduler = (Scheduler) applicationContext.getBean("scheduler");

            try {
                // A repeated refresh leaves an already running scheduler alone instead of starting
                // it again.
                if (scheduler.isStarted() == false) {

                    scheduler.start();
                    logger.info("onApplicationEvent(...):  Scheduler started.");
                }
            } catch (SchedulerException e) {

                // A start failure is only logged, so the debug level and error properties below
                // are still applied.
                logger.info("Error: onApplicationEvent(...): ContextRefreshedEvent: " + e.getMessage());
            }

            // Applied on every refresh; the level is 3 unless setInsightDebugLevel was called.
            Debug.setDebugLevel(insightDebugLevel);
            // Passes null unless setErrorProperties was called.
            ExceptionUtil.setErrorProperties(errorProperties);
            logger.info("Insight lib debug level is set to: " + Debug.getDebugLevel());
        } else if (event instanceof ContextClosedEvent) {
            ContextClosedEvent ccEvent = (ContextClosedEvent) event;
            ApplicationContext applicationContext = ccEvent.getApplicationContext();
            
            // get a handle to this application's scheduler
            Scheduler scheduler = (Scheduler) applicationContext.getBean("scheduler");
            
            try {
                if (scheduler.isStarted()) {
                    
                    logger.info("onApplicationEvent(...):  Scheduler shutting down.");
                    // With no argument, Quartz shuts down without waiting for running jobs to
                    // finish.
                    scheduler.shutdown();
                    logger.info("onApplicationEvent(...):  Scheduler has been shut down.");
                }
            } catch (SchedulerException e) {

                logger.info("Error: onApplicationEvent(...): ContextClosedEvent: " + e.getMessage());
            }
            
        }
    }

    public void setInsightDebugLevel(int level) {
        insightDebugLevel = level;
    }

    public int getInsightDebugLevel() {
        return insightDebugLevel;
    }
    
    public void setErrorProperties(Properties properties) {
        errorProperties = properties;
    }
    
    public Properties getProperties() {
        return errorProperties;
    }
}
