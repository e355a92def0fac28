package com.talrabex.insight.server;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers of the Insight server classes.
 */
public final class InsightUtilities
{
	private InsightUtilities()
	{
	}

	/** the stack trace of t as text */
	public static String getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
