/*
 * Performs one throttled commit on the media DAO when run: it waits for a permit from the rate
 * limiter, then begins and commits a transaction, logging and swallowing any exception so the
 * running thread survives.
 */
package com.selmevia.publisher.web.task;

import com.google.common.util.concurrent.RateLimiter;
import com.selmevia.publisher.common.dao.MediaDAO;

import java.util.Observable;

import org.apache.log4j.Logger;

public class IndexCommitThread extends Observable implements Runnable
{
   private static final Logger logger = Logger.getLogger(IndexCommitThread.class);

   protected MediaDAO mediaDAO = null;

   protected RateLimiter commitRateLimiter = null;

   /**
    * Leaves both fields null, so run() returns without doing anything unless they are set
    * afterwards.
    */
   public IndexCommitThread()
   {
      super();
   }

   public IndexCommitThread(MediaDAO mediaDAO, RateLimiter commitRateLimiter)
   {
      super();
      this.mediaDAO = mediaDAO;
      this.commitRateLimiter = commitRateLimiter;
   }

   @Override
   public void run()
   {
      try {

         if (commitRateLimiter == null || mediaDAO == null) {
            return;
         }

         logger.debug("before acquire() Thread: " + Thread.currentThread().getName() + "]");

         // Blocks until the limiter grants a permit, so threads given the same limiter commit no
         // faster than its rate.
         commitRateLimiter.acquire(); // may wait
         logger.info("acquire() successful, continue commit..");

         mediaDAO.beginTransaction();
         mediaDAO.commitTransaction();

         logger.warn("Commit finished. Thread: [" + Thread.currentThread().getName() + "]");

      } catch (Exception e) {
         logger.error("Encountered error in IndexCommitThread()", e);
      }
   }

   private void stateChanged()
   {
   }
}
