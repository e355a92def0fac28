package com.talrabex.insight.server.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects that the Insight server serialized: a class that is not found under the package
 * name written in the stream is looked up under the same simple name in this package's parent,
 * com.talrabex.insight.server.
 */
public class InsightPkgSetterInputStream extends ObjectInputStream
{
	public static final String INSIGHT_SERVER_PACKAGE = "com.talrabex.insight.server";

	public InsightPkgSetterInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		try {
			return super.resolveClass(desc);
		}
		catch (ClassNotFoundException e) {
			String name = desc.getName();
			return Class.forName(INSIGHT_SERVER_PACKAGE + "." + name.substring(name.lastIndexOf('.') + 1),
					false, getClass().getClassLoader());
		}
	}
}
