package com.alvilin.bpd.component.flowcomponent.activity.worker.workresult;

import com.alvilin.bpd.component.flowcomponent.activity.worker.SubBPDExecutionTreeNode;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramFactory;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.runtime.engine.BPDEngine;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.script.JavaScriptContext;

import java.util.HashMap;

/**
 * Starts the linked sub-process an activity calls, as the child of its node, with its own variables: their
 * defaults, then the input assignments (target "tw.local.&lt;name&gt;", value). When it ends the activity runs on.
 */
public class CreateSubBPDActivityWorkResult implements WorkResult {
    private final BpmnObjectId activityId;
    /**
     * toString shows bpdRef as given, not the reference resolved from the root.
     */
    private final Reference<POType.BPD> bpdRef;
    private final boolean diagramRefRelativeToParent;
    private final HashMap<String, Object> assignments;

    /** bpdRef is relative to the calling diagram's snapshot, or to the root's if diagramRefRelativeToParent is false. */
    public CreateSubBPDActivityWorkResult(BpmnObjectId activityId, Reference<POType.BPD> bpdRef,
            boolean diagramRefRelativeToParent, HashMap<String, Object> assignments) {
        this.activityId = activityId;
        this.bpdRef = bpdRef;
        this.diagramRefRelativeToParent = diagramRefRelativeToParent;
        this.assignments = assignments;
    }

    public boolean isJobCompleted() {
        return false;
    }

    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) throws TeamWorksException {
        // A reference relative to the caller gets the calling node's dependency path from the root
        // put in front of it, so the lookup in the root versioning context reaches the caller's
        // snapshot. Otherwise bpdRef is already from the root and is used as is.
        Reference<POType.BPD> refFromRoot = diagramRefRelativeToParent
                ? Reference.prepend(node.getDependencyPathFromRoot(), bpdRef) : bpdRef;
        BPDBusinessProcessDiagram bpd = BPDBusinessProcessDiagramFactory.getInstance()
                .findByPrimaryKey(context.getRootVersioningContext(), refFromRoot);
        // The sub-process gets a fresh symbol table from its default pool's variables, with the
        // assignments applied. The null embedded id starts it at its diagram's top-level start
        // event, and a diagram without one throws.
        BPDEngine.startProcess(new SubBPDExecutionTreeNode(node, bpd, refFromRoot,
                new JavaScriptContext(bpd.getDefaultPool().getVariables(), assignments)), null);
    }

    @Override
    public String toString() {
        return "sub-process " + bpdRef + " called by " + activityId;
    }
}
