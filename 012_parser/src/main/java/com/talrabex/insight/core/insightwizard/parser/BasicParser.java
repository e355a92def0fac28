package com.talrabex.insight.core.insightwizard.parser;

import com.talrabex.insight.core.insightwizard.InsightWizardException;
import com.talrabex.insight.core.insightwizard.iface.InsightWizardConsts;
import com.talrabex.insight.core.insightwizard.parser.iface.InsightWizardParser;
import com.talrabex.insight.core.insightwizard.parser.iface.ParserElementAllocator;
import com.talrabex.insight.core.insightwizard.parser.iface.ParserElementValidator;
import com.talrabex.insight.core.insightwizard.parser.iface.ParserStatus;
import com.talrabex.insight.core.insightwizard.parser.iface.SAXParserConsts;
import com.talrabex.insight.core.insightwizard.util.InsightWizardUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A simple implementation of the InsightWizardParser interface built on top of
 * SAX's org.xml.sax.XMLReader object.&nbsp; See the class definition of
 * SAXParser for the exact XMLReader implementation used.&nbsp; <p>
 *
 */
public class BasicParser implements ContentHandler, ErrorHandler, DTDHandler,
                                    EntityResolver, ParserElementAllocator,
                                    ParserElementValidator, ParserStatus,
                                    SAXParserConsts, InsightWizardParser,
                                    InsightWizardConsts {

	public static Hashtable listenerClassTable = new Hashtable();

    //map the internal location of the xsd to the validator
    static {
    	// The static block runs at class load, so these mappings are in place before any instance
    	// parses.
    	InsightWizardUtils.registerInputSourceMapping("http://www.selmevia.com/xsd/lunawizard-1.1.xsd", "panels/lunawizard-1.1.xsd");
    	InsightWizardUtils.registerInputSourceMapping("http://www.selmevia.com/xsd/lunawizard.xsd", "panels/lunawizard.xsd");
    }

	static final BasicValidator BASIC_VALIDATOR = new BasicValidator();

	/**
	 * This is the end of every validator chain. It rejects only null elements, prints exceptions,
	 * and refuses a base validator of its own.
	 */
	private static class BasicValidator implements ParserElementValidator {

		public void validateParserElement(ParserTreeElement dtl) throws InsightWizardException {
			if (dtl == null) {
				throw new InsightWizardException("Invalid (null) parser node");
			}
		}
		public void signalException(Throwable ex) {
			ex.printStackTrace();
		}
		public void setBaseValidator(ParserElementValidator validator) throws InsightWizardException {
			throw new InsightWizardException("invalid operation");
		}
	}

	static void logAlways(String msg) { System.out.println("info: " + msg); }

	/**
	 * The force flag is read once at class load from the parserdebug property. logAlways ignores
	 * it.
	 */
	static void logInfo(String msg) {
        if (force) {
            System.out.println("info: " + msg);
        }
    }

    static void logWarning(String msg) {
        if (force) {
            System.out.println("warning: " + msg);
        }
    }

    static void logError(String msg) {
        if (force) {
            System.out.println("error: " + msg);
        }
    }

    static void logError(Throwable ex) {
    	// Stack traces are printed whatever the debug flag says.
    	ex.printStackTrace();
    }

    //debug logging, enabled by the "parserdebug" system property
    private static boolean force = Boolean.parseBoolean(System.getProperty("parserdebug", "false"));

    //the backing parser for this class
    private XMLReader reader = null;

    //the current source of the parsed data
    private String sourceURN = null;

    //the current source InputSource object
    private InputSource source = null;

    //the internal stack of vectors of parsing elements
    private Stack elementStack = new Stack();

    //the root element of the tree
    private ParserTreeElement rootEntry = null;

    //the last parsing error, null if none
    private Throwable parsingError = null;

    //index of the current level in the element stack
    private int stackPointer = -1;

    //reuse count
    private int reuseCount = 0;

    //elapsed time
    private long elapsedTime = 0L;

    //debug/verbose flag
    private boolean verbose = false;

    //secondarily to be used is a debugging document locator
    private Locator locator = null;

    //explict element allocator
    private ParserElementAllocator allocator = null;

    //explict validator
    private ParserElementValidator validator = null;

	// validator that all must share for base validation checks
	private ParserElementValidator baseValidator = BASIC_VALIDATOR;

	// default xml encoding
	private String encoding = "UTF-8";

	/**
	 * Creates a blank parsing node
	 * @throws InsightWizardException if there is a problem setting up the
	 * parser
	 */
	public BasicParser() throws InsightWizardException {
		this("org.apache.xerces.parsers.SAXParser", null, null);
	}

	/**
	 * Creates a parser node with the given allocator and validator
	 * @throws InsightWizardException if there is a problem setting up the
	 * parser
	 */
	public BasicParser (ParserElementAllocator allocator,
		ParserElementValidator validator) throws InsightWizardException {
		this("org.apache.xerces.parsers.SAXParser", allocator, validator);
	}

	/**
	 * Creates a basic parsing node
	 * @param parserClass the class to determine the internal parser
	 * @throws InsightWizardException if there is a problem setting up the
	 * parser
	 */
	public BasicParser(String parserClass) throws InsightWizardException {
		this(parserClass, null, null);
	}

	/**
	 * Creates a basic parsing node
	 * @param parserClass the class of the internal parser
	 * @param allocator the allocator instance
	 * @param validator the validator instance
	 * @throws InsightWizardException if there is a problem setting up the
	 * parser
	 */
	public BasicParser (String parserClass, ParserElementAllocator allocator,
 							ParserElementValidator validator) throws InsightWizardException {
 		if (parserClass == null) {
 			throw new InsightWizardException("parserClass argument cannot be null");
 		}
		try {
			reader = XMLReaderFactory.createXMLReader(parserClass);
			// Schema and DTD validation are both on, so validity errors reach error() below, which
			// aborts the parse.
			reader.setFeature("http://apache.org/xml/features/validation/schema",true);
			reader.setFeature("http://xml.org/sax/features/validation",true);
			reader.setDTDHandler(this);
			reader.setContentHandler(this);
			reader.setEntityResolver(this);
			reader.setDTDHandler(this);
			reader.setErrorHandler(this);
			setElementAllocator(allocator);
			setElementValidator(validator);
		} catch (InsightWizardException e) {
			// fillInStackTrace replaces the recorded trace with this point. The same exception
			// object is rethrown.
			throw (InsightWizardException) e.fillInStackTrace();
		} catch (Throwable t) {
			logError(t);
			throw new InsightWizardException(t);
		}
	}

	/**
	 * Returns the wrapped base parser reader
	 * @return the SAX XMLReader
	 */
	public XMLReader getReader() { return reader; }

	/**
	 * Sets the allocator node to creaet ParserTreeElement nodes
	 * @param allocator the allocator
	 */
	public void setElementAllocator(ParserElementAllocator allocator) {
		// Null selects this parser's own allocateParserElement, which builds plain
		// ParserTreeElement nodes.
		this.allocator = (allocator == null ?
			(ParserElementAllocator) this : allocator);
	}

	/**
	 * Returns the element allocator used to create ParserTreeElement nodes
	 * @return the element allocator
	 */
	public ParserElementAllocator getElementAllocator() { return allocator; }

	/**
	 * Sets the validator used for the parser
	 * @param validator the validator object
	 * @throws InsightWizardException if there are any errors
	 */
	public void setElementValidator(ParserElementValidator validator)
									throws InsightWizardException {
		// Null makes this parser its own validator, which delegates to baseValidator.
		this.validator = (validator == null ?
			(ParserElementValidator) this : validator);
		// The parser itself is skipped. Otherwise baseValidator would point back at this object,
		// and validateParserElement would call itself without end.
		if (this.validator != this) {
			// An outside validator receives this parser as its base, so it can delegate the base
			// checks back down the chain.
			this.validator.setBaseValidator(this);
		}
	}

	/**
	 * Returns the element validator used to validate ParserTreeElement nodes
	 * @return the element validator
	 */
	public ParserElementValidator getElementValidator() { return validator; }

	/**
	 * parse the specified data as an XML source
	 * @param sourceURN an Input source object to parse from
	 * @throws InsightWizardException if there are any errors
	 * @return whether a parsing error was recorded
	 */
	public synchronized boolean parse(String sourceURN) throws InsightWizardException {
		// The count includes failed calls. parse is synchronized because all parse state lives in
		// instance fields.
		reuseCount++;
		rootEntry = null;
		parsingError = null;
		long start = System.currentTimeMillis();
		try {
			this.sourceURN = sourceURN;
			// The locator still holds the one set during the previous parse on this instance, so
			// its system id is the base for resolving sourceURN. On the first parse there is no
			// base.
			this.source = InsightWizardUtils.translateInputSource(sourceURN, locator != null ? locator.getSystemId() : null);
			reader.parse(source);
			// After the document element closes, only the root level is left on the stack. An
			// empty stack makes pop throw, and that is recorded like any other parse failure.
			elementStack.pop();
		} catch (Throwable ex) {
			// Only the message is carried into the thrown exception. The original throwable stays
			// available through getParsingError.
			parsingError = ex;
			validator.signalException(ex);
			throw new InsightWizardException(ex.getMessage());
		} finally {
			// The stack and depth are reset whether or not the parse succeeded, so the same
			// instance can parse again.
			stackPointer = -1;
			elementStack.removeAllElements();
			elapsedTime = (System.currentTimeMillis() - start);
		}
		// This line is reached only when no exception occurred. Since parsingError was cleared at
		// the start, the value returned here is false.
		return hadParsingError();
	}
	/**
	 * Sets the verbose state of the parser
	 * @param verbose true if the parser write text lines about its progress
	 */
	public void setVerbose(boolean verbose) { this.verbose = verbose; }
	/**
     * returns the verbose state of the parser
     * @return true if verbose, false otherwise
     * @see #setVerbose(boolean)
     */
    public boolean isVerbose() { return verbose; }
	/**
	 * indicates if the parser has had a parse error for its current data context
	 * @return true if so
	 */
	public boolean hadParsingError() { return (parsingError != null); }
	/**
	 * indicates the type of the parsing error, if any
	 * @return the error, null if no parsing errors
	 */
	public Throwable getParsingError() { return parsingError; }
	/**
	 * Milliseconds spent in the last parse call, counting failed ones.
	 */
	public long getElapsedTime() { return elapsedTime; }
	/**
	 * Returns the current root entry
	 * @return the current element
	 */
	public ParserTreeElement getRootElement() { return rootEntry; }

	/**
	 * Receive notification of character data inside an element.
	 * The data is appended to the current element.
	 * @param ch the characters
	 * @param start the start position in the character array
	 * @param length the number of characters to use from the character array
	 * @throws SAXException if there are any errors
	 * @see org.xml.sax.ContentHandler#characters (char[], int, int)
	 */
	public void characters (char[] ch, int start, int length) throws SAXException {
		// After a child closes, stackPointer is back at the parent's level, whose last entry is
		// the parent. Text that follows a child is therefore appended to the parent.
		getCurrentElement().append(ch, start, length);
	}

	/**
	 * signal the end of document for the current instance.
	 */
	public void endDocument() throws SAXException {
		logInfo("endDocument ( )");
	}


	/**
	 * Signal the end of an element.
	 * <p>
	 * This is advanced notice that the current element will not encounter any more
	 * child elements, and this is the signal to do any processing work, such as
	 * validation on the data.
	 * @param uri the namespace uri
	 * @param localName the local name of the element
	 * @param qName the qualified name of the element
	 */
	public void endElement (String uri, String localName, String qName) throws SAXException {
		//drop the level holding the children of the closing element
		if (elementStack.size() > (stackPointer+1)) {
			// The child level was already handed to the closing element through setChildren. If it
			// stayed on the stack, the next sibling's startElement would find it by index and add
			// its children to this element's list. The level exists only if the element had
			// children.
			elementStack.pop();
		}

		Vector v = (Vector) elementStack.elementAt(stackPointer);
		ParserTreeElement current = (ParserTreeElement) v.elementAt(v.size() - 1);

		current.adoptChildren();
		// The depth is lowered before validation, so a validation failure leaves the stack
		// pointing at the parent's level.
		stackPointer--;


		// A validation failure is wrapped in a SAXException and aborts the parse. parse then
		// rethrows it as an InsightWizardException.
		try {

			//now the data has been collected, run the validator on the element
	    	validator.validateParserElement(current);

		} catch (InsightWizardException ex) {
			//pass this data up the stack
			throw new SAXException(ex);
		}

		logInfo("endElement ( " + uri + ", " + localName + ", " + qName + " )");
	}


	private ParserTreeElement getCurrentElement() {
		Vector v = (Vector) elementStack.elementAt(stackPointer);
		return (ParserTreeElement) v.elementAt(v.size() - 1);
	}

	/**
	 * Signal the end of the scope for the given prefix
	 * @param prefix the prefix who's scope has ended
	 */
	public void endPrefixMapping (String prefix) throws SAXException {
		logInfo("endPrefixMapping ( " + prefix + " )");
	}

	/**
	 * Receive an incoming notification for ignorable whitespace.<p>
	 * By default, do nothing.  Application writers may override this method to
	 * take specific actions for each chunk of ignorable whitespace (such as
	 * adding data to a node or buffer, or printing it to a file).
	 * @param ch the array of character data
	 * @param start the start position of the character array to look at
	 * @param length the number of allowable characters from the array to look at
	 * @see
	org.xml.sax.ContentHandler#ignorableWhitespace (char[], int, int)
	 */
	public void ignorableWhitespace (char[] ch, int start, int length) throws SAXException {
		// no op
	}

	/**
	 * Receive notification of a processing instruction.
	 * By default, it is only logged.
	 * @param target the target of the instruction
	 * @param data the data to process
	 * @see org.xml.sax.ContentHandler#processingInstruction (java.lang.String, java.lang.String)
	 */
	public void processingInstruction (String target, String data) throws SAXException {
		logInfo("processingInstruction ( " + target + ", " + data + " )");
	}

	/**
	 * Receive a Locator object for document events.
	 * These are subsequent metrics to use for error logging
	 * @param locator The locator object
	 * @see org.xml.sax.ContentHandler#setDocumentLocator (org.xml.sax.Locator)
	 */
    public void setDocumentLocator(Locator locator) {
    	logInfo("setDocumentLocator ( " + locator + " )");
		this.locator = locator;
    }
    /**
     * returns the parsers current document locator
     * @return the current locator
     * @see #setDocumentLocator (Locator)
     */
	public Locator getDocumentLocator() { return locator; }


	/**
	 * @see org.xml.sax.ContentHandler#skippedEntity (java.lang.String)
	 */
	public void skippedEntity (String name) throws SAXException {
		logInfo("skippedEntity ( " + name + " )");
	}

	/**
	 * Receive the notification of the beginning of document handling.
	 * @see org.xml.sax.ContentHandler#startDocument ()
	 */
	public void startDocument() throws SAXException {
		logInfo("startDocument ( )");
	}


	/**
	 * <p>
	 * Signal a new element to this scheme.<p>
	 * The element is allocated and added to the current level of the tree;
	 * its identifier must be unique within that level unless it is "anon".<p>
	 * @param uri the namespace uri
	 * @param localName the local name of the element
	 * @param qName the qualified name of the element
	 * @param attrs the component-specific attributes for this part of the model
	 */
	public void startElement (String uri, String localName, String qName, Attributes attrs) throws SAXException {

		ParserTreeElement rtn = null;
		try {
			// Allocation runs before the depth is raised, so a failing allocator leaves
			// stackPointer at the parent's level.
			rtn = allocator.allocateParserElement(uri, localName, qName, convertAttrsToVect(attrs));
		} catch (InsightWizardException ex) {
			throw new SAXException(ex);
		}

		stackPointer++;
		Vector currentElementTree = null;

		try {

			// An existing vector at this depth means an earlier sibling was opened here, so the
			// new element joins that list. If the index is past the end, the lookup throws, and
			// the catch below creates the level.
			currentElementTree = (Vector) elementStack.elementAt(stackPointer);

		} catch (ArrayIndexOutOfBoundsException ex) {

			currentElementTree = new Vector();
			elementStack.push(currentElementTree);

			//if we don't need this in the stack, its the root node
			if (stackPointer == 0) {
				// Depth 0 is the document element, so it has no parent list to attach to.
				rootEntry = rtn;
			} else {
				// The new level becomes the children list of the last element one level up, which
				// is the element still open.
				Vector v = (Vector) elementStack.elementAt(stackPointer - 1);
				((ParserTreeElement) v.lastElement()).setChildren(currentElementTree);
			}
		}

		String itemName = rtn.getElementId();

		// The "anon" exemption ignores case, but ids are compared with case. Any number of anon
		// elements may share a level. getElementId must not return null.
		if (!itemName.equalsIgnoreCase("anon")) {
			for (int i = 0; i < currentElementTree.size(); i++) {
				String element = ((ParserTreeElement) currentElementTree.elementAt(i)).getElementId();
				if (element.equals(itemName)) {
					// error always throws, so the duplicate is never added and the parse stops.
					error(new SAXParseException("Element name already exists in this node of the hierarchy: "
						+ itemName, locator));
				}
			}
		}

		currentElementTree.add(rtn);

		logInfo("startElement ( " + uri + ", " + localName + ", " + qName + ", " + attrs + " )");
	}

	/**
	 * Allocate a new ParserTreeElement by default
	 * Note: the superclass may never have be used unless the extension
	 * does not provide an alternate method of this call.
	 * @return the new ParserTreeElement
	 */
	public ParserTreeElement allocateParserElement(String uri, String localName, String qName,
							Vector attrs) throws InsightWizardException {
		return new ParserTreeElement(uri, localName, qName, attrs);
	}

	/**
	 * Validate the element of the parser for base data requests
	 * Note: the superclass may never have be used unless the extension
	 * does not provide an alternate method of this call.
	 * @param element the element to be validated
	 * @throws InsightWizardException if validation fails
	 */
	public void validateParserElement(ParserTreeElement element)
								throws InsightWizardException {
		baseValidator.validateParserElement(element);
	}
	/**
	 * Signal an exception on the base validator before it gets to the
	 * superclass.
	 * Note: the superclass may never have be used unless the extension
	 * does not provide an alternate method of this call.
	 * @param ex the exception
	 */
	public void signalException(Throwable ex) {
		baseValidator.signalException(ex);
	}
	/**
	 * Sets the base validator for validation implementation in the superclass
	 * @param validator the instance
	 * @throws InsightWizardException if there is a problem
	 */
	public void setBaseValidator(ParserElementValidator validator)
		throws InsightWizardException {
		// Null falls back to the shared BASIC_VALIDATOR, so baseValidator is never null.
		baseValidator = (validator != null ? validator : BASIC_VALIDATOR);
	}

	/**
	 * convert the SAX attribute hash to a vector of attrbute descriptors <p>
	 * Note: the attributes may never have be used unless the extension
	 * does not provide an alternate method of this call.
	 * @param attrs the attributes
	 * @return the array copy of the list
	 */
	private Vector convertAttrsToVect(Attributes attrs) {
		// There is one entry per attribute, in SAX order. No attributes gives an empty vector.
		Vector v = new Vector(attrs.getLength());
		for (int i = 0; i < attrs.getLength(); i++) {
			v.add(new AttributeEntry(
				attrs.getLocalName(i),
				attrs.getQName(i),
				attrs.getURI(i),
				attrs.getType(i),
				attrs.getValue(i)));
		}
		return v;
	}

	/**
	 * Receive notification of the start of a Namespace mapping.
	 * By default, it is only logged.  This method will be called before the
	 * corresponding startElement event that contains the namespace
	 * information you are looking for.  The end of the scope of this
	 * mapping will be signaled by the same end Element event, and the endPrefixMapping
	 * method.
	 * @see #endPrefixMapping
	 * @param prefix the prefix
	 * @param uri The prefix's uri mapping. Possible null.
	 * @see org.xml.sax.ContentHandler#startPrefixMapping (java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping (String prefix, String uri) throws SAXException {
		logInfo("startPrefixMapping - arg0: " + prefix + " arg1: " + uri);
	}

	/**
	 * Error handler which logs the error and aborts parsing.
	 * @param ex the exception
	 */
	public void error(SAXParseException ex) throws SAXException {
		logError("error(" + ex.getLineNumber ( ) + ":" + ex.getColumnNumber ( ) + ") - " + ex);
		// This handler always throws. The message carries sourceURN and the locator position.
		throw new SAXException("error: "+sourceURN+"@"+locator.getLineNumber()+":"+locator.getColumnNumber() + " - " + ex);
	}

	/**
	 * Fatal error handler which logs the error and aborts parsing.
	 * @param ex the exception
	 */
	public void fatalError(SAXParseException ex) throws SAXException {
		logError("fatalerror(" + ex.getLineNumber ( ) + ":" + ex.getColumnNumber ( ) + ") - " + ex);
		// This handler always throws, using the locator's public id rather than sourceURN.
		throw new SAXException("fatal: "+locator.getPublicId() + "@" + locator.getLineNumber()+":"+locator.getColumnNumber() + " - " + ex);
	}

	/**
	 * Warning handler which logs the warning when debugging is enabled.
	 * @param ex the exception
	 */
	public void warning(SAXParseException ex) throws SAXException {
		// Warnings do not throw, so parsing continues. They are printed only when parserdebug is
		// set.
		logWarning("warning(" + ex.getLineNumber ( ) + ":" + ex.getColumnNumber ( ) + ") - " + ex);
	}


	/**
	 * Receive notification of a notation declaration event.
	 * By default, it is only logged.
	 * @param name
	 * @param publicId
	 * @param systemId
	 * @see org.xml.sax.DTDHandler#notationDecl (java.lang.String, java.lang.String, java.lang.String)
	 */
	public void notationDecl (String name, String publicId, String systemId) throws SAXException {
		logInfo("notationDecl - name: " + name + " pid: " + publicId + " sid: " + systemId);
	}

	/**
	 * Receive notification of an unparsed entity declaration event.
	 * By default, it is only logged.
	 * @param name
	 * @param publicId
	 * @param systemId
	 * @param notationName
	 * @see org.xml.sax.DTDHandler#unparsedEntityDecl(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void unparsedEntityDecl (String name, String publicId, String systemId, String notationName) throws SAXException {
		logInfo("unparsedEntityDecl - name: " + name + " pid: " + publicId + " sid: " + systemId);
	}

	/**
	 * Resolve a pointer to an XML document's source id.<p>
	 * The source system is prefixed with the appropriate definitions for
	 * classpath data source locations.
	 *  @param publicId the id
	 * @param systemId the system id
	 * @return the InputSource object
	 * @throws IOException i/o and resolution errors
	 * @see org.xml.sax.EntityResolver#resolveEntity (java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		// The locator's position is passed along with the ids for resolution context.
		return InsightWizardUtils.resolveEntity(publicId, systemId,
			locator.getPublicId(), locator.getLineNumber(), locator.getColumnNumber());
	}

}
