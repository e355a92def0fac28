package com.selmevia.orion.editor.util;

import com.selmevia.orion.editor.domain.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class XmlUtil {

	private final static Logger log = Logger.getLogger(XmlUtil.class);
	
	/**
	 * Elements without a numeric order attribute sort as -1, ahead of every numbered element.
	 * Arrays.sort on objects is stable, so ties keep their document order.
	 */
	private static Comparator sortByOrder = new Comparator() {
        public int compare(Object c1, Object c2) {
            int order1 = 0, order2 = 0;
             try {
                 order1 = Integer.parseInt(((Element) c1).attributeValue("order"));
             } catch (Exception e) {
                 // the element doesn't have an order attribute
                 order1 = -1;
             }
             try {
                 order2 = Integer.parseInt(((Element) c2).attributeValue("order"));
             } catch (Exception e) {
                 // the element doesn't have an order attribute
                 order2 = -1;
             }
            return (order1 - order2);
        }
    };

	/**
	 * Returns, in document order, the children that have a non-blank fType attribute, renamed to
	 * "field" in place. Other children are skipped.
	 */
	public static List<Element> getFieldElements(Element fieldsElement) throws Exception{


		List<Element> feList = new ArrayList<Element>();
		List<Element> fEle = fieldsElement.elements();
		for(Element el : fEle){
			if(el.attribute("fType") !=null && StringUtils.isNotBlank(el.attributeValue("fType"))){
				el.setName("field");
				feList.add(el);
			}
		}

		return feList;
	}

	/*
	 * Moves the 'field' elements of each 'fields' child, and the children of each
	 * 'entity' child, up to be direct children of this element, cleaning their names.
	 * '_e' children are normalized recursively.
	 */

	public static void normalize(Element thisElement){
		List<Element> childElements = null;
		boolean dirty = false;
		// Repeats until a pass moves nothing, because children moved up may themselves be "fields"
		// or "entity" elements that need the same treatment.
		do{

		childElements = thisElement.elements();
		dirty = false;
		for(Element el : childElements){
			try{
				if(el.getName() == "_e"){
					normalize(el);
				} else if(el.getName() == "fields"){
					// Works on a clone, so the field elements taken are copies and the original
					// "fields" element is detached whole.
					List<Element> fieldElements = getFieldElements((Element)el.clone());
					el.detach();
					for(Element fe : fieldElements){
						String fname = Template.cleanName(fe.attributeValue("name"));
						fe.addAttribute("name", fname);
						fe.detach();
						thisElement.add(fe);
					}
					dirty = true;
				} else if (el.getName() == "entity"){
					Element currentEl = (Element) el.clone();
					List<Element> childrenEl = currentEl.elements();
					el.detach();
					for(Element ce : childrenEl){
						String fname = Template.cleanName(ce.attributeValue("name"));
						ce.addAttribute("name", fname);
						ce.detach();
						thisElement.add(ce);
					}
					dirty = true;
				}
			} catch(Exception e){
				// A failing child is logged and skipped, and the rest of the pass continues.
				log.error(e.getMessage());
			}
		}
		} while(dirty);
	}

	public static void renameElements(Element thisElement, String oldName, String replacement){
		List<Element> childElements = thisElement.elements();
		for(Element ce : childElements){
			if(ce.getName().equals(oldName)){
				// Only matching elements are descended into, so a match below a non-matching
				// element keeps its name. Renaming "a" to "b" in <x><a><a/></a><c><a/></c></x>
				// changes only the first two.
				renameElements(ce, oldName, replacement);
				ce.setName(replacement);
			}
		}
	}
/**
 * This method can be used to reorder entities or fields in the template
 * The eleemts are sorted against their order attribute ass an integer.
 */
	public static void orderElements(Element thisElement){
		List<Element> childElements = thisElement.elements();
		for(Element ce : childElements){
			//Check to see if the element to be sorted contains sub elements
			//If so, call this method on it as well.
			if(ce.getName() == "entity"){
				// Nested entities are sorted and renumbered first, before this level is sorted.
				orderElements(ce);
			}

		}
		Element[] reorderedElements = new Element[childElements.size()];
		for(int i=0; i<childElements.size(); i++){
			reorderedElements[i] = childElements.get(i);
			// Children are detached so that adding them back appends them in sorted order.
			reorderedElements[i].detach();
		}
		Arrays.sort(reorderedElements, sortByOrder);
		//Now all the elements in the array are sorted based on order attribute
		//Now renumber the order attribute from 1
		int order = 1;
		for(int i=0; i<reorderedElements.length; i++){
			// Only elements that carry an order attribute are renumbered, from 1 without gaps.
			// Orders 5, none, 2 sort as none, 2, 5 and become none, 1, 2. A non-numeric order
			// sorts as -1 but is still renumbered.
			if(reorderedElements[i].attributeValue("order", "no_order") != "no_order"){
				reorderedElements[i].addAttribute("order", String.valueOf(order));
				order++;
			}
		}
		//Now add the elements back in the right order.
		for(int i=0; i<reorderedElements.length; i++){
			thisElement.add(reorderedElements[i]);
		}


	}
	

	public static List<String> getFieldList(Element thisElement){

		List<Element> childElements = null;
		List<String> fieldNames = new ArrayList<String>();
		childElements = thisElement.elements();
		for(Element el : childElements){
			try{
			if(el.getName() == "field"){
				String fname = Template.cleanName(el.attributeValue("name"));
				fieldNames.add(fname);
			} else if(el.getName() == "entity"){
				// Depth-first, so names from a nested entity appear where that entity sits among
				// its siblings.
				fieldNames.addAll(getFieldList(el));
			}
			} catch(Exception e){
				log.error(e.getMessage());
			}
		}

		return fieldNames;

	}

	/**
	 * Returns a list of every entity in this template item and all sub entities
	 */
	public static List<String> getEntityList(Element thisElement){

		List<Element> childElements = null;
		List<String> entityNames = new ArrayList<String>();
		boolean hasFieldElementsOnly = true;
		childElements = thisElement.elements();
		// This element's own name comes first, then nested entity names in preorder. Field
		// children add nothing.
		entityNames.add(thisElement.attributeValue("name"));
		for(Element el : childElements){
			try{
				if(el.getName() == "entity"){
				hasFieldElementsOnly = false;
				entityNames.addAll(getEntityList(el));
			}
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}


		return entityNames;
	}
}
