package com.alvilin.core.sla;

import com.alvilin.client.persistence.Metric;
import com.alvilin.client.persistence.SLA;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.VersionedPOWrapper;
import com.alvilin.component.trackingpoint.worker.TrackedValuesRecord;

import java.math.BigDecimal;

/** An SLA is tracked as a group (euid: its id's value) with a point where its metric passed it. */
public final class SLATrackingGroupHelper {
    private SLATrackingGroupHelper() {
    }

    /** Fills the record with the value, threshold and level at the point; false for no violation (level not above 0). */
    public static boolean fillInSLAThresholdTraversal(TrackedValuesRecord record, String euid,
            VersionedPOWrapper<POType.SLA, SLA> sla, Metric metric, BigDecimal value, BigDecimal targetValue,
            double violationLevel) {
        // A level of zero or less leaves the record untouched.
        if (violationLevel <= 0) {
            return false;
        }
        // The group is keyed by the UUID of the SLA's target id; the caller supplies the point's
        // id.
        String slaId = ID.getUUID(Reference.getTargetId(sla.getReference()));
        record.setGroupExternalUniqueId(slaId);
        record.setGroupVersioningContext(sla.getContext());
        record.setPointExternalUniqueId(euid);
        record.setPointVersioningContext(sla.getContext());
        // The metric value goes under the metric's GUID. The threshold and level go under
        // "<slaId>:THRESHOLD" and "<slaId>:VIOLATION". A level of 1.5 is written "1.5".
        record.addValue(metric.getGuid(), "kpinum", value.toString());
        record.addValue(slaId + ":THRESHOLD", "kpinum", targetValue.toString());
        record.addValue(slaId + ":VIOLATION", "number", String.valueOf(violationLevel));
        return true;
    }
}
