package com.talrabex.insight.core.util;

import java.io.PrintWriter;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** Writes XML lines with indentation to a PrintWriter. */
public class XMLWriter {
    protected PrintWriter out;

    public XMLWriter(PrintWriter out) {
        this.out = out;
    }

    public XMLWriter line(int indent, String text) {
        for (int i = 0; i < indent; i++) {
            out.print("  ");
        }
        out.print(text);
        out.print(System.getProperty("line.separator", "\n"));
        return this;
    }

    /** An element holding escaped text. */
    public XMLWriter element(int indent, String name, Object value) {
        return line(indent, "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">");
    }

    public void flush() {
        out.flush();
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
