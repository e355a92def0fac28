package com.talrabex.insight.core.catalog.iface;

import com.talrabex.insight.core.util.XMLWriter;

import java.io.PrintWriter;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** The template of a collection: its entity types and fields. */
public interface BaseTemplate {
    /** Writes the template XML to the writer and returns the XMLWriter that wrote it. */
    public XMLWriter toXML(PrintWriter writer);
}
