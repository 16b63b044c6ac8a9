/*
 * Narrows a task whose attached activity is an external activity, typing its attached id
 * accordingly and redeclaring the output mappings.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDParameterMapping;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

public interface BPDExternalTaskActivity extends BPDTaskActivity {
    Reference<POType.ExternalActivity> getAttachedActivityId();

    BPDParameterMapping[] getOutputParameterMapping();
}
