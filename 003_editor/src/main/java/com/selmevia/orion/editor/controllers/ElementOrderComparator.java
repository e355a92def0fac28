package com.selmevia.orion.editor.controllers;

import java.util.Comparator;

import org.dom4j.Element;

/**
 * Orders elements by their "order" attribute; a missing or non-numeric
 * attribute counts as -1.
 */
final class ElementOrderComparator implements Comparator {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object,
	 * java.lang.Object)
	 */
	public int compare(Object c1, Object c2) {
		int order1 = 0;
		int order2 = 0;
		try {
			order1 = Integer.parseInt(((Element) c1)
					.attributeValue("order"));
		} catch (Exception e) {
			order1 = -1;
		}
		try {
			order2 = Integer.parseInt(((Element) c2)
					.attributeValue("order"));
		} catch (Exception e) {
			order2 = -1;
		}
		return order1 - order2;
	}
}
