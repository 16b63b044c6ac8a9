package com.alvilin.bpd.component.flowcomponent.activity.worker.workresult;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;

/**
 * Starts the event sub-process of an activity like an embedded process; when it ends, so does the activity's
 * thread.
 */
public class CreateEventEmbeddedBPDActivityWorkResult extends CreateEmbeddedBPDActivityWorkResult {
    /**
     * Only the role of the id differs. Starting works as for any embedded process.
     */
    public CreateEventEmbeddedBPDActivityWorkResult(BpmnObjectId activityId, BpmnObjectId eventEmbeddedProcessId) {
        super(activityId, eventEmbeddedProcessId);
    }
}
