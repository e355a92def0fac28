package com.talrabex.insight.server.security;

import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.EnhancedProperties;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.InsightVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MediaSecurityServlet passes each incoming request to its upload,
 * delete and collection delete handlers in turn; a request that none
 * of them handles goes to the MediaSecurityHandler.
 */

public class MediaSecurityServlet extends HttpServlet implements MediaSecurityConstants {
	//
	// Static fields
	//


	/** the date of this release */
	public static final String BUILD_DATE = "1Dec2011";

	/** the name of this servlet */
	public static final String SERVLET_NAME = "MediaSecurityServlet";

	/** the name of the config file in the JSP/Servlet space */
	public static final String SERVLET_CONF_FILE = SERVLET_NAME + ".conf";

	//
	// Protected fields
	//


	/** the security handler for this servlet */
	protected MediaSecurityHandler mediaSecurityHandler;

	/** the upload handler for this servlet */
	protected MediaUploadHandler mediaUploadHandler;

	/** the delete handler for this servlet */
	protected MediaDeleteHandler mediaDeleteHandler;

	/** the collection delete handler for this servlet */
	protected CollectionMediaDeleteHandler collectionMediaDeleteHandler;


	//
	// Constructors/Initializers
	//

	/**
	 * Constructor for creating a MediaSecurityServlet.
	 *
	 */
	public MediaSecurityServlet() {
	}


	//
	// Methods
	//

	/**
	 * A convenience method to reduce the boiler plate code needed to print debug messages from this servlet.
	 * The string "MediaSecurityServlet: " is prepended to the debug message.
	 *
	 * @param	msg			the message to output to the debug console
	 * @return 				void
	 *
	 */
	public static void debugOut(String msg)
	{
		debugOut(msg, 2);
	}


	/**
	 * A convenience method to reduce the boiler plate code needed to print debug messages from this servlet.
	 * The string "MediaSecurityServlet: " is prepended to the debug message.
	 *
	 * @param	msg			the message to output to the debug console
	 * @param	level		the debug level that this msg is intended for
	 * @return 				void
	 *
	 */
	public static void debugOut(String msg, int level)
	{
		Debug.debugOut("MediaSecurityServlet: " + msg, level);
	}


	/**
	 * A convenience method to reduce the boiler plate code needed to print an empty line to
	 * debug output.
	 *
	 * @return 				void
	 */
	public static void newLine()
	{
		Debug.debugOut("", 2);
	}



	/**
	 * Overrides the HttpServlet.init() method.  Prints a banner and
	 * reads configuration file.
	 *
	 */
	public void init()
	{
		displayBanner();
		configure();
	}


	/**
	 * Calls handleRequest to take of doGet and doPost requests when
	 * sent to this servlet.
	 *
	 * @return void
	 * @see javax.servlet.http.HttpServlet
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException
	{
			handleRequest(request, response, true);
	}


	/**
	 * Calls handleRequest to take of doGet and doPost requests when
	 * sent to this servlet.
	 *
	 * @return void
	 * @see javax.servlet.http.HttpServlet
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request, response, true);
	}


	/**
	 * Same as doGet except withContent is false;
	 *
	 * @return void
	 * @see #doGet
	 * @see javax.servlet.http.HttpServlet
	 */
	public void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request, response, false);
	}


	/**
	 * Builds an Insight Context for the request and offers it to the upload, delete and
	 * collection delete handlers in turn; if none of them handles it, the security
	 * handler gets it.
	 *
	 * @return void
	 * @param request   the HttpServletRequest which represents the incoming connection
	 * @param response  the HttpServletResponse to send response to
	 * @param withContent if this request wants a file as a response
	 */
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean withContent) throws ServletException, IOException
	{
		try {
			newLine();				// for debugging, makes it easier to skim...
			Context context = new Context(request, response, getServletContext());
			context.setContent(withContent);
			context.gatherCommand();
			boolean success = mediaUploadHandler.handleRequest(context);
			if (!success)
				success = mediaDeleteHandler.handleRequest(context);
			if (!success)
				success = collectionMediaDeleteHandler.handleRequest(context);
			if (!success)
				mediaSecurityHandler.handleRequest(context);
		}
		catch(Throwable t) {
			debugOut("Throwable in handleRequest:\n" + InsightUtilities.getStackTrace(t));
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}


	//
	// Protected Methods
	//


	/**
	 * Prints the operating system, java version and release name of this
	 * servlet.
	 *
	 */
	protected void displayBanner()
	{
		Debug.debugOutAlways(SERVLET_NAME + " - Build of " + InsightVersion.releaseName());

		String java_vm_name = System.getProperty("java.vm.name", "Unknown");
		String java_vm_version = System.getProperty("java.vm.version", "?");
		String os_name = System.getProperty("os.name", "Unknown");
		String os_version = System.getProperty("os.version", "?");
		String os_arch = System.getProperty("os.arch", "Unknown");

		Debug.debugOutAlways(java_vm_name + " (v" + java_vm_version + ")");
		Debug.debugOutAlways(os_name + " (v" + os_version + "; " + os_arch + ")");
	}


	/**
	 * Reads in configuration from SERVLET_CONF_FILE residing in the JSP/Servlet space.
	 *
	 */
	protected void configure()
	{
		debugOut("Configuring " + SERVLET_NAME + ".");
		InputStream confFileStream = null;

		try {
			confFileStream = getConfigFile();

			if (confFileStream == null)
				debugOut("Config file for " + SERVLET_NAME + " is null!");

			EnhancedProperties props = new EnhancedProperties();
			props.load(confFileStream);

			confFileStream.close();
			configureWithProps(props);
			debugOut("Configuration complete.");
		}
		catch (Exception e) {
			debugOut("Cannot read configuration file:\n" + InsightUtilities.getStackTrace(e));
		}
		finally {
			try {
				if (confFileStream != null)
					confFileStream.close();
			}
			catch (IOException e)  {
				// just trying to be a good citizen...
			}
		}
	}


	protected void configureWithProps(EnhancedProperties props) {
		Debug.setDebugLevel(props.getIntegerProperty("DebugLevel", 0));
		mediaSecurityHandler = new MediaSecurityHandler();
		mediaSecurityHandler.configure(props);
		mediaUploadHandler = new MediaUploadHandler();
		mediaUploadHandler.configure(props);
		mediaDeleteHandler = new MediaDeleteHandler();
		mediaDeleteHandler.configure(props);
		collectionMediaDeleteHandler = new CollectionMediaDeleteHandler();
		collectionMediaDeleteHandler.configure(props);
	}


	/**
	 * Retreives the config file, first as a class path resource, then from the file system.
	 *
	 * @return an InputStream to the config file, or null on failure
	 */
	protected InputStream getConfigFile()
	{
		try {
			InputStream instream = null;
			String configF = getServletConfigParameter("ConfigurationFile");

			if (configF == null)
				configF = SERVLET_CONF_FILE;

			if (!configF.startsWith("/"))
				configF = "/" + configF;

			debugOut("Configuration file: " + configF);

			ClassLoader cl = getClass().getClassLoader();
			instream = cl.getResourceAsStream(configF);

			if (instream == null)
				instream = new FileInputStream(configF);

			return instream;
		}
		catch (Exception e) {
			debugOut("Exception occured while reading configuration file:\n" + InsightUtilities.getStackTrace(e));
			return null;
		}
	}


	/**
	 * Gets a configuration property from the servlet's deployment descriptor.
	 *
	 * @param name	the name of the parameter
	 * @return the servlet's configuration parameter
	 */
	public String getServletConfigParameter(String name)
	{
		return getServletConfig().getInitParameter(name);
	}


	//
	// Main method
	//


	/**
	* This method is called when this file is run as a Java application
	* instead of as a servlet.  Prints the build when -version is given.
	* @param args
	*            The command line arguments for Java apps.
	*
	*/
	public static void main(String[] args)
	{
		if (args.length >= 1) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-version")) {
					Debug.debugOutAlways(SERVLET_NAME + " - Build of " + InsightVersion.releaseName());
					return;
				}
			}
		}
	}



} // end of class MediaSecurityServlet
