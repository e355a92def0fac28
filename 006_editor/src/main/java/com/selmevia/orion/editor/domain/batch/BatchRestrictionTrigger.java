/*
 * Listens for media batch changes and schedules a one-off automatic restriction run for a batch
 * whose id has stored restriction options. It narrows the stored query to the batch, persists a
 * RestrictionAction to get its id, and wraps it in a RestrictionProcessor. A task scheduled for
 * the options' run time then hands that processor to RestrictionActionManager. scheduledTasks
 * holds the pending future per batch so repeated change events do not schedule twice. The listener
 * method and the task's cleanup lock the same instance monitor.
 */
package com.selmevia.orion.editor.domain.batch;

import com.selmevia.inscribe.dao.BatchRestrictionOptionsDao;
import com.selmevia.inscribe.domain.BatchChangeListener;
import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.RestrictionActionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.restriction.RestrictionActionManager;
import com.selmevia.orion.editor.restriction.RestrictionProcessor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class BatchRestrictionTrigger implements BatchChangeListener {

	private static final Logger logger = Logger.getLogger(BatchRestrictionTrigger.class);

	/**
	 * Key is the batch id as a decimal string. An entry lives from scheduling until its task
	 * finishes, whether the task succeeds or fails.
	 */
	private final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

	@Autowired
	private RestrictionActionManager restrictionActionManager;

	@Autowired
	private Editor inscribe;

	@Autowired
	private BatchRestrictionOptionsDao batchRestrictionOptionsDao;

	@Autowired
	private ThreadPoolTaskScheduler taskScheduler;

	@Autowired
	private UserService userService;

	/**
	 * Returns without scheduling when a task is already pending for the batch, when no options
	 * exist, or when any step fails. Failures are logged, never thrown.
	 */
	@Override
	public synchronized void onBatchChanged(MediaBatch batch, User user, List<String> sortFields, boolean isSuperAdmin) {

		logger.debug("************    onBatchChanged()");

		long batchId = batch.getBatchId();

		// When no user is passed, a placeholder is used that carries only the batch owner's id,
		// cast to int. Its names are filled in from the user service below.
		if (user == null) {
			user = new User();
			user.setId((int)batch.getUserId());
		}

		long userId = user.getId();

		// This check comes before the options lookup. While a task is pending, later events for
		// the batch are dropped, so the first event's user, sort fields and super-admin flag are
		// the ones used.
		if (scheduledTasks.containsKey(String.valueOf(batchId))) {
			logger.info("A task is already scheduled for batchId=" + batchId + ". Skipping duplicate.");
			return;
		}

		// A failed lookup leaves opts null, and the early return below then skips scheduling.
		BatchRestrictionOptions opts = null;
		try {
			// check if restriction query exists
			opts = batchRestrictionOptionsDao.findById(batch.getBatchId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			if (opts == null) {
				return;
			}

			// Looks up the batch owner, not the passed user. The passed user object is overwritten
			// with the owner's first name, last name and username when a match is found.
			List<String> list = new ArrayList<>();
			list.add(String.valueOf(batch.getUserId()));

			List<User> fetchedUser = userService.getUsersById(list);
			for (User u : fetchedUser) {
				logger.debug("Found: " + u.getId() + " "  + u.getFirstName() + " " + u.getLastName()) ;
			}
			logger.debug("fetchedUser is for " + (int) batch.getUserId() + " is null?" + (fetchedUser == null ? "true" : "size" + fetchedUser.size()));
			if (fetchedUser != null && fetchedUser.size() > 0) {
				user.setFirstName(fetchedUser.get(0).getFirstName());
				user.setLastName(fetchedUser.get(0).getLastName());
				user.setUsername(fetchedUser.get(0).getUsername());
			}


			// Restrict query to this batch
			String batchFilter = "q_library_batch=" + batch.getBatchId();
			// The batch filter is appended only if it is not already joined by AND. For batch 42,
			// "type=map" becomes "type=map AND q_library_batch=42", and running it again leaves
			// that text unchanged.
			if (!opts.getQuery().contains(" AND " + batchFilter) &&
					!opts.getQuery().contains(batchFilter + " AND ")) {
				opts.setQuery(opts.getQuery() + " AND " + batchFilter);
			}

			Collection collection = CollectionService.getCollectionByLunaCollectionId(batch.getCollection().getCollectionIdString());
		

			RestrictionAction action = new RestrictionAction(opts.getQuery(), batch.getCollection().getCollectionIdString(), userId);
			action.setStatus(0);
			action.setSearchType("");
			action.setPageSize(-1);
			action.setOffset(0);
			action.setOption(opts.getRestrictionType());
			action.setUserId(userId);
			// A null permitted-user list on the options becomes an empty list on the action.
			if(opts.getPermittedUserList() != null) {
				action.setPermittedUserList(opts.getPermittedUserList());
			} else {
				action.setPermittedUserList(new ArrayList<>());
			}
			action.setModificationName("Automatic Batch Restriction: " + batch.getBatchName());
			action.setDescription("Automatically applied restrictions after batch update");

			// persist the shell, assign ID
			long actionId = RestrictionActionService.createAction(action);
			// The action is persisted now, at trigger time, so it exists with its id before the
			// processor is built and the task runs.
			action.setId(actionId);

			RestrictionProcessor processor = new RestrictionProcessor(action, collection, user, inscribe, sortFields, isSuperAdmin);

			// Schedule it using TaskScheduler
			// Check if runAt is in the past and adjust it to the next day if true
			LocalDateTime originalRunAt = opts.getRunAt();
			LocalDateTime now = LocalDateTime.now();
			// A past time is moved forward exactly one day, once. A run time of yesterday 02:00 at
			// today 10:00 becomes today 02:00, which is still past, and the scheduler then runs it
			// as soon as it can.
			if (originalRunAt.isBefore(now)) {
				logger.info("Original runAt is in the past. Adjusting to the next day.");
				originalRunAt = originalRunAt.plusDays(1);
			}

			// Convert LocalDateTime to Date
			Date runAt = Date.from(originalRunAt.atZone(ZoneId.systemDefault()).toInstant());

			// Capture final reference for use inside Runnable
			final RestrictionProcessor finalProcessor = processor;

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						logger.warn("Running scheduled restriction processor for batch: " + batch.getBatchId());
						// The task only queues the processor with the manager; the restriction
						// work itself is done there.
						restrictionActionManager.add(finalProcessor);
					} catch (Exception e) {
						logger.error("Error executing scheduled restriction processor for batch: " + batch.getBatchId(), e);
						return;
					} finally {
						// Removing the entry in finally, under the listener's lock, lets a later
						// change event schedule this batch again even when the hand-off threw.
						synchronized (BatchRestrictionTrigger.this) {
							scheduledTasks.remove(String.valueOf(batchId));
						}
					}
				}
			};

			ScheduledFuture<?> future = taskScheduler.schedule(runnable, runAt);
			scheduledTasks.put(String.valueOf(batchId), future); // keep track if needed
			// The logged time is the stored run time, not the value shifted by one day.
			logger.warn("Automatic restriction scheduled for batch: " + batch.getBatchId()
					+ ", collection: " + batch.getCollection().getCollectionIdString()
					+ ", run at: " + opts.getRunAt());

		} catch (Exception e) {
			logger.error("Error triggering automatic batch restriction for batch " + batch.getBatchId(), e);
		}
	}
}
