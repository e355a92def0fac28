package com.talrabex.insight.inscribe;

import java.util.Vector;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
public class InsightMede {

    /** "s" for any count but one. */
    public static String pluralize(int count) {
        return count == 1 ? "" : "s";
    }

    /** The elements of v1 that are not in v2. */
    public static Vector findDifference(Vector v1, Vector v2) {
        Vector difference = new Vector();
        for (Object o : v1) {
            if (!v2.contains(o)) {
                difference.add(o);
            }
        }
        return difference;
    }
}
