package com.alvilin.bpd.component.flowcomponent.activity.worker.workresult;

import com.alvilin.bpd.component.flowcomponent.activity.worker.BPDActivityWorker;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.core.TeamWorksException;

/**
 * Creates the next instances of a loop or multi-instance activity: children of its node that run the
 * activity's implementation, each on a token of its own; when the last is done the activity runs again.
 */
public class CreateMIActivityChildWorkResult implements WorkResult {
    private final int childCount;
    /**
     * miCounter is only read by toString.
     */
    private final int miCounter;

    public CreateMIActivityChildWorkResult(int childCount, int miCounter) {
        this.childCount = childCount;
        this.miCounter = miCounter;
    }

    public boolean isJobCompleted() {
        return false;
    }

    /**
     * Each child gets its own token on the activity's flow object. Only the last child made is
     * marked as the last loop step: childCount 3 makes children 0, 1 and 2, and only 2 is last.
     * childCount 0 creates nothing.
     */
    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) throws TeamWorksException {
        for (int i = 0; i < childCount; i++) {
            FlowObjectExecutionTreeNode child = new FlowObjectExecutionTreeNode(node, node.getFlowObjectId(),
                    node.findNetState().createToken(node.getFlowObjectId()));
            BPDActivityWorker worker = (BPDActivityWorker) child.getWorker();
            // With ignoreMIData set, the child is auto-tracked even for a loop type that tracks
            // nothing on the activity itself (see FlowObjectExecutionTreeNode.shouldAutoTrack).
            worker.setIgnoreMIData(true);
            worker.setLoopStep(true);
            worker.setLastLoopStep(i == childCount - 1);
        }
    }

    @Override
    public String toString() {
        return childCount + " instance(s) from loop step " + miCounter;
    }
}
