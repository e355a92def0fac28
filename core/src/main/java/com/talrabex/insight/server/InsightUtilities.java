package com.talrabex.insight.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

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

	/**
	 * Loads a settings file (such as InsightServer.dat) from the working directory or, when it is
	 * not there, from the classpath. A file found in neither place gives empty properties.
	 */
	public static Properties loadProperties(String fileName)
	{
		Properties props = new Properties();
		File file = new File(fileName);
		try (InputStream in = file.isFile() ? new FileInputStream(file)
				: InsightUtilities.class.getClassLoader().getResourceAsStream(fileName)) {
			if (in == null)
				System.err.println("Settings file not found: " + file.getAbsolutePath());
			else
				props.load(in);
		}
		catch (IOException e) {
			System.err.println("Can't read " + fileName + ": " + e.getMessage());
		}
		return props;
	}

	/** dir and name joined by one file separator (either may end or begin with one) */
	public static String concatFilepath(String dir, String name)
	{
		if (dir == null || dir.length() == 0) return name;
		if (name == null || name.length() == 0) return dir;
		boolean dirEnds = dir.endsWith("/") || dir.endsWith(File.separator);
		boolean nameStarts = name.startsWith("/") || name.startsWith(File.separator);
		if (dirEnds && nameStarts) return dir + name.substring(1);
		return dirEnds || nameStarts ? dir + name : dir + File.separator + name;
	}
}
