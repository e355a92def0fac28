package com.talrabex.projects.xmlgateway;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
  * <p>
  * it displays a simple CINDI search form for you to begin your search journey from.
  * then, by accepting a simple CQL query from the user through an HTTP GET parameter (keywords) you can search the
  * default collection for relevant objects.
  * </p>
  */
public class SimpleSearch extends HttpServlet {
    // constants
    public static final String RESPONSE_CONTENT_TYPE = "text/html; charset=UTF-8";
    public static final String CHARSET_ISO_8859_1 = "ISO-8859-1";
    public static final String CHARSET_UTF_8 = "UTF-8";
    public static final String RP_PAGESIZE = "pagesize";
    public static final String RP_START = "start";
    public static final String RP_CONTEXT_PATH = "contextPath";
    public static final String RP_IMAGEID = "imageid";
    public static final String RP_OBJECTID = "objectid";
    public static final String RP_CID = "cid";
    public static final String RP_FULLDATA = "fulldata";
    public static final String RP_TYPE = "type";
    public static final String RP_KEYWORDS = "keywords";
    public static final String RP_MODE = "mode";
    public static final String RP_INCLUDEFULLDATA = "includefulldata";
    public static final String TYPE_SHORT = "short";
    public static final String MODE_TEXT = "text";
    
    // XSLT transformTemplate
    protected static Templates transformTemplates;
    
    // regexs used for parameter replacement
    protected static Pattern cidPattern         = Pattern.compile("%CID%");
    protected static Pattern objectIDPattern    = Pattern.compile("%OBJECTID%");
    protected static Pattern imageIDPattern     = Pattern.compile("%IMAGEID%");
    protected static Pattern keywordsPattern    = Pattern.compile("%KEYWORDS%");
    protected static Pattern startPattern       = Pattern.compile("%START%");
    protected static Pattern pagesizePattern    = Pattern.compile("%PAGESIZE%");
    protected static Pattern fullDataPattern    = Pattern.compile("%INCLUDEFULLDATA%");
    protected static Pattern imagesizePattern   = Pattern.compile("%IMAGESIZE%");
    protected static Pattern errorPattern       = Pattern.compile("%ERROR%");

    // the search xml template sent to the gateway
    protected static String xmlfile = null;
    public static final String PARAM_XMLFILE = "xmlFile";
    
    // the xml that represents any servlet errors (configuration)
    protected static String errorfile = null;
    public static final String PARAM_ERRORFILE = "errorFile";

    // the xsl file for post-processing of the results into html
    protected static String xslfile = null;
    public static final String PARAM_XSLFILE = "xslFile";

    // the file containing the search form
    protected static String searchfile = null;
    public static final String PARAM_SEARCHFILE = "searchFile";

    // the file containing the search xml used for a specific object and image
    protected static String datafile = null;
    public static final String PARAM_DATAFILE = "dataFile";
    
    // the file containing a cindi request for a list of collections
    protected static String collectionrequest = null;
    public static final String PARAM_COLLECTION_REQUEST = "collectionRequest";

    // the xsl used to transform the list of collections
    protected static String collectionxsl = null;
    public static final String PARAM_COLLECTION_XSL = "collectionXSL";

    // should I display request time?
    public static final String PARAM_PRINTTIME = "displayProcessTime";
    protected static boolean printTimeLength = false;

    // the gateway to inspect
    public static final String PARAM_GWURL  = "gatewayURL";

    // debugging level
    public static final String PARAM_DBLEVEL = "debugLevel";
    public static final int NORMAL = 0;
    public static final int INFO = 1;
    public static final int ERR = 2;
    protected static int debugLevel = INFO;

    // error messages
    protected static String errorMessage = "";
    protected static boolean status = true; // during init for cases of catastraphoic failure
    
    protected static URL gatewayURL = null;
    
    // the default collection list
    protected static String collectionList = null;

    protected static final int PAGESIZE = 50;
    
    public static void debugOut(Exception e, Writer rw) {
    	debugOut(e.toString(), ERR, rw);
    }

    public static void debugOut(String string) {
    	debugOut(string, NORMAL, null);
    }

    public static void debugOut(Exception e) {
    	debugOut(e.toString(), ERR, null);
    }

    public static void debugOut(String string, int level) {
    	debugOut(string, level, null);
    }

    public static void debugOut(String string, int level, Writer rw) {
    	try {
	    	if (level == ERR) {
	    		System.err.println(string);
	    		if (rw != null) {
	    			rw.write("<font color=red><pre>" + escapeXml(string) + "</pre></font>");
	    		} // end if-statement
	    	} else if (debugLevel >= level) {
	    		System.err.println(string);
	    		if (rw != null) {
	    			rw.write("<pre>" + escapeXml(string) + "</pre>");
	    		} // end if-statement
	    	} // end if-else statemnet
    	}
    	catch (IOException io) {
    		// on the chance that the rw is only a problem
    		System.err.println(string);
    	}
    } // end debugOut(String, int, Writer)

    public static HttpURLConnection getGatewayConnection()
    throws IOException
    {
       HttpURLConnection conn = ( HttpURLConnection ) gatewayURL.openConnection();
       conn.setDoOutput( true );
       conn.setDoInput( true );
       conn.setRequestMethod( "POST" );

       return conn;
    }

    public static String readFileAndReturn(String _param, ServletConfig sConf) {
    	String retVal = "";
    	debugOut("Reading " + _param +" from config");
    	try {
    		String filePath = sConf.getInitParameter(_param);
    		debugOut(_param + ": " + sConf.getServletContext().getRealPath("/" + filePath).toString(), INFO);
    		FileReader fr = new FileReader(sConf.getServletContext().getRealPath("/" + filePath));
    		retVal = readString(fr);
    	} catch (FileNotFoundException fne) {
    		debugOut(fne);
	    	status = false;
	    } catch (IOException io) {
	    	debugOut(io);
	    	status = false;
	    } // end try-catch block
	    return retVal;
    }

    // reads a xml file in as a string
    public static String readString(Reader r)
    throws IOException
    {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(r);
        String inputLine;
        try {
        	while ((inputLine = br.readLine()) != null) {
        		sb.append(inputLine);
        	}

        	br.close();
        } catch (IOException io) {
        	debugOut(io);
        }
        return sb.toString();
    } // end readString(Reader r)

    protected static boolean notEmpty(String _str) {return (_str != null && _str.length() > 0);} // end notEmpty(String _str)

    // escapes text for use in xml/html content and attribute values
    private static String escapeXml(String _str) {
    	if (_str == null)
    		return null;
    	StringBuilder sb = new StringBuilder(_str.length());
    	for (char c : _str.toCharArray()) {
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&apos;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    } // end escapeXml(String _str)

    /**
     * <pre>Initializes the servlet.
     * </pre>
     * @param config : config
     * @exception ServletException if an error occurs
     */
    public void init( ServletConfig config ) throws ServletException {
        xmlfile = readFileAndReturn(PARAM_XMLFILE, config);
        errorfile = readFileAndReturn(PARAM_ERRORFILE, config);
        searchfile = readFileAndReturn(PARAM_SEARCHFILE, config);
        datafile = readFileAndReturn(PARAM_DATAFILE, config);
        xslfile = readFileAndReturn(PARAM_XSLFILE, config);
        collectionrequest = readFileAndReturn(PARAM_COLLECTION_REQUEST, config);
        collectionxsl = readFileAndReturn(PARAM_COLLECTION_XSL, config);

        // NOT a critical error if this isn't found
        String printTime = config.getInitParameter(PARAM_PRINTTIME);
        if (notEmpty(printTime)) {
	        printTime = printTime.trim();
	        if (printTime.equalsIgnoreCase(Boolean.toString(true)) || printTime.equalsIgnoreCase(Integer.toString(1))) {
	        	printTimeLength = true;
	        } // end if statement
        } // end if statement

        String tempStr = "";
        try {
	        if (notEmpty(tempStr = config.getInitParameter(PARAM_DBLEVEL))) {
	        	debugLevel = Integer.parseInt(tempStr);
	        } // end if statements
        } catch (NumberFormatException nfe) {
        	debugOut(nfe);
        } // end try-catch block

        if (notEmpty(tempStr = config.getInitParameter(PARAM_GWURL))) {
        	try {
	            gatewayURL = new URL(tempStr);
	        } catch ( MalformedURLException mue ) {
	        	// set the status of this servlet to false (error)
	        	status = false;
	        	errorMessage = "malformed gateway URL";
	        	debugOut(mue);
	        	return;
	        } // end try-catch block
	        debugOut("XML Gateway URL: " + gatewayURL.toExternalForm(), INFO);

	        // here I issue the request for a list of collections from this gateway
	        debugOut("Getting Collection List: ", INFO);
	        collectionList = getCollectionList();
	        debugOut("Collection List: " + collectionList, INFO);
        } // end if-statement

        // and setup the xslt-engine
        try {
        	transformTemplates= TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(xslfile)));
        } catch (TransformerConfigurationException tce) {
        	debugOut(tce);
        	status = false;
        	errorMessage = "error configuring XSLT engine";
        } // end try-catch block
    } // end init(ServletConfig)

    /**
     * <pre>Services HTTP GET requests.
     * </pre>
     * @param req : req
     * @param res : res
     * @exception ServletException if an error occurs
     * @exception IOException if an error occurs
     */
    public void doGet(
        HttpServletRequest req, HttpServletResponse res
    ) throws ServletException, IOException
    {
    	if ( ! status )
        {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<H2>servlet error: " + errorMessage + " </H2>");
            return;
        } // end if-statement

        // start the timer
        long startTime = System.currentTimeMillis();
        
        // create variables from request parameters
        String keywords = "", collectionName = "", objectID = "", imageID = "";
    	String requestXML = "", searchXML = "";
    	String includeFullData = Boolean.FALSE.toString();      // Defaults to false
    	String type = TYPE_SHORT, mode = MODE_TEXT;             // defaults to short result type, and text as mode
	    int imageSize = 0, pagesize = PAGESIZE, start = 1;      // defaults of 1-50 with no image of the pointer
	    collectionName = collectionList;                        // default to all collections
	    
	    res.setContentType(RESPONSE_CONTENT_TYPE);              // utf-8 xhtml
        PrintWriter w = res.getWriter();

        try {
        	start = Integer.parseInt(getParam(req, RP_START));
        	if (start == 0)
        		start = 1;
        } catch (NumberFormatException nfe) {} // end try-catch block

        try {
        	pagesize = Integer.parseInt(getParam(req, RP_PAGESIZE));
        } catch (NumberFormatException nfe) {} // end try-catch block

        String tempStr;
        if (notEmpty(tempStr = getParam(req, RP_MODE)))
        	mode = tempStr;
        if (notEmpty(tempStr = getParam(req, RP_KEYWORDS)))
        	keywords = tempStr;
        if (notEmpty(tempStr = getParam(req, RP_TYPE)))
        	type = tempStr;
        if (notEmpty(tempStr = getParam(req, RP_FULLDATA)))
        	includeFullData = tempStr;

        if (notEmpty(tempStr = getParam(req, RP_CID))) {
        	collectionName = tempStr;
        	if (notEmpty(getParam(req, RP_OBJECTID)) && notEmpty(getParam(req, RP_IMAGEID))) {
        		objectID = getParam(req, RP_OBJECTID);
        		imageID = getParam(req, RP_IMAGEID);
        	} // end if-statement
        } // end if-statement
        	
	    if (notEmpty(keywords)) {
	        // replace parameters into the xml
	        if (xmlfile != null && datafile != null) {
                searchXML = xmlfile;
                Matcher matcher;
                String data = "";
                if (notEmpty(objectID) && notEmpty(imageID)) {
                	data = datafile;
                	matcher = cidPattern.matcher(data);
                	data = matcher.replaceAll(Matcher.quoteReplacement(escapeXml(collectionName)));
                	matcher = objectIDPattern.matcher(data);
                	data = matcher.replaceAll(Matcher.quoteReplacement(escapeXml(objectID)));
                	matcher = imageIDPattern.matcher(data);
                	data = matcher.replaceAll(Matcher.quoteReplacement(escapeXml(imageID)));
                	searchXML = data;
            	} // end if-statement
                matcher = keywordsPattern.matcher(searchXML);
                searchXML = matcher.replaceAll(Matcher.quoteReplacement(escapeXml(keywords)));
                // replace start
                matcher = startPattern.matcher(searchXML);
                searchXML = matcher.replaceAll(start + "");
                // replace pagesize
                matcher = pagesizePattern.matcher(searchXML);
                searchXML = matcher.replaceAll(pagesize + "");
                // replace cid
                matcher = cidPattern.matcher(searchXML);
                if (collectionName.equals(collectionList) && collectionName.startsWith("<searchCollection"))
                	searchXML = matcher.replaceAll(Matcher.quoteReplacement(collectionName));
                else
                	searchXML = matcher.replaceAll(Matcher.quoteReplacement("<searchCollection cid=\"" + escapeXml(collectionName) + "\"/>"));
                // replace includefulldata
                matcher = fullDataPattern.matcher(searchXML);
                searchXML = matcher.replaceAll(Matcher.quoteReplacement(escapeXml(includeFullData)));
                // replace imagesize
                matcher = imagesizePattern.matcher(searchXML);
                searchXML = matcher.replaceAll(imageSize + "");
                // finally set it to something that can be sent
                requestXML = searchXML;
            } // end if-statement

	        // do the request and fetch the results as a BufferedReader
	        BufferedReader resultsBR = sendRequest(requestXML, w);

	        // preform the transformation of the XML to XHTML
	        if (resultsBR != null && !mode.equals("xml")) {
	        	HashMap<String, String> params = new HashMap<String, String>();
	        	params.put(RP_CONTEXT_PATH, req.getContextPath());
	        	params.put(RP_START, start + "");
	        	params.put(RP_PAGESIZE, pagesize + "");
	        	params.put(RP_MODE, mode);
	        	params.put(RP_TYPE, type);
	        	if (!collectionName.startsWith("<searchCollection"))
	        		params.put(RP_CID, collectionName);
	        	params.put(RP_INCLUDEFULLDATA, includeFullData);
	        	params.put(RP_KEYWORDS, keywords);
	        	BufferedWriter bw = new BufferedWriter(w);
	        	boolean transformed = performXSLT(resultsBR, params, bw);
	        	bw.flush();
	        	if (!transformed)
	        		w.write(errorPattern.matcher(errorfile).replaceAll(errorMessage));
	        } else if (resultsBR != null) {
	        	// display xml (right from the stream)
	        	String line = "";
	        	while ((line = resultsBR.readLine()) != null) {
	        		w.write(line);
	        	} // end while-statement
	        } // end if-else statement
	        if (resultsBR != null)
	        	resultsBR.close();
        } else {
        	w.write(searchfile);          // no keywords write out the default page
        } // end if-else statement
        	
        if (printTimeLength) {
        	w.write("<div class=statistics>Request took " + Double.toString((System.currentTimeMillis() - startTime) / 1000.0) + " seconds</div>");
        } // end if-statement
        debugOut("done", INFO, w);
        w.close();
    } // end doGet(HttpServletRequest, HttpServletResponse)

    /**
     * <pre>performs the xslt transformation from xml to xhtml.
     * </pre>
     * @param resultsBR the xml results from the gateway
     * @param params the parameters handed to the stylesheet
     * @param w the writer receiving the transformed output
     * @return false if the transformation failed
     */
    public boolean performXSLT(BufferedReader resultsBR, Map<String, String> params, Writer w) {
        boolean i = true;
        debugOut("reading xslt...", INFO, w);
        
        try {
            Transformer transformer = transformTemplates.newTransformer();
            debugOut("Transformer is a :" + transformer.getClass().getName(), INFO, w);

            for (String key : params.keySet()) {
            	transformer.setParameter(key, params.get(key));
            } // end for-each loop

            debugOut("beginging xslt transform...", INFO, w);
            transformer.transform(new StreamSource(resultsBR), new StreamResult(w));
            debugOut("completed xslt...", INFO, w);
        }
        catch (TransformerConfigurationException tce) {
            debugOut(tce, w);
            i = false;
        }
        catch (TransformerException te) {
            debugOut(te, w);
            i = false;
        } // end try-catch block

        return i;
    } // end performXSLT(BufferedReader, Map<String, String>,  Writer)
        
    /**
     * <p>Sends a cindi request to the gateway and returns the response as a
     * BufferedReader. If an error occurs while processing the request, null is returned and the error
     * is written into w.</p>
     * @category gateway request io
     * @param request The text of the cindi request which will be sent to the gateway.
     * @param w The Writer associated with the response object. Any error messages (from the xgi) will be
     * written into w so it/them can be displayed to the client.
     * @return The xml response as a BufferedReader (or null).
     */
    public BufferedReader sendRequest(String request, Writer w) {
    	debugOut("Connecting to gateway...", INFO, w);
        BufferedReader resultBR = null;
        try {
        	HttpURLConnection   gwc = getGatewayConnection();
        	debugOut("sending xml...", INFO, w);
        	debugOut("XML: " + request, INFO, w);
        	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(gwc.getOutputStream(), CHARSET_UTF_8));

            bw.write(request);
            bw.flush();
            bw.close();

            debugOut("waiting for response...", INFO, w);
            resultBR = new BufferedReader(new InputStreamReader(gwc.getInputStream(), CHARSET_UTF_8));
    	} catch (Exception e) {debugOut(e, w);}
        return resultBR;
    } // end sendRequest(String, Writer)

    public String getCollectionList() {
    	StringBuffer toReturn = new StringBuffer();
    	String line = null;
    	try {
	        // post the request
	        HttpURLConnection gwc = getGatewayConnection();

	        OutputStreamWriter osw = new OutputStreamWriter( gwc.getOutputStream() );
	        osw.write(collectionrequest);
	        osw.flush();
	        osw.close();

	        BufferedReader br = new BufferedReader( new InputStreamReader( gwc.getInputStream(), "UTF-8" ) );
	        
	        while( null != ( line = br.readLine() ) ) {
	            toReturn.append( line );
	        }
	        br.close();
        } catch (Exception e) {	        	
        	debugOut(e);
        }
        
        // transform result with xslt
        StringReader sr = new StringReader(toReturn.toString());
        StringWriter sw = new StringWriter();
		TransformerFactory factory = TransformerFactory.newInstance();
		
		try {
			Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(collectionxsl)));
			transformer.transform(new StreamSource(sr), new StreamResult(sw));
		} catch (TransformerConfigurationException tce) {
			debugOut("<h1>" + tce + "</h1>", ERR);
			debugOut("<p>Cause: " + tce.getCause() + "</p>", ERR);
			debugOut("<p>Message: " + tce.getMessageAndLocation() + "</p>", ERR);
			debugOut(tce.getException().getStackTrace().toString(), ERR);
		} catch (TransformerException te) {
			debugOut("<h1>" + te + "</h1>", ERR);
			debugOut("<p>Cause: " + te.getCause() + "</p>", ERR);
			debugOut("<p>Message: " + te.getMessageAndLocation() + "</p>", ERR);
			debugOut(te.getException().getStackTrace().toString(), ERR);
		} // end try-catch block

        return sw.toString();
    } // end getCollectionList()

/* -------------------------------------------------- Utility Methods ------------------------------------------------------------*/

    public String getParam(HttpServletRequest req, String param) {
    	// safeguards
    	if (param == null)
    		return null;
    	
		if (req.getMethod().toLowerCase().equals("get") && notEmpty(req.getParameter(param))) {
			try {
				// fix encoding
				String str = new String(req.getParameter(param).getBytes(CHARSET_ISO_8859_1), CHARSET_UTF_8);
				return str;
			} catch (UnsupportedEncodingException e) {
				return req.getParameter(param);
			} // end try-catch block
		} else {
			return req.getParameter(param);
		} // end if-statement
	} // end getParam(HttpServletRequest, String)
} // end the class
