package com.alvilin.data.sla;

import com.alvilin.client.persistence.common.Reference;

/**
 * What an SLA is measured on: NONE (a flow object other than an activity) has no SLAs; an SLA applies to every
 * activity that reports its metric (MetricRuntime), so a target's type, diagram and object are not kept.
 */
public class SLATargetReference {
    public static final SLATargetReference NONE = new SLATargetReference(0, null, null);

    /**
     * The arguments are not kept, so every instance is alike and NONE differs only by identity.
     */
    public SLATargetReference(int targetType, Reference<?> diagramRef, String objectId) {
    }
}
