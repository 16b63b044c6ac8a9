/*
 * Gives a lane's system-lane flag and its attached participant reference.
 */
package com.alvilin.bpd.model.runtime;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

public interface BPDLane {
    Boolean getSystemLane();

    Reference<POType.Participant> getAttachedParticipant();
}
