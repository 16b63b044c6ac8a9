/*
 * Reads the shared task attributes through the base constructor and types the attached reference
 * as an external activity.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import org.jdom.Element;

public class BPDExternalTaskActivityImpl extends AbstractBPDTaskActivity implements BPDExternalTaskActivity {
    public BPDExternalTaskActivityImpl(Element task) {
        super(task);
    }

    @Override
    public Reference<POType.ExternalActivity> getAttachedActivityId() {
        // Casts the untyped reference held by the base class on each call.
        return POType.ExternalActivity.cast(super.getAttachedActivityId());
    }
}
