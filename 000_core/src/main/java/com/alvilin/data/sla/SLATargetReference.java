package com.alvilin.data.sla;

import com.alvilin.client.persistence.common.Reference;

/**
 * What an SLA is measured on: a target type (4 = an activity), the diagram and the object in it.
 */
public class SLATargetReference {
    public static final SLATargetReference NONE = new SLATargetReference(0, null, null);

    private final int targetType;
    private final Reference<?> diagramRef;
    private final String objectId;

    public SLATargetReference(int targetType, Reference<?> diagramRef, String objectId) {
        this.targetType = targetType;
        this.diagramRef = diagramRef;
        this.objectId = objectId;
    }

    public int getTargetType() {
        return targetType;
    }

    public Reference<?> getDiagramRef() {
        return diagramRef;
    }

    public String getObjectId() {
        return objectId;
    }
}
