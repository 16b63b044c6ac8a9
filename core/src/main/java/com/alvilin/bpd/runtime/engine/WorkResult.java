package com.alvilin.bpd.runtime.engine;

import com.alvilin.core.TeamWorksException;

/**
 * What a node's doWork asks of the engine; execute does it on the execution tree.
 */
public interface WorkResult {
    /** Whether the node's flow object has done its work (its post-assignments run). */
    boolean isJobCompleted();

    /**
     * Applies the result to the tree, for the node whose doWork returned it.
     */
    void execute(BPDExecutionContext context, BPDExecutionTreeNode node) throws TeamWorksException;
}
