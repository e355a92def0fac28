/*
 * Runs RestrictionProcessor tasks on consumer threads that all take work from one shared
 * RestrictionActionQueue, and observes both the processors and the threads. initialize must run
 * before add has any consumers and before addAtScheduledTime can use the scheduler. add registers
 * this manager as observer and then queues the task. addAtScheduledTime defers that same add
 * through a single-thread scheduler. When a processor notifies, update saves its action status
 * and, for actions whose query names a library batch, copies the status onto that batch. Thread
 * notifications raise or lower a running-task counter.
 */
package com.selmevia.orion.editor.restriction;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.RestrictionActionService;

import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

public class RestrictionActionManager implements Observer {
	
	private RestrictionActionQueue taskQueue = new RestrictionActionQueue();
	private ExecutorService threadPool = null;
	private ScheduledExecutorService scheduler = null;
	
	@Value("${restrictionActionManager.totalConsumerThreads:2}")
	private int totalConsumerThreads = 2;
	
	// updated by observations from thread process
	private int taskRunningCounter = 0;

	private static final Logger logger = Logger.getLogger(RestrictionActionManager.class);

	public RestrictionActionManager() {
		
	}
	
	public void initialize() {
		// The pool holds one thread more than the number of consumers started below; with the
		// default of 2 it has 3 threads and runs 2 consumers.
		threadPool = Executors.newFixedThreadPool(totalConsumerThreads+1);
		scheduler = Executors.newScheduledThreadPool(1);

		for(int i=0; i<totalConsumerThreads; i++) {
			// Every consumer shares the same queue and reports its start and finish states back to
			// update.
			RestrictionActionThread t = new RestrictionActionThread(taskQueue);
			t.addObserver(this);
			threadPool.execute(t);
		}

	}
	
	public void add( RestrictionProcessor ra ) throws InterruptedException {
		if ( ra != null ) {
			// The observer is attached before the task is queued, so a task a consumer picks up
			// and finishes at once still reaches update. A null task is ignored.
			ra.addObserver(this);
			taskQueue.add(ra);
		}
	}
	
	public void addAtScheduledTime(RestrictionProcessor ra, LocalDateTime runAt) {
        // For a runAt 90 seconds ahead, the delay is 90000 ms. A runAt in the past gives a
        // negative delay, which is clamped to 0.
        long delayMillis = Duration.between(LocalDateTime.now(), runAt).toMillis();
        if (delayMillis < 0) {
            delayMillis = 0;  // Run immediately if the time is already past.
        }
        // An InterruptedException from add is only printed, so the task is then silently not
        // queued.
        scheduler.schedule(() -> {
            try {
				add(ra);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

	/**
	 * Handles notifications from RestrictionProcessor and RestrictionActionThread instances.
	 */
	@Override
	public void update(Observable o, Object arg) {
		
		// on obj = RestrictionProcessor.finish, update database record with current data
		if ( o instanceof RestrictionProcessor ) {
			RestrictionProcessor processor = (RestrictionProcessor)o;
			
			try {
				RestrictionAction action = processor.getAction();
				RestrictionActionService.updateActionStatus(action);

				// Only actions whose query contains q_library_batch have a batch status to update;
				// other actions stop after the action record is saved.
				if (action.getQuery().contains("q_library_batch")) {
					// action status is mapped to batch status
					String batchId=null;
					// For a query such as "q_library_batch=42&x=1", group 1 is "42".
					Pattern pattern = Pattern.compile("q_library_batch=(\\d+)");
		            Matcher matcher = pattern.matcher(action.getQuery());
		            if (matcher.find()) {
		                batchId = matcher.group(1);
		                System.out.println("Batch ID: " + batchId);
		            } else {
		                System.out.println("Batch ID not found.");
		            }
		            
		            MediaBatchService batchService = new MediaBatchService();
		            try {
						// When the pattern does not match, batchId is still null, and Long.valueOf
						// throws NumberFormatException, which is caught and logged below.
						MediaBatch batch = batchService.getMediaBatchByBatchId(Long.valueOf(batchId), CollectionService.getCollectionByLunaCollectionId(action.getCollectionId()));
						// Action status 1 maps to batch status 5 and 2 maps to 6. Any other status
						// leaves the batch status as it is, but the batch is still saved.
						if (action.getStatus() == 1) {
							batch.setBatchStatus(5);
		            	} else if (action.getStatus() == 2) {
		            		batch.setBatchStatus(6);
		            	}
						try {
							MediaBatchService.updateMediaBatchStatus(batch);
						} catch (SQLException e) {
							logger.error("could not update status",e);
						}
					} catch (NumberFormatException | SQLException e) {
						logger.error("could not look up batch " + batchId + " for restriction action", e);
					}
				}
				
			} catch (Exception e) {
				logger.error("could not update restriction action or batch status", e);
			}
			
		} else if (o instanceof RestrictionActionThread && arg instanceof Integer) {
			int taskState = (Integer)arg;
			// 0 => task finished
			// 1 => task started
			if(taskState == 0) {
				// The counter is kept from going below zero even if finish notices outnumber start
				// notices.
				if(taskRunningCounter > 0)
					taskRunningCounter--;
			} else if (taskState == 1) {
				taskRunningCounter++;
			}
			
		}

	}
	
	public int getTotalConsumerThreads() {
		return totalConsumerThreads;
	}

	public void setTotalConsumerThreads(int totalConsumerThreads) {
		this.totalConsumerThreads = totalConsumerThreads;
	}
	
	public void shutdown() {
		// The null checks let shutdown run before initialize. Both executors stop taking new tasks
		// without interrupting tasks already running.
		if(threadPool != null)
			threadPool.shutdown();
		if(scheduler != null)
			scheduler.shutdown();
	}

}
