package com.talrabex.insight.server;

import java.util.Properties;

/**
 * Properties with typed getters.
 */
public class EnhancedProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	/** the property as an int, or defaultValue when it is missing or not a number */
	public int getIntegerProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
