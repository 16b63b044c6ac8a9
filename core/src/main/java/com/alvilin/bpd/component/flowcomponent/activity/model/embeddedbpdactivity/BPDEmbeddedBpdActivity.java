package com.alvilin.bpd.component.flowcomponent.activity.model.embeddedbpdactivity;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImplementation;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;

public class BPDEmbeddedBpdActivity implements BPDActivityImplementation {
    private final BpmnObjectId embeddedProcessId;

    /**
     * Given the owning activity's BPMN id rather than anything read from the child element.
     */
    public BPDEmbeddedBpdActivity(BpmnObjectId embeddedProcessId) {
        this.embeddedProcessId = embeddedProcessId;
    }

    /** The id of the activity; its embedded flow objects name it in their "in" attribute. */
    public BpmnObjectId getEmbeddedProcessId() {
        return embeddedProcessId;
    }
}
