package com.selmevia.orion.editor.support;

import com.selmevia.orion.editor.domain.Schema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Matches the heading line of a CSV file to the fields of a schema's template entities.
 */
public class CsvMapper {
	
	public final static String GROUP_SEP = "#";
	
	protected static Log log = LogFactory.getLog(CsvMapper.class);
	
	/**
	 * Only the first line is read. A missing or empty first line returns null. Any heading left
	 * unmatched makes this throw, with the leftover names in the message.
	 */
	public static List<Object> csv2HeadingMap(File csvFile, Schema schema) throws Exception {
		List<Object> headingMap = new ArrayList<Object>();
		
		String headingLine = "";
		BufferedReader br = null;
		// this represents the line of headings from the csv file
		try {
			FileInputStream fs = new FileInputStream(csvFile);
			
	        br = new BufferedReader(new InputStreamReader(fs));
	       
	        headingLine = br.readLine();
	        if(headingLine==null||headingLine.length()==0) {
	        	return null;
	        }
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(br!=null) {
				br.close();
			}
		}
		
		// StringUtils.split treats adjacent commas as one and does no quote handling. Duplicate
		// headings collapse into one map key.
		String[] hds = StringUtils.split(headingLine, ",");
		HashMap<String,String> headings = new HashMap<String,String>();
		for(String s: hds) {
			headings.put(s, "");
		}
		
		
		Document templateXml = schema.getTemplate().getDocument();
		//get the primary entity
		Element primaryEntity = (Element)templateXml.selectSingleNode("//descendant-or-self::entities/entity");
		// The headings map is consumed here: matched names are removed, so whatever remains
		// afterwards is unmapped.
		headingMap = constructHeadingMap(headings,primaryEntity,"");
		log.info("Column Structure: "+headingMap.toString());
		
		if(!headings.isEmpty()) {
			//we have unmapped headings!
			String unmapped = "";
			int i = 0;
			for(String colname : headings.keySet()) {
				if(i>0) {
					unmapped += ", ";
				}
				unmapped += colname;
				i++;
			}
			throw new Exception("Columns["+unmapped+"] are not mapped. Please check their names and parent entity.");
		}
		
		return headingMap;
	}
	
	/**
	 * Builds a nested list of the headings matching the fields of the entity and its child entities.
	 * Matched headings are removed from headingsAvailableForMap.
	 * @param headingsAvailableForMap
	 * @param currentEntity
	 * @param suffix
	 * @return
	 */
	private static List<Object> constructHeadingMap(HashMap<String,String> headingsAvailableForMap, Element currentEntity, String suffix) {
	
		List<Object> headingList = new ArrayList<Object>();
		
		List<Element> templateElements =  currentEntity.elements();
		HashMap<Integer, List> groupingMap = new HashMap<Integer, List>(); //contains group list obj, that will be added (in order) to headingList at the end
		for(Element el: templateElements) {
			
			//if it is a field add to heading list
			if(el.getName().equalsIgnoreCase("field")) {
				//field name to search on
				String displayName = ((Element)el.selectSingleNode("descendant::display_name")).getText();
				//field names that startWith displayName
				List<String> headingNames = getKeyBeginWith(headingsAvailableForMap,displayName+suffix);
				
				for(String hname:headingNames){
					int groupId = getGroupingIdFromHeading(hname);
					if(groupId <= 0) {//this is a normal field add
						headingList.add(hname);
					} else { //this is a grouping field, find and add it to the right grouping map
						addToGroupingMap(groupingMap, groupId, hname);
					}
					//remove it from the possible headings
					headingsAvailableForMap.remove(hname);
				}
			}
			//if it is an entity recurse
			if(el.getName().equalsIgnoreCase("entity")) {
				// first check if grouping map is empty 
				// and add entity data to the headingList straight
				if(groupingMap.isEmpty()) {
					// Child entities are matched with no suffix only while no group has been seen
					// in this entity. Each group id n then recurses with suffix "#n", e.g.
					// "Caption#1".
					List listGroup = constructHeadingMap(headingsAvailableForMap, el,""); //contains group list obj, or a normal heading entity
					if(!listGroup.isEmpty()) {
						//only add the group list object as a list
						if(containsListsOnly(listGroup)) {
							for(Object obj:listGroup) {
								headingList.add(obj);
							}
						} else { //otherwise it is something else add as a whole
							headingList.add(listGroup);
						}
					}
				}
				
				for(Integer gid:groupingMap.keySet()) {
					List listGroup = constructHeadingMap(headingsAvailableForMap, el,suffix+GROUP_SEP+gid); //contains group list obj, or a normal heading entity
					if(!listGroup.isEmpty()) {
						addToGroupingMap(groupingMap, gid, listGroup);
					}
				}
			}
		}
		
		// add entity data from grouping map to the headingList
		for(Map.Entry<Integer, List> listGroup:groupingMap.entrySet()) {
			headingList.add(listGroup.getValue());
		} 
		
		
		return headingList;
	}
	
	
	/**
	 * A list argument is merged one level into the group's list instead of being nested.
	 */
	private static void addToGroupingMap(HashMap<Integer,List> groupingMap, int key, Object objToAdd) {
		
		List objectList = null;
		if(groupingMap.containsKey(key)) {
			objectList = groupingMap.get(key);
		} else {
			objectList = new ArrayList<Object>();
			
		}
		
		if(objToAdd instanceof List) {
			for(Object obj:(List)objToAdd) {
				objectList.add(obj);
			}
		} else {
			objectList.add(objToAdd);
		}
		
		groupingMap.put(key, objectList);
	}
	
	/**
	 * Returns the number after the last '#'. No '#' or a non-numeric tail gives -1, and "#0" gives
	 * 0; both count as plain headings.
	 */
	private static int getGroupingIdFromHeading(String heading) {
		try {
			//delimited by from last '#'
			String groupingId = heading.substring(heading.lastIndexOf("#")+1);
			return Integer.parseInt(groupingId);
		} catch(Exception e) {
			return -1;
		}
	}
	
	
	/**
	 * all keys from map that start with specified string
	 * @param map
	 * @param strToFind
	 * @return
	 */
	private static List<String> getKeyBeginWith(HashMap<String,String> map, String strToFind) {
		List<String> matchedKeys = new ArrayList<String>();
		for(String s : map.keySet()) {
			if(StringUtils.startsWithIgnoreCase(s, strToFind)) {
				matchedKeys.add(s);
			}
		}
		return matchedKeys;
	}
	
	/**
	 * checks if the entire list contains only lists or not
	 * @param theList
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private static boolean containsListsOnly(List theList) {
		if(theList == null) {
			return false;
		}
		for(Object o:theList) {
			if(!(o instanceof List)) {
				return false;
			}
		}
		return true;
	}
}
