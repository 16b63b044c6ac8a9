/*
 * A work result that leaves the node's job unfinished and registers the node on the execution tree
 * to wait for a notification the filter accepts.
 */
package com.alvilin.bpd.runtime.engine.workresult;

import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityCompletedNotificationFilter;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;

/**
 * The node waits for the notification the filter accepts.
 */
public class WaitForNotificationWorkResult implements WorkResult {
    private final TaskActivityCompletedNotificationFilter filter;

    public WaitForNotificationWorkResult(TaskActivityCompletedNotificationFilter filter) {
        this.filter = filter;
    }

    public boolean isJobCompleted() {
        // False keeps the node's post-assignments from running while it waits.
        return false;
    }

    public void execute(BPDExecutionContext context, BPDExecutionTreeNode node) {
        // The wait is registered on the context's execution tree, not on the node.
        context.getExecutionTree().waitForNotification(filter, node);
    }
}
