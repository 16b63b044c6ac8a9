package com.alvilin.bpd.runtime.engine.workresult;

import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.core.TeamWorksException;

/**
 * The thread of an event sub-process has ended: its node leaves the tree and passes no token on.
 */
public class BPDThreadCompletedWorkResult implements WorkResult {
    public boolean isJobCompleted() {
        // The work counts as done, but the node is only detached and passes no token on.
        return true;
    }

    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) throws TeamWorksException {
        node.detach();
    }
}
