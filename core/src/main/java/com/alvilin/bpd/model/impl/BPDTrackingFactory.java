package com.alvilin.bpd.model.impl;

import com.alvilin.bpd.model.runtime.BPDFlowObject;

/**
 * The ids of a flow object's tracking points, made from its id (the flow object's GUID).
 */
public final class BPDTrackingFactory {
    private BPDTrackingFactory() {
    }

    /**
     * The flow object's id followed by ":SKIP", so every skip of one flow object gets the same id.
     */
    public static String generateActivitySkipEuid(BPDFlowObject flowObject) {
        return flowObject.getBpmnId().getObjectId() + ":SKIP";
    }

    /**
     * The two ids differ only in their suffix. For example, id "a1" gives "a1:PRE" or "a1:POST".
     */
    public static String generateActivityPrePostEuid(BPDFlowObject flowObject, boolean post) {
        return flowObject.getBpmnId().getObjectId() + (post ? ":POST" : ":PRE");
    }
}
