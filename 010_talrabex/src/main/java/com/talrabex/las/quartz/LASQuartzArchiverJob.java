package com.talrabex.las.quartz;

import com.talrabex.las.task.Archiver;
import com.talrabex.las.task.Task;
import com.talrabex.las.util.io.InsightWriter;
import com.talrabex.las.util.io.LASZipWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;

/**
 * This class is a wrapper class for the Archiver task.
 * <p>
 * LASQuartzArchiverJob also sets up the proper heirarchy of the classes
 * (i.e., dependencies) used in execution.
 */
public class LASQuartzArchiverJob extends AbstractLASQuartzJob
{
  protected final Log logger = LogFactory.getLog(getClass());
  
  public LASQuartzArchiverJob()
  {
    super();
  }

  /** {@inheritDoc} */
	public Task createTask() {
    // A new Archiver is created only when no task with the data map's name exists.
    return new Archiver();
  }

  /** {@inheritDoc} */
	public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException {
    // task is only assigned once super.loadTask returns. A fresh zip writer is attached on every
    // load, for loaded tasks too.
    boolean isNewTask = super.loadTask(session, dataMap);
    InsightWriter writer = new LASZipWriter();
    task.setInsightWriter(writer);
    return isNewTask;
  }

  /** {@inheritDoc} */
	public String getClassName() {
    // Must match the mapped entity name used in the HQL lookup.
    return "Archiver";
  }

}
