package com.alvilin.bpd.runtime.engine.workresult;

import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.BPDToken;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.core.TeamWorksException;

/**
 * The flow object is done: its token moves on, the nodes of the next flow objects take the node's place.
 */
public class FlowObjectCompletedWorkResult implements WorkResult {
    public boolean isJobCompleted() {
        return true;
    }

    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) throws TeamWorksException {
        for (BPDToken token : node.moveToken()) {
            new FlowObjectExecutionTreeNode(node.getParent(), token.getFlowObjectId(), token);
        }
        node.detach();
    }
}
