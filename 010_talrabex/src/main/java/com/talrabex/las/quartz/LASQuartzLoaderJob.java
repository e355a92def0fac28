package com.talrabex.las.quartz;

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
 * This class is a wrapper class for the Loader task.
 * LASQuartzLoaderJob also sets up the proper heirarchy of the classes
 * (i.e., dependencies) used in execution.
 */

public class LASQuartzLoaderJob extends AbstractLASQuartzJob
{
  protected final Log logger = LogFactory.getLog(getClass());
  
  public LASQuartzLoaderJob()
  {
    super();
  }

  /** {@inheritDoc} */
	public Task createTask() {
    // A new Loader is created only when no task with the data map's name exists.
    return new Loader();
  }

  /** {@inheritDoc} */
	public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException {
    // task is only assigned once super.loadTask returns. The parser is set on a fresh zip reader
    // before the reader is attached, on every load.
    boolean isNewTask = super.loadTask(session, dataMap);
    InsightReader reader = new LASZipReader();
    XMLParser xmlParser = new LASXMLParser();
    reader.setXmlParser(xmlParser);
    task.setInsightReader(reader);
    return isNewTask;
  }

  /** {@inheritDoc} */
	public String getClassName() {
    // Must match the mapped entity name used in the HQL lookup.
    return "Loader";
  }
}
