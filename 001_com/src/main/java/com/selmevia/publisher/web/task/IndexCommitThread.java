/*
 * Runnable that waits for a permit from a shared RateLimiter, then begins and immediately commits
 * a transaction through MediaDAO, logging each step. Both collaborators come only from the
 * two-argument constructor.
 */
package com.selmevia.publisher.web.task;

import com.google.common.util.concurrent.RateLimiter;
import com.selmevia.publisher.common.dao.MediaDAO;

import java.util.Observable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexCommitThread extends Observable implements Runnable {

	protected final Log logger;
	
	protected MediaDAO mediaDAO = null;
	
	protected RateLimiter commitRateLimiter = null;
	
	public IndexCommitThread() {
		logger = LogFactory.getLog(getClass());
	}
	
	public IndexCommitThread(MediaDAO mediaDAO, RateLimiter rl) {
		this();
		this.mediaDAO = mediaDAO;
		this.commitRateLimiter = rl;
	}
	
	@Override
    public void run() {
		try {
			// Either collaborator being null, as after the no-argument constructor, makes run
			// return at once with no log output and no commit.
			if(commitRateLimiter == null || mediaDAO == null) {
				return;
			}
			logger.debug("before acquire() Thread: " + Thread.currentThread().getName() + "]");
			
			// Blocks until a permit is available, so tasks sharing one limiter commit no faster
			// than its configured rate.
			commitRateLimiter.acquire();
			logger.info("acquire() successful, continue commit..");
			mediaDAO.beginTransaction();
			mediaDAO.commitTransaction();
			logger.warn("Commit finished. Thread: [" + Thread.currentThread().getName() + "]");
		} catch(Exception e) {
			logger.error("Encountered error in IndexCommitThread()", e);
		}		
	}

	private void stateChanged() {
		
	}
	
}
