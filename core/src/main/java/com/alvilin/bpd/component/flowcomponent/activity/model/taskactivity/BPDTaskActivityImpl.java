/*
 * Reads the shared task attributes through the base constructor and types the attached reference
 * as a service.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import org.jdom.Element;

/**
 * A task done with a service (TWProcess).
 */
public class BPDTaskActivityImpl extends AbstractBPDTaskActivity {
    public BPDTaskActivityImpl(Element task) {
        super(task);
    }

    @Override
    public Reference<POType.TWProcess> getAttachedActivityId() {
        // The cast is applied on every call.
        return POType.TWProcess.cast(super.getAttachedActivityId());
    }
}
