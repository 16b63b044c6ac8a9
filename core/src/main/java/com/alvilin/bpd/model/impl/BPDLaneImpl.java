/*
 * Lane read from a lane element of the BPD XML. It holds its BPMN id, system flag and attached
 * participant, and points back to the pool it was built with.
 */
package com.alvilin.bpd.model.impl;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.runtime.BPDLane;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import org.jdom.Element;

public class BPDLaneImpl implements BPDLane {
    private final BpmnObjectId bpmnId;
    private final Boolean systemLane;
    private final Reference<POType.Participant> attachedParticipant;
    private final BPDPoolImpl pool;

    public BPDLaneImpl(Element lane, BPDPoolImpl pool) {
        bpmnId = new BpmnObjectId(lane.getAttributeValue("id"));
        systemLane = BPDXml.bool(lane, "system");
        // The participant attribute is read as a reference and cast to a participant reference.
        attachedParticipant = POType.Participant.cast(BPDXml.ref(lane, "participant"));
        this.pool = pool;
    }

    public BpmnObjectId getBpmnId() {
        return bpmnId;
    }

    public BPDPoolImpl getPool() {
        return pool;
    }

    public Boolean getSystemLane() {
        return systemLane;
    }

    public Reference<POType.Participant> getAttachedParticipant() {
        return attachedParticipant;
    }
}
