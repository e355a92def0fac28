package com.talrabex.insight.core.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logging helpers of the Insight core classes.
 */
public final class CoreUtilities
{
	private static final Log log = LogFactory.getLog(CoreUtilities.class);

	private CoreUtilities()
	{
	}

	public static void logInfo(String msg)
	{
		log.info(msg);
	}

	public static void logError(String msg)
	{
		log.error(msg);
	}

	/** printed whatever the log level */
	public static void logAlways(String msg)
	{
		System.out.println(msg);
	}
}
