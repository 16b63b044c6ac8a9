package com.alvilin.bpd.runtime.engine.workresult;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivity;
import com.alvilin.bpd.component.flowcomponent.activity.worker.BPDActivityWorker;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.BPDToken;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.core.TeamWorksException;

/**
 * The flow object is done: its token moves on, the nodes of the next flow objects take the node's place. When
 * an instance of a parallel multi-instance activity is done, the activity's worker is asked whether its token
 * goes on now (childWillProduceToken); if so the instances still running are cancelled, and the activity runs on.
 */
public class FlowObjectCompletedWorkResult implements WorkResult {
    public boolean isJobCompleted() {
        return true;
    }

    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) throws TeamWorksException {
        // Each token the node passes on gets a node of its own under this node's parent. The new
        // node is not kept here, so creating it must be what links it in.
        for (BPDToken token : node.moveToken()) {
            new FlowObjectExecutionTreeNode(node.getParent(), token.getFlowObjectId(), token);
        }
        node.detach();
        BPDExecutionTreeNode parent = node.getParent();
        // A child with its parent's flow object id is one instance of a multi-instance activity,
        // and the parent is that activity's node. Any other completion ends here.
        if (node.getFlowObjectId().equals(parent.getFlowObjectId())) {
            FlowObjectExecutionTreeNode activity = (FlowObjectExecutionTreeNode) parent;
            BPDActivity model = (BPDActivity) activity.getFlowObject().getComponent();
            // Calling equals on the constant makes a null ordering count as not 1 instead of
            // throwing.
            if (Integer.valueOf(1).equals(model.getMIOrdering())
                    && ((BPDActivityWorker) activity.getWorker()).childWillProduceToken(activity.createWorkerContext(null), model)) {
                for (BPDExecutionTreeNode child : activity.getChildren()) {
                    // Only the activity's other instances are cancelled. Children for other flow
                    // objects keep running.
                    if (child.getFlowObjectId().equals(activity.getFlowObjectId())) {
                        child.cancelJob();
                    }
                }
            }
        }
    }
}
