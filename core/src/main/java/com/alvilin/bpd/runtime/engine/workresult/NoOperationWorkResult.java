package com.alvilin.bpd.runtime.engine.workresult;

import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;

/**
 * Nothing to do: the node stays as it is.
 */
public class NoOperationWorkResult implements WorkResult {
    public boolean isJobCompleted() {
        // The work is not done, so the node's post-assignments do not run.
        return false;
    }

    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) {
        // the tree stays as it is
    }
}
