package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.core.TeamWorksException;

/**
 * The node of an event attached to the activity its parent runs.
 */
public class AttachedFlowObjectExecutionTreeNode extends FlowObjectExecutionTreeNode {
    private static final long serialVersionUID = 1L;

    public AttachedFlowObjectExecutionTreeNode(FlowObjectExecutionTreeNode parent, BpmnObjectId flowObjectId, BPDToken token)
            throws TeamWorksException {
        // The parent is the activity's node. attachEvent creates the event's token before it
        // creates this node.
        super(parent, flowObjectId, token);
    }
}
