/*
 * An immutable, serializable token identified by its instance and its number; the flow object it
 * has reached is carried along but is left out of equality.
 */
package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.runtime.BPDInstanceId;

import java.io.Serializable;

/**
 * A token of an instance's net state, at the flow object it has reached.
 */
public class BPDToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BPDInstanceId bpdInstanceId;
    private final int id;
    private final BpmnObjectId flowObjectId;

    BPDToken(BPDInstanceId bpdInstanceId, int id, BpmnObjectId flowObjectId) {
        this.bpdInstanceId = bpdInstanceId;
        this.id = id;
        this.flowObjectId = flowObjectId;
    }

    public BPDInstanceId getBpdInstanceId() {
        return bpdInstanceId;
    }

    public int getId() {
        return id;
    }

    public BpmnObjectId getFlowObjectId() {
        return flowObjectId;
    }

    @Override
    public boolean equals(Object o) {
        // Two tokens are equal when they share instance and number, even when their flow objects
        // differ.
        return o instanceof BPDToken && id == ((BPDToken) o).id && bpdInstanceId.equals(((BPDToken) o).bpdInstanceId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal tokens hash alike; an instance hash of 5
        // and id 3 give 158.
        return 31 * bpdInstanceId.hashCode() + id;
    }

    @Override
    public String toString() {
        return "token " + id + " of " + bpdInstanceId + " at " + flowObjectId;
    }
}
