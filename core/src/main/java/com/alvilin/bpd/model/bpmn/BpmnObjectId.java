package com.alvilin.bpd.model.bpmn;

import java.io.Serializable;

/**
 * The id of an object in a diagram (a flow object, lane or tracked field): the id the BPD XML gives it.
 */
public class BpmnObjectId implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Must not be null, because equals and hashCode dereference it.
     */
    private final String objectId;

    public BpmnObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by the id string alone, so a BPDObjectIdImpl equals a BpmnObjectId with the
        // same text.
        return o instanceof BpmnObjectId && objectId.equals(((BpmnObjectId) o).objectId);
    }

    @Override
    public int hashCode() {
        return objectId.hashCode();
    }

    @Override
    public String toString() {
        return objectId;
    }
}
