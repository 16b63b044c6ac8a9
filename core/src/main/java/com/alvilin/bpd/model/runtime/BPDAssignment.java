package com.alvilin.bpd.model.runtime;

import org.jdom.Element;

/**
 * A pre or post assignment: the value expression (from) is evaluated and assigned to the variable (to).
 */
public class BPDAssignment {
    private final String to;
    private final String from;

    /**
     * Either attribute is null when absent. Nothing is evaluated here; both expressions are kept
     * as text.
     */
    public BPDAssignment(Element assignment) {
        to = assignment.getAttributeValue("variable");
        from = assignment.getAttributeValue("value");
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }
}
