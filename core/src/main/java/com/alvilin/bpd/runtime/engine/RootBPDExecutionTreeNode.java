/*
 * The top node of an instance's execution tree: it has no parent and holds the execution context
 * itself.
 */
package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.script.JavaScriptContext;

/**
 * The root of an execution tree: it runs the instance's BPD.
 */
public class RootBPDExecutionTreeNode extends BPDExecutionTreeNode {
    private static final long serialVersionUID = 1L;

    RootBPDExecutionTreeNode(BPDExecutionContext context, BPDBusinessProcessDiagram bpd, Reference<POType.BPD> bpdRef,
            JavaScriptContext scope) throws TeamWorksException {
        // No parent, flow object or token is passed up, so the context is set here before
        // runProcess is called.
        super(null, null, null);
        this.context = context;
        runProcess(bpd, bpdRef, scope);
    }

    /** The instance ends with its root. */
    protected void doCancelJobWithoutChildren() {
        // Marks the instance ended before saving, so the saved row's status is Completed.
        context.ended = true;
        BPDInstanceDAO.save(context);
    }
}
