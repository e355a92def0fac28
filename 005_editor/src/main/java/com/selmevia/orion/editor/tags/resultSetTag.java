package com.selmevia.orion.editor.tags;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
*
* To invoke: <result:resultSetTag> <--query here --> </result:resultSetTag>
* <result:resultSetTag fields="title,creator" sortOrder="title" size="20"></result:resultSetTag>
*/

public class resultSetTag extends BodyTagSupport {	
	int start = 0;
	int size = 10;
	Editor inscribe;
	String cid;
	User user;
	private static final Logger logger = Logger.getLogger(resultSetTag.class);
	/**
	 * Maximum number of characters shown per value, -1 for no limit.
	 */
	int truncate = -1;

	/**
	 * The query that initially populates the table
	 */
	String query = "";

	/**
	 * Show paging options or not
	 */
	boolean paging = false;

	/**
	 * List of fieldnames, comma delimited in the order you want them to be displayed.
	 */
	String fields = new String();

	/**
	 * Order the results
	 */
	String sortOrder = new String();
	
	/**
	 * Name of the Entity
	 */
	String entityName = null;

	/**
	 * Type of entity to search, defaults to Record
	 */
	String recordType = null;
	
	/**
	 * Possible title
	 */
	String title = new String();

	/**
	 * Is the result set in a form with checkboxes and such or is it just for display
	 */
	boolean isForm = false;

	/**
	 * If we are in debug mode, then include all of the hidden fields
	 */
	boolean debug = false;

	/**
	 * Checkbox or radio buttons?  (only when you are in a form)
	 */
	boolean isCheckbox = true;

	public String getTitle() {
	    return title;
	}

	public void setTitle(String title) {
	    this.title = title;
	}

	public boolean isPaging() {
		return paging;
	}
	public boolean isIsCheckbox() {
		return isCheckbox;
	}
	public void setIsCheckbox(boolean isCheckbox) {
		this.isCheckbox = isCheckbox;
	}
	public void setPaging(boolean paging) {
		this.paging = paging;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	public void setIsForm(boolean isForm) {
		this.isForm = isForm;
	}
	public String getFields() {
		return fields;
	}
	public void setFields(String fields) {
		this.fields = fields;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public String getQuery() {
		return StringEscapeUtils.unescapeHtml(query);
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(String order) {
		this.sortOrder = order;
	}
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getTruncate() {
		return truncate;
	}
	public void setTruncate(int truncate) {
		this.truncate = truncate;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	
	public String getRecordType() {
		return recordType;
	}
	public void setRecordType(String type) {
		this.recordType = type;
	}
	
	public User getUser() {
		return user;
	}
	public void setUser(String userId) {
		this.user = new User();
		user.setId(Integer.parseInt(userId));
	}
	/*
	 * We don't do anything on tag start.
	 */
	public int doStartTag() {
		// 2 is BodyTag.EVAL_BODY_BUFFERED. The body is buffered so that doEndTag can read it
		// through getBodyContent() as the query.
		return (2);
	}

	public int doAfterBodyTag() {
		return (1);
	}

	/*
	 * We do stuff on tag end
	 */
	public int doEndTag() throws JspException {
		
	   // The trimmed tag body becomes the query and replaces any query set before. getQuery()
	   // unescapes HTML entities in it.
	   if (getBodyContent() != null) {
		   setQuery(getBodyContent().getString().trim());
	   }

	   ApplicationContext ctx = Editor.getApplicationContext();
       inscribe = (Editor) ctx.getBean("inscribe");

	   try {
			JspWriter out = pageContext.getOut();
			
			// Get the schema
			Schema s = inscribe.getSchema(this.getCid());
			
			// Get the records.
			Template.entityType rt = Template.entityType.Record;
			// recordType must be an exact entityType constant name. Anything else throws
			// IllegalArgumentException, which the catch below logs, and no table is written.
			if(this.recordType != null) {
				rt = Template.entityType.valueOf(recordType);
		     	}
			// fields and sortOrder are split on commas, so an empty attribute gives a one-element
			// list holding "". No facet fields are requested. start and size select the page.
			SearchResponseDAO srch = inscribe.findRecords(new LunaCollectionId(this.getCid()), 
										rt, this.getEntityName(), 
										this.getQuery(), 
										Arrays.asList(this.getFields().split(",")), 
										Arrays.asList(this.getSortOrder().split(",")), 
										null,  
										this.getStart(), this.getSize());

			String o = "";
			// The heading is written only when there is at least one result and the title is not
			// empty.
			if ((srch.size() > 0) && (this.getTitle().length() > 0)) {
				o = o + "<h3>" + this.getTitle() + "</h3>\n";
			}

			if (paging) {
			}
			if (isForm) {
				// Inside a form, cid, entityName and recordType are posted back as hidden inputs.
				o = o + "<input type=\"hidden\" name=\"cid\" value=\"" + StringEscapeUtils.escapeHtml(this.getCid()) + "\"/>\n";
				o = o + "<input type=\"hidden\" name=\"entityName\" value=\"" + StringEscapeUtils.escapeHtml(this.getEntityName()) + "\"/>";
				o = o + "<input type=\"hidden\" name=\"recordType\" value=\"" + StringEscapeUtils.escapeHtml(this.getRecordType()) + "\"/>";
			}

			// Add in the fields as the first row
			 o = o + "<table><tr>\n";
		     // Headers follow the order of srch.getFields(). The rows below use the same order and
		     // the same hideColumn filter, so cells stay under their headers. A template display
		     // name replaces the raw field name when one exists.
		     for (String fld : srch.getFields()) {
		    	if (hideColumn(fld)) continue;
		     	String t = s.getTemplate().getDisplayName(srch.cleanFieldName(fld));
		     	if (!StringUtils.isEmpty(t)) {
		     		fld = t;
		     	}
		     	o = o + "<th>" + StringEscapeUtils.escapeHtml(fld) + "</th>\n";
		     }
		     o = o + "</tr>\n";

		     // Now, for each response, create a row
		     for (int i=0; i<srch.size(); i++) {
		       Map<String, ?> r = srch.getResults(i);
		       o = o + "<tr>\n";
		       for(String fld : srch.getFields()) {
		       		if (hideColumn(fld)) continue;
		       		o = o + "<td>";
		       		Collection<?> c = (Collection<?>) r.get(fld);
		       		if (fld.equals(SearchDAO.INTERNAL._ID.toString())) {
		       		    // Only the first value of the ID field is used.
		       		    String id = (String) c.iterator().next();
		       			if (isForm) {
		       				o = o + "<input type=\"";
		       				if (isCheckbox) {
		       					o = o + "checkbox";
		       				} else {
		       					o = o + "radio";
		       				}
		       				o = o + "\" name=\"id\" value=\"" + StringEscapeUtils.escapeHtml(id) + "\"/> &nbsp;";
		       			}
		       			
		       			//We have a link to an internal view or edit page.
		       			o = o + "<a href=\"/editor/e/edit/" + StringEscapeUtils.escapeHtml(this.getCid()) + "/";
		       			if (!StringUtils.isEmpty(this.getEntityName())){
		    		     o = o + StringEscapeUtils.escapeHtml(this.getEntityName()) + "/";	
		    		    }
		    		    // Drops everything up to and including the first "-", so "abc-123" becomes
		    		    // "123". With no "-", indexOf gives -1 and the whole id is kept.
		    		    id = id.substring((id.indexOf("-") + 1));
		    			o = o + StringEscapeUtils.escapeHtml(id) + "\">" + StringEscapeUtils.escapeHtml(id) + "</a>"; 
		    		   	  		   	
		       		} else {
		       			// Multi-valued fields are joined with "; "
		       			if (truncate != -1) {
		       				// Values are cut to truncate characters before escaping, so an entity
		       				// such as "&amp;" is never split, but the escaped text can be longer
		       				// than the limit.
		       				o = o + StringEscapeUtils.escapeHtml(StringUtils.left(StringUtils.join(c,"; "),truncate));
		       			} else {
		       				o = o + StringEscapeUtils.escapeHtml(StringUtils.join(c,"; "));
		       			}
		       		}
		       		o = o + "</td>\n";
		       }
		       o = o + "</tr>\n";
		     }

		     o = o + "</table>";

			 
			 // The page is written in one call at the end, so a failure anywhere above leaves no
			 // partial table.
			 out.write(o);
	   } catch (Exception e) {
		   // Exceptions thrown inside the try, including a bad recordType, are logged at error
		   // level with their stack trace, and the tag writes nothing.
		   logger.error("Could not render result set for collection " + this.getCid(), e);
	   }

		return 0;
	}

	/* 
	 * Which fields do we care about?
	 */
    private boolean hideColumn(String fld) 
     {
    	// Names are compared in their stored form, such as "ln_DIGEST". Autocomplete fields and
    	// ln_TEXT are always hidden. Digest, entity and type are hidden only outside debug mode.
    	logger.debug(fld + "?" + fld.equals(SearchDAO.INTERNAL._DIGEST.toString()));
     	if (fld.endsWith(SearchDAO.AUTO_SUFFIX) || fld.equals(SearchDAO.INTERNAL._TEXT.toString())) {
     		// Never display these fields
     		return true;
     	} else if (!debug) {
     		if (fld.equals(SearchDAO.INTERNAL._DIGEST.toString()) || fld.equals(SearchDAO.INTERNAL._ENTITY.toString()) || fld.equals(SearchDAO.INTERNAL._TYPE.toString())) {
     			return true;
     		}
     	} 
     			return false;
     	
     	}
}
