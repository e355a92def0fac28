package com.talrabex.las.util.xml;

import java.io.File;
import java.io.InputStream;

	public interface XMLParser {
		public void init();

		public void flush();
		
		/**
		 * This interface has the default entity identifier as
		 * the entity file name
		 */
		public void parse(String uriXMLFile);
		
		/**
		 * This interface has the default entity identifier as
		 * the entity file name
		 */
		public void parse(File file);

		public void parse(InputStream input);
	}
