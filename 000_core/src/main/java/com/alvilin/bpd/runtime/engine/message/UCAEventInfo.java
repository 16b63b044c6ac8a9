package com.alvilin.bpd.runtime.engine.message;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * A message event of a BPD that a UCA triggers.
 */
public class UCAEventInfo {
    private final String flowObjectId;

    public UCAEventInfo(ID<POType.BpdEvent> eventId, String flowObjectId, ID<POType.ProcessParameter> correlationParameterId) {
        this.flowObjectId = flowObjectId;
    }

    public String getFlowObjectId() {
        return flowObjectId;
    }
}
