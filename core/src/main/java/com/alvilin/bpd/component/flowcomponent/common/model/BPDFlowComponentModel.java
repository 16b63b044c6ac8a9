/*
 * A flow component model reports its component type, its metric settings and the diagram flow
 * object it belongs to.
 */
package com.alvilin.bpd.component.flowcomponent.common.model;

import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.data.metric.MultipleMetricSettings;

public interface BPDFlowComponentModel {
    /** "Event", "Activity" or "Gateway". */
    String getComponentType();

    MultipleMetricSettings getMetricSettings();

    BPDFlowObject getFlowObject();
}
