package com.talrabex.insight.server;

import java.util.Date;

/**
 * A Date of the Insight server classes, taken at the moment it is made (batch element processing
 * times and the like).
 */
public class SimpleDate extends Date {
    private static final long serialVersionUID = 1L;

    public SimpleDate() {
        super();
    }

    public SimpleDate(long time) {
        super(time);
    }
}
