package com.alvilin.bpd.component.flowcomponent.activity.worker;

import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.script.JavaScriptContext;

/**
 * The process an activity calls, as the activity node's child: a linked sub-process with its own diagram and
 * variables, or an embedded process, which shares the activity's diagram and scope.
 */
public class SubBPDExecutionTreeNode extends BPDExecutionTreeNode {
    private static final long serialVersionUID = 1L;

    /**
     * Builds the node under the activity and starts the process at once in the given scope. If
     * starting it throws, the caller gets no node.
     */
    public SubBPDExecutionTreeNode(BPDExecutionTreeNode activity, BPDBusinessProcessDiagram diagram,
            Reference<POType.BPD> diagramRefFromRoot, JavaScriptContext scope) throws TeamWorksException {
        super(activity, null, null);
        runProcess(diagram, diagramRefFromRoot, scope);
    }
}
