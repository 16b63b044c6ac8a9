package com.alvilin.bpd.component.flowcomponent.common.worker;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.core.TeamWorksException;

import java.io.Serializable;

/**
 * Does the work of one kind of flow component for a node of the execution tree.
 */
public interface BPDFlowComponentWorker extends Serializable {
    /** Whether the node can run now, without data from outside (such as a completed task). */
    boolean canContinueWithoutWorkerData(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
            throws TeamWorksException;

    /**
     * Whether the node's pre- and post-assignments are to run for this component.
     */
    boolean canExecutePreAndPostAssignments(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
            throws TeamWorksException;

    boolean canExecuteAttachedEvents(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
            throws TeamWorksException;

    /**
     * Called before the node's pre-assignments run.
     */
    void beforePreAssignmentsExecution(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
            throws TeamWorksException;

    /**
     * Runs the component's work. The context's worker data is null when the node continues without
     * outside data.
     */
    WorkResult doWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException;

    void cancelWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException;
}
