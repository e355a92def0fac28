/*
 * Loads rows from a JDBC ResultSet into editor Records and saves each row through the Editor.
 * validateStructure must run first for constructRecord, because it fills the flds and entities
 * tables and constructRecord reads entities for the primary entity. Each constructRecord call
 * reads one row and walks its columns in order. It uses a stack of open entities and the seen map
 * to decide when to stay in an entity, descend into a child or open a new instance.
 * constructMultiValueRecord instead takes a nested heading list from the source file and builds
 * the record by recursing through its groups. hasMore, isEmpty and getCurrentPos report state left
 * by the last construct call.
 */
package com.selmevia.orion.editor.importer;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.support.CsvMapper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JDBCLoader {
  private static final Logger log = Logger.getLogger(JDBCLoader.class);

  private Schema s;
  private ResultSet rs;
  private final ResultSetMetaData metadata;
  /**
   * Resolved field names in column order, filled by validateStructure and checked there against
   * the template's required fields.
   */
  ArrayList<String> flds = new ArrayList<>();
  /**
   * Maps each entity name to the 1-based column indexes, held as strings, whose fields belong to
   * it.
   */
  HashMap<String, Collection<String>> entities = new HashMap<>();
  HashMap<String, Collection<String>> parents = new HashMap<>();
  private Editor inscribe;
  private LogObject logObj;

  private String source = "";
  private boolean hasNext = true;

  /**
   * Per entity, the field names already written to the instance now open; a repeated name means
   * the row starts another instance of that entity.
   */
  private HashMap<String, Collection<String>> seen = new HashMap<>();
  /**
   * Stays true until a non-blank value is added for the current row, and gates the save in
   * constructRecord.
   */
  private boolean empty = true;
  /**
   * The entity this loader takes the record's cursor to be positioned in.
   */
  private String current;
  /**
   * Only a value above zero is attached to new records, so -1 means no batch.
   */
  private long batchId = -1;
  /**
   * Incremented before each row is read, so the first data row reports 2.
   */
  private long currentPos = 1;

  /**
   * The metadata is read once here and reused for every row, so the column layout must stay fixed
   * for the life of this loader.
   */
  public JDBCLoader(Editor inscribe, Schema s, ResultSet rs, String source, LogObject logObj, long batchId) throws SQLException {
    this.s = s;
    this.rs = rs;
    this.metadata = rs.getMetaData();
    this.inscribe = inscribe;
    this.source = source;
    this.logObj = logObj;
    this.batchId = batchId;
  }

  /**
   * Leaves batchId at -1, so records built by this loader get no batch id.
   */
  public JDBCLoader(Editor inscribe, Schema s, ResultSet rs, String source, LogObject logObj) throws SQLException {
    this.s = s;
    this.rs = rs;
    this.metadata = rs.getMetaData();
    this.inscribe = inscribe;
    this.source = source;
    this.logObj = logObj;
  }

  public boolean validateStructure() throws Exception {
    return this.validateStructure(null);

  }

  /**
   * Checks that every column maps to a template field and records the column-to-entity layout that
   * constructRecord depends on; returns true or throws.
   */
  public boolean validateStructure(CaseInsensitiveMap displayFieldToFieldMap) throws Exception {
    // The first column is mapped and lower-cased but not split on "#" or trimmed, unlike the loop
    // below.
    String firstField = metadata.getColumnName(1);
    if (displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(firstField)) {
      firstField = (String) displayFieldToFieldMap.get(firstField);
    }

    /*
     * first column MUST be a primary entity it can be named with the
     * entity or a field in that entity
     */
    String firstentity = this.s.getTemplate().getEntityName(firstField.toLowerCase());

    if (firstentity == null) {
      throw new Exception("First Field is not valid: " + firstField);
    }

    if (!firstentity.equals(this.s.getTemplate().getPrimaryEntityName())) {
      throw new Exception("First Field must be from primary entity: " + this.s.getTemplate().getPrimaryEntityName());
    }

    // Each heading is reduced to its field name: "Phone#2" becomes "Phone", is then mapped from a
    // display name and trimmed.
    for (int i = 1; i <= metadata.getColumnCount(); i++) {
      String fname = metadata.getColumnName(i);
      if (StringUtils.contains(fname, "#")) {
        fname = StringUtils.substringBefore(fname, "#");
      }

      if (displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(fname)) {
        fname = (String) displayFieldToFieldMap.get(fname);
      }

      fname = fname.trim();

      String e = this.s.getTemplate().getEntityName(fname);

      if (e == null) {
        throw new Exception("Column " + metadata.getColumnName(i) + " is not defined in the schema");
      }

      flds.add(fname);

      if (!entities.containsKey(e)) {
        entities.put(e, new ArrayList<String>());
      }
      // The index is stored as a string so constructRecord can match it against its colIds list of
      // strings.
      entities.get(e).add(Integer.toString(i));

      String parent = this.s.getTemplate().getParentEntityName(e);

      if (parent != null && !parent.equals(parent)) {
        if (!parents.containsKey(parent)) {
          parents.put(parent, new ArrayList<String>());
        }
        parents.get(parent).add(e);
      }
    }

    // make sure any required fields are specified if the entity is being
    // used
    for (String f : this.s.getTemplate().getRequiredFields()) {
      // A required field is only enforced when some column already uses its entity.
      if (!flds.contains(f) && entities.containsKey(this.s.getTemplate().getEntityName(f))) {
        throw new Exception("Entity " + this.s.getTemplate().getEntityName(f) + " is used but required Field " + f + " is not defined");
      }
    }

    return true;
  }

  public boolean constructRecord(User user) throws Exception {
    return this.constructRecord(user, false);
  }

  public boolean constructRecord(User user, boolean autoEnable) throws Exception {

    return this.constructRecord(user, autoEnable, null);
  }

  // runs when constructing a new record, adding entity/field pairs + checks if it is empty
  //takes a result set and a record to work on
  public boolean constructRecord(User user, boolean autoEnable, CaseInsensitiveMap displayFieldToFieldMap) throws Exception {

    try {

      // construct record: go through the entities, get fields and set them in
      // the record, then save it
      currentPos++;

      // Advancing the cursor here means every call consumes exactly one row; at the end hasMore
      // becomes false and nothing is built.
      this.hasNext = rs.next();
      if (this.hasNext == false) {
        return false;
      }

      // Holds the column indexes not yet consumed; primary entity columns are removed below so the
      // main loop skips them.
      Vector<String> colIds = new Vector<>();
      for (int i = 1; i <= metadata.getColumnCount(); i++) {
        colIds.add(new String(Integer.toString(i)));
      }

      this.empty = true;
      Record r = new Record(this.s, Template.entityType.Record, "", "new", user);
      if (autoEnable) {
        r.setStatus("1");
      }
      if (batchId > 0) {
        r.addBatchId(batchId);
      }

      // special case: create the primary record from the first entity
      for (String primaryEntityColId : entities.get(this.s.getTemplate().getPrimaryEntityName())) {
        int i = Integer.parseInt(primaryEntityColId);

        if (colIds.contains(primaryEntityColId)) {
          log.debug("Removing: " + i + "[" + primaryEntityColId + "] - " + rs.getString(i));
          colIds.remove(primaryEntityColId);
        }

        // Only null or zero-length values are skipped here, so a whitespace value still counts as
        // present.
        String value = rs.getString(i);
        if (value != null && !value.isEmpty()) {
          String fname = metadata.getColumnName(i);
          if (StringUtils.contains(fname, "#")) {
            fname = StringUtils.substringBefore(fname, "#");
          }
          if (displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(fname)) {
            fname = (String) displayFieldToFieldMap.get(fname);
          }

          r.addField(fname.trim(), value);
          this.empty = false;
        }

      }

      // A row whose primary columns are all empty is rejected rather than saved as an empty
      // record.
      if (this.empty) {
        throw new Exception("All fields in primary entity are empty!");
      }

      // Holds the path of open entities from the primary entity downward and is used to find a
      // common ancestor when a column jumps to another branch.
      Stack stack = new Stack();
      stack.add(this.s.getTemplate().getPrimaryEntityName());

      this.current = this.s.getTemplate().getPrimaryEntityName();
      seen.put(this.current, new ArrayList<String>());

      // Columns are taken in sheet order, so columns of one entity instance must sit next to each
      // other for grouping to work.
      for (int i = 1; i <= metadata.getColumnCount(); i++) {

        if (!colIds.contains(Integer.toString(i))) {
          continue;
        }

        log.debug("processing:" + i + " - " + rs.getString(i));

        String fld = metadata.getColumnName(i);
        if (StringUtils.contains(fld, "#")) {
          fld = StringUtils.substringBefore(fld, "#");
        }

        if (displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(fld)) {
          fld = (String) displayFieldToFieldMap.get(fld);

        }

        fld = fld.trim();
        log.info(fld + " >  " + this.current + " - " + this.s.getTemplate().getEntityName(fld));

        // if this field is in the current entity and unique add
        // it to the record
        if (this.s.getTemplate().getEntityName(fld).equals(this.current)) {
          // A second column for the same field, such as Phone and Phone#2 in one entity, closes
          // the current instance and opens a sibling instance of the same entity.
          if (seen.get(this.current).contains(fld)) {
            // unique is violated: dup entity - create a new one
            this.current = r.moveToParentEntity();
            addEntity(r, this.s.getTemplate().getEntityName(fld)); // add
            // the
            // entity,
            // delete
            // the
            // history
            seen.get(this.current).clear();
          }

          addField(r, this.current, fld, rs.getString(i)); // add
          // field

        } else if (this.s.getTemplate().getParentEntityName(this.s.getTemplate().getEntityName(fld)).equals(this.current)) {
          // if child entity transition to it by moving one level up
          this.current = r.moveToParentEntity();

          // The field's entity is a direct child of the current one, so a new child instance is
          // opened and the value is written into it.
          addEntity(r, this.s.getTemplate().getEntityName(fld));
          addField(r, this.s.getTemplate().getEntityName(fld), fld, rs.getString(i));

        } else {
          // this is a new field in a different entity
          // go up until we find the parent, then build up from it
          seen.get(this.current).clear(); // clear the history of this
          // entity we've left it
          String e_ = this.s.getTemplate().getEntityName(fld);
          // For a field in an unrelated entity, parents are climbed until one is on the stack;
          // entities passed on the way are kept in nst. For example, with D under C under B and B
          // open, nst holds C, and C and then D are added.
          String p = this.s.getTemplate().getParentEntityName(e_);

          Stack<String> nst = new Stack<>();
          while (stack.contains(p) == false) {
            nst.add(p);
            p = this.s.getTemplate().getParentEntityName(p);
            if (stack.size() > 1) {
              stack.pop();
            }
            this.current = p;
          }

          // rewind the tree up until the current = new parent entity
          while (stack.contains(p) && !stack.peek().equals(p)) {
            r.moveToParentEntity();
            stack.pop();
          }

          this.current = r.moveToParentEntity(); // move once more up to
          // the parent
          log.debug(e_ + " - " + this.current + " - " + p);
          log.debug(nst.toString());

          // now re create what we just popped off
          while (nst.isEmpty() == false) {
            // The last parent pushed onto nst is the outermost one, so popping rebuilds the chain
            // from the top down.
            String e = nst.pop();
            addEntity(r, e);
          }

          // now add the involved entity and add the field
          addEntity(r, e_);
          addField(r, e_, fld, rs.getString(i));

        }

      }
      log.info(r.toXML());
      // The save happens only if at least one value was non-blank.
      if (!empty) {
        this.inscribe.saveRecord(this.s, r, user, "loading record from " + this.source);
      }

      return true;

    } catch (SQLException ex) {
      log.error("Error", ex);
      throw ex;
    }
  }

  // offload work to push the entity on to the lower level
  void addEntity(Record r, String entity) throws Exception {
    // Opening an entity resets its seen list, so a fresh instance starts with no recorded fields.
    r.addEntity(entity);
    seen.put(entity, new ArrayList<String>());
    this.current = entity;

  }

  // offload work to add entity and track fields
  void addField(Record r, String entity, String name, String val) throws Exception {
    if (!this.seen.containsKey(entity)) {
      seen.put(entity, new ArrayList<String>());

    }

    // Blank values are not written, but the name is still recorded in seen below, so a blank
    // column still counts toward duplicate detection.
    if (StringUtils.isNotBlank(val)) {
      this.empty = false;
      r.addField(name, val);
    }

    seen.get(entity).add(name);

  }
  
  
  /**
   * Unlike constructRecord, this path does not use the tables from validateStructure; the heading
   * structure is read again from the source file on every row.
   */
  public boolean constructMultiValueRecord(User user, boolean autoEnable, CaseInsensitiveMap displayFieldToFieldMap) throws Exception {
	    currentPos++;
	    try{
	    	// The driver's ArrayIndexOutOfBoundsException is taken as a row with an unexpected
	    	// column count. It is logged as a warning, and hasNext keeps its earlier value.
	    	this.hasNext = rs.next();    	
	    }
	    catch(ArrayIndexOutOfBoundsException ae){
	    	String msg = "Warning: Row #" + getCurrentPos() 
					+ " - Expected # of columns: " + rs.getMetaData().getColumnCount()
					+ ", Current # of columns: " + ae.getMessage();
    		logObj.log(msg);
    		msg = "Warning: Will process row # " + getCurrentPos() + " anyways.";
    		logObj.log(msg);
    		
	    	ae.printStackTrace();	    
	    }
	    if(this.hasNext == false){
	        return false;
	    }
	    
	    Record r = new Record(this.s, Template.entityType.Record, "", "new", user);
	    if(autoEnable){
	        r.setStatus("1");
	    }	    
	    if(batchId > 0){
	    	r.addBatchId(batchId);
	    }
	    
	    // Here source is treated as a file path, not only as a label for the save message.
	    File csvFile = new File(source);
	    // Plain String items are headings of the current entity, and nested List items are field
	    // groups of child entities.
	    List<Object> headingList = CsvMapper.csv2HeadingMap(csvFile, s);
	    buildRecordFromHeadingList(r, headingList, displayFieldToFieldMap);

            /* save record with new fields */            
            inscribe.saveRecord(this.s, r, user, "loading record from " + this.source);
            return true;

		} // constructMultiValueRecord()
  
	/**
	 * Recurses through the heading list, writing plain headings as fields and opening one entity
	 * for each group before descending into it.
	 */
	private void buildRecordFromHeadingList(Record record, List<Object> headingList, CaseInsensitiveMap displayFieldToFieldMap) 
	throws Exception{
		//make sure parent entity has at least one field
		boolean hasField = false;
		for(Object heading : headingList){
			if(heading instanceof String){
				hasField = true;
				break;
			}
		}
		// An empty list passes; a non-empty list made only of groups is rejected.
		if( !hasField && headingList.size() > 0){
			throw new Exception("All fields in parent entity are empty!");
		}
		
		//make sure that if the parent entity has field groups, one of the fields has a value
		validateParentEntityField(headingList, displayFieldToFieldMap, this.rs);
		
		for(Object heading : headingList){
			if(heading instanceof String){
				String displayName = "";
				if(!((String)heading).contains("#")){
					displayName = (String)heading;
				}
				else{
					displayName = StringUtils.substringBefore((String)heading, "#");
				}
				// displayFieldToFieldMap is dereferenced directly, so this path needs a non-null
				// map.
				String fieldName = (String) displayFieldToFieldMap.get(displayName);
				// The value is read by the full heading label, including any "#" suffix, while the
				// field name uses only the part before it.
				String value = rs.getString((String)heading);
				// Climbs out of nested entities until the record accepts this field.
				while(!record.canAddField(fieldName)){
					record.moveToParentEntity();
				} 
				record.addField(fieldName, value);
			}
			else if (heading instanceof List){
				List hList = (List) heading;
				String entityName = null;
				if(hList != null && hList.size() > 0){
					// A group's entity is taken from its first String heading that has a
					// display-name mapping.
					entityName = getEntityNameFromGroup(hList, displayFieldToFieldMap);
					if(entityName != null){
						//process field group
						while(!record.canAddEntity(entityName)){
							record.moveToParentEntity();							
						}
						record.addEntity(entityName);
						try{
							buildRecordFromHeadingList(record, hList, displayFieldToFieldMap);					
						}
						catch(Exception e){
							// Each level wraps the message with its entity name, so nested
							// failures read innermost first.
							throw new Exception(e.getMessage() + " (Entity[" + entityName + "])");
						}
					}
				}
			}
		}
	}
	
	private String getEntityNameFromGroup(List listOfItems, CaseInsensitiveMap displayFieldToFieldMap){
		for(Object o : listOfItems){
			if( o instanceof String){
				String columnName = (String)o;
				if(StringUtils.contains(columnName, "#")){
					columnName = StringUtils.substringBefore(columnName, "#");
				}
				if(displayFieldToFieldMap.containsKey(columnName)){
					return this.s.getTemplate().getEntityName((String)displayFieldToFieldMap.get(columnName));	
				}				
			}
		}
		return null;
	}
	
	/**
	 * Applies only when the list holds a group; then at least one direct field of the parent must
	 * have a value, and the error names those fields.
	 */
	private void validateParentEntityField(List<Object> headingList, CaseInsensitiveMap displayFieldToFieldMap, ResultSet rs) 
	throws Exception{
		boolean hasFieldGroup = false;
		Map<String, String> fieldValueMap = new HashMap<String, String>();
		String fieldList = "";
		int i=0;
		for(Object heading : headingList){
			if(heading instanceof String){
				String displayName = "";
				if(!((String)heading).contains("#")){
					displayName = (String)heading;
				}
				else{
					displayName = StringUtils.substringBefore((String)heading, "#");
				}
				String fieldName = (String) displayFieldToFieldMap.get(displayName);				
				String value = rs.getString((String)heading);
				if(StringUtils.isNotEmpty(value)){
					fieldValueMap.put(fieldName, value);
				}
				// Builds a comma-separated list, so fields A and B give "A, B".
				if(i > 0){
					fieldList +=", ";
				}
				i++;
				fieldList += fieldName;
			}
			else if (heading instanceof List){
				hasFieldGroup = true;
			}
		}
		if(hasFieldGroup){
			if(fieldValueMap.isEmpty()){
				throw new Exception("All fields in parent entity are empty! "
						+ "One of [" + fieldList + "] must contain values.");
			}
		}
	}
	
	/**
	 * Reports the result of the last row read, so callers loop on construct calls until this is
	 * false.
	 */
	public boolean hasMore() throws SQLException {
		return this.hasNext;
	}
  
  /**
   * Reflects only the row most recently built by constructRecord, since constructMultiValueRecord
   * never changes it.
   */
  public boolean isEmpty() {
    return this.empty;
  }

  public long getCurrentPos() {
    return currentPos;
  }  
}
