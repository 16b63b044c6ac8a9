package com.alvilin.bpd.model.impl;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;

/**
 * The id of a diagram; the value of its ID&lt;POType.BPD&gt;.
 */
public class BPDObjectIdImpl extends BpmnObjectId {
    private static final long serialVersionUID = 1L;

    /**
     * Equals any BpmnObjectId that holds the same string.
     */
    public BPDObjectIdImpl(String objectId) {
        super(objectId);
    }
}
