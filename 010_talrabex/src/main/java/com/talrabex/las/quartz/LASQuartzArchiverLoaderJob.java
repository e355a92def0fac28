/*
 * Loads and configures an ArchiverLoader task for a Quartz run. It reuses the archiver job's
 * loading, which finds the task by name through Hibernate, fills it from the data map and attaches
 * a zip writer. It then chains a new Loader as the task's next task. The Loader copies the loaded
 * task's institution, collection, connection and directory settings and reads zip input through an
 * XML parser.
 */
package com.talrabex.las.quartz;

import com.talrabex.las.task.ArchiverLoader;
import com.talrabex.las.task.Loader;
import com.talrabex.las.task.Task;
import com.talrabex.las.util.io.InsightReader;
import com.talrabex.las.util.io.LASZipReader;
import com.talrabex.las.util.xml.LASXMLParser;
import com.talrabex.las.util.xml.XMLParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;

/**
 * <p>
 * This class is a wrapper class for the ArchiverLoader task.
 * LASQuartzArchiverLoaderJob also sets up the proper heirarchy of the classes
 * (i.e., dependencies) used in execution.
 */
public class LASQuartzArchiverLoaderJob extends LASQuartzArchiverJob
{
  protected final Log logger = LogFactory.getLog(getClass());
  
  public LASQuartzArchiverLoaderJob()
  {
    super();
  }

  /** {@inheritDoc} */
	public Task createTask() {
    Task task = new ArchiverLoader();
    return task;
  }

  /** {@inheritDoc} */
	public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException {
    // The parent call must run first, because it fills task from the data map and the copies below
    // read those values.
    boolean isNewTask = super.loadTask(session, dataMap);
    Task nextTask = new Loader();
    // set fields for nextTask
    nextTask.setInstitutionId(task.getInstitutionId());
    nextTask.setCollectionId(task.getCollectionId());
    nextTask.setVcId(task.getVcId());
    nextTask.setUserServerAddress(task.getUserServerAddress());
    nextTask.setUserName(task.getUserName());
    nextTask.setPassword(task.getPassword());
    nextTask.setDirectoryPath(task.getDirectoryPath());

    XMLParser xmlParser = new LASXMLParser();
    InsightReader reader = new LASZipReader();

    reader.setXmlParser(xmlParser);
    nextTask.setInsightReader(reader);
    task.setNextTask(nextTask);
    return isNewTask;
  }

  /** {@inheritDoc} */
	public String getClassName() {
    // The base loadTask uses this as the entity name in its query, as in "from ArchiverLoader
    // where name = :name".
    return "ArchiverLoader";
  }
}
