package com.alvilin.bpd.component.flowcomponent.activity.model.eventembeddedbpdactivity;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImplementation;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;

public class BPDEventEmbeddedBpdActivity implements BPDActivityImplementation {
    private final BpmnObjectId eventEmbeddedProcessId;

    /**
     * Given the owning activity's BPMN id; nothing from the eventSubProcess child element is read.
     */
    public BPDEventEmbeddedBpdActivity(BpmnObjectId eventEmbeddedProcessId) {
        this.eventEmbeddedProcessId = eventEmbeddedProcessId;
    }

    /** The id of the activity; its embedded flow objects name it in their "in" attribute. */
    public BpmnObjectId getEventEmbeddedProcessId() {
        return eventEmbeddedProcessId;
    }
}
