/*
 * An immutable record of a message event triggered by a UCA: the event's id, the flow object id as
 * a plain string, and the id of the process parameter used for correlation.
 */
package com.alvilin.bpd.runtime.engine.message;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * A message event of a BPD that a UCA triggers.
 */
public class UCAEventInfo {
    private final ID<POType.BpdEvent> eventId;
    /**
     * Held as a string here, not as a BpmnObjectId.
     */
    private final String flowObjectId;
    private final ID<POType.ProcessParameter> correlationParameterId;

    public UCAEventInfo(ID<POType.BpdEvent> eventId, String flowObjectId, ID<POType.ProcessParameter> correlationParameterId) {
        this.eventId = eventId;
        this.flowObjectId = flowObjectId;
        this.correlationParameterId = correlationParameterId;
    }

    public ID<POType.BpdEvent> getEventId() {
        return eventId;
    }

    public String getFlowObjectId() {
        return flowObjectId;
    }

    public ID<POType.ProcessParameter> getCorrelationParameterId() {
        return correlationParameterId;
    }
}
