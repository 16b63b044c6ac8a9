package com.alvilin.bpd.component.flowcomponent.event.worker;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorker;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.bpd.runtime.engine.workresult.FlowObjectCompletedWorkResult;
import com.alvilin.bpd.runtime.engine.workresult.NoOperationWorkResult;

/**
 * An event completes at once. An event attached to an activity waits until it has caught the activity's
 * exception (BPDEngineUtils.tryToDeliverExceptionToEvent), then completes in the activity's process.
 */
public class BPDEventWorker implements BPDFlowComponentWorker {
    private static final long serialVersionUID = 1L;

    /**
     * A free-standing event may always go on. An attached event may go on only once its node holds
     * a caught exception.
     */
    public boolean canContinueWithoutWorkerData(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) {
        return !model.getFlowObject().isAttachedToFlowObject() || context.getBPDExecutionTreeNode().getCaughtException() != null;
    }

    public WorkResult doWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) {
        // NoOperationWorkResult leaves the node in place, so an attached event keeps waiting until
        // it runs again after catching an exception.
        return canContinueWithoutWorkerData(context, model) ? new FlowObjectCompletedWorkResult() : new NoOperationWorkResult();
    }

    /**
     * Events run pre- and post-assignments and attached events like any other flow object.
     */
    public boolean canExecutePreAndPostAssignments(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) {
        return true;
    }

    public boolean canExecuteAttachedEvents(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) {
        return true;
    }

    public void beforePreAssignmentsExecution(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) {
        // nothing to prepare: the event does all its work in doWork
    }

    public void cancelWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) {
        // nothing to cancel: the event holds no work outside its node
    }
}
