/*
 * execute builds a SubBPDExecutionTreeNode under the activity's node and has BPDEngine start the
 * embedded process from it, while isJobCompleted reports the job as still open.
 */
package com.alvilin.bpd.component.flowcomponent.activity.worker.workresult;

import com.alvilin.bpd.component.flowcomponent.activity.worker.SubBPDExecutionTreeNode;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.runtime.engine.BPDEngine;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.core.TeamWorksException;

/**
 * Starts the embedded process of an activity as the child of its node, in the activity's diagram and variables.
 * When it ends the activity runs on.
 */
public class CreateEmbeddedBPDActivityWorkResult implements WorkResult {
    /**
     * Used only in toString.
     */
    private final BpmnObjectId activityId;
    private final BpmnObjectId embeddedProcessId;

    public CreateEmbeddedBPDActivityWorkResult(BpmnObjectId activityId, BpmnObjectId embeddedProcessId) {
        this.activityId = activityId;
        this.embeddedProcessId = embeddedProcessId;
    }

    /**
     * Always false, so applying this result does not count the activity's job as done.
     */
    public boolean isJobCompleted() {
        return false;
    }

    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) throws TeamWorksException {
        // The child node shares the node's diagram, its diagram reference from the root and its
        // local symbol table, so the embedded process works on the activity's variables.
        BPDEngine.startProcess(new SubBPDExecutionTreeNode(node, node.getDiagram(), node.getDiagramRefFromRoot(),
                node.getLocalSymbolTable()), embeddedProcessId);
    }

    @Override
    public String toString() {
        // For example "embedded process X of Y", where X is the embedded process id and Y is the
        // activity id.
        return "embedded process " + embeddedProcessId + " of " + activityId;
    }
}
