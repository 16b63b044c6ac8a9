package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityCompletedNotificationFilter;
import com.alvilin.bpd.model.runtime.BPDFlowObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The execution tree of an instance: the root runs the BPD; below it a FlowObjectExecutionTreeNode for each
 * token, whose children are its attached events, its multi-instance children or the sub-process it calls.
 * The host runs it:
 * <pre>
 * BPDExecutionContext context = BPDEngine.startInstance(rootContext, bpdRef, inputs);
 * for (BPDExecutionTreeNode node; (node = context.getExecutionTree().findRunnableNode()) != null;) {
 *     node.doWork(null).execute(context, node);
 * }
 * // when a task completes (the token is the task's BPDTokenSnapshot's), then the loop again:
 * BPDExecutionTreeNode node = context.getExecutionTree().takeWaitingNode(token);
 * node.doWork(new TaskActivityWorkerData(...)).execute(context, node);
 * </pre>
 */
public class BPDExecutionTree {
    private final RootBPDExecutionTreeNode root;
    /**
     * Keyed by token, so at most one node waits per token. A later wait on the same token replaces
     * the earlier node.
     */
    private final Map<BPDToken, BPDExecutionTreeNode> waiting = new HashMap<BPDToken, BPDExecutionTreeNode>();

    BPDExecutionTree(RootBPDExecutionTreeNode root) {
        this.root = root;
    }

    public RootBPDExecutionTreeNode getRoot() {
        return root;
    }

    /** A node that can run now: it has no children other than attached events, and needs no data from outside. */
    public BPDExecutionTreeNode findRunnableNode() {
        return findRunnableNode(root);
    }

    /**
     * Depth first, children before the node itself, so the first runnable descendant wins.
     */
    private static BPDExecutionTreeNode findRunnableNode(BPDExecutionTreeNode node) {
        boolean onlyAttachedEvents = true;
        for (BPDExecutionTreeNode child : node.getChildren()) {
            BPDFlowObject flowObject = child.getFlowObjectQuietly();
            // A child whose flow object is gone from the diagram blocks its parent, like any child
            // that is not an attached event.
            onlyAttachedEvents &= flowObject != null && flowObject.isAttachedToFlowObject();
            BPDExecutionTreeNode found = findRunnableNode(child);
            if (found != null) {
                return found;
            }
        }
        // A node without children passes the first test, so canContinueWithoutWorkerData alone
        // decides. The base class answers false.
        return onlyAttachedEvents && node.canContinueWithoutWorkerData() ? node : null;
    }

    /** The node waits for the completion of the task of the filter's token. */
    public void waitForNotification(TaskActivityCompletedNotificationFilter filter, BPDExecutionTreeNode node) {
        waiting.put(filter.getToken(), node);
    }

    /** The node that waits for the completion of the task of the token; null if none does (any more). */
    public BPDExecutionTreeNode takeWaitingNode(BPDToken token) {
        // The entry is removed either way. A node detached or cancelled since it began waiting
        // gives null, so a completion arriving after that finds no node.
        BPDExecutionTreeNode node = waiting.remove(token);
        return node != null && node.isAttached() ? node : null;
    }
}
