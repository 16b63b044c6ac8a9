package com.alvilin.bpd.model.runtime;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;

import org.jdom.Element;

/**
 * A sequence flow to a target flow object; its condition (null for none) is an expression a gateway evaluates.
 */
public class BPDSequenceFlow {
    private final BpmnObjectId target;
    private final String condition;

    public BPDSequenceFlow(Element flow) {
        // moveToken compares this target with BpmnObjectId.equals, both to choose flows and to
        // count a target's incoming flows.
        target = new BpmnObjectId(flow.getAttributeValue("to"));
        condition = flow.getAttributeValue("condition");
    }

    public BpmnObjectId getTarget() {
        return target;
    }

    public String getCondition() {
        return condition;
    }
}
