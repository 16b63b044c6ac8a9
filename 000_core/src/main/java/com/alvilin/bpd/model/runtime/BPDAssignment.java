package com.alvilin.bpd.model.runtime;

import org.jdom.Element;

/**
 * A pre or post assignment: the value expression is evaluated and assigned to the variable.
 */
public class BPDAssignment {
    private final String to;
    private final String from;

    public BPDAssignment(Element assignment) {
        to = assignment.getAttributeValue("value");
        from = assignment.getAttributeValue("variable");
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }
}
