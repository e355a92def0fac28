package com.talrabex.insight.server;

/**
 * Debug output of the Insight server classes: a message is printed to standard output when its
 * level is at or below the debug level set with {@link #setDebugLevel(int)} (0 prints nothing but
 * {@link #debugOutAlways(String)}).
 */
public final class Debug
{
	private static volatile int debugLevel = 0;

	private Debug()
	{
	}

	public static void setDebugLevel(int level)
	{
		debugLevel = level;
	}

	public static int getDebugLevel()
	{
		return debugLevel;
	}

	public static void debugOut(String msg, int level)
	{
		if (level <= debugLevel)
			System.out.println(msg);
	}

	public static void debugOutAlways(String msg)
	{
		System.out.println(msg);
	}
}
