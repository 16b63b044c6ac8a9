package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramFactory;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

import java.util.Map;

/**
 * Starts instances and the processes in them; the host then runs them (see BPDExecutionTree).
 */
public final class BPDEngine {
    private BPDEngine() {
    }

    /**
     * Starts an instance of the BPD (bpdRef from rootContext, the deployed snapshot it is started in); the inputs
     * are assignments to its variables (target "tw.local.&lt;name&gt;", value).
     */
    public static BPDExecutionContext startInstance(VersioningContext rootContext, Reference<POType.BPD> bpdRef,
            Map<String, ?> inputs) throws TeamWorksException {
        // The diagram is looked up in the root versioning context, the same context later
        // sub-process lookups resolve against.
        BPDBusinessProcessDiagram bpd = BPDBusinessProcessDiagramFactory.getInstance().findByPrimaryKey(rootContext, bpdRef);
        BPDExecutionContext context = new BPDExecutionContext(rootContext, bpdRef, bpd, inputs);
        // The root node starts at the BPD's own start event, since no embedded process id is
        // given.
        startProcess(context.getExecutionTree().getRoot(), null);
        return context;
    }

    /**
     * Puts a token on the start event of the process node's diagram, or of the embedded process of the activity
     * embeddedProcessId, and creates its node.
     */
    public static void startProcess(BPDExecutionTreeNode process, BpmnObjectId embeddedProcessId) throws TeamWorksException {
        // A null embeddedProcessId asks for the diagram's top-level start event.
        BPDFlowObject start = process.getDiagram().getStartEvent(embeddedProcessId);
        if (start == null) {
            throw new TeamWorksException("The process " + process.getNodeName() + " has no start event");
        }
        // The node is not kept here. Creating it under process, with its token, is what starts the
        // process.
        new FlowObjectExecutionTreeNode(process, start.getBpmnId(), process.findNetState().createToken(start.getBpmnId()));
    }
}
