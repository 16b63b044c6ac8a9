package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerData;
import com.alvilin.bpd.component.flowcomponent.gateway.model.BPDGateway;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.bpd.model.runtime.BPDSequenceFlow;
import com.alvilin.bpd.runtime.engine.workresult.NoOperationWorkResult;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.script.JavaScriptContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A node of an instance's execution tree. A root or sub-process node runs a process: a diagram with its own
 * variables (tw.local); a flow-object node runs a flow object on a token, in the process of its parent.
 */
public abstract class BPDExecutionTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not final, because catchException moves an attached event up to its activity's parent.
     */
    private BPDExecutionTreeNode parent;
    private final List<BPDExecutionTreeNode> children = new ArrayList<BPDExecutionTreeNode>();
    private final BpmnObjectId flowObjectId;
    private final BPDToken token;
    /**
     * 0 for the root, otherwise the context's next nodeCount. The join keys in moveToken and toXML
     * use it.
     */
    private final int id;
    private boolean attached = true;
    private Throwable caughtException;
    /**
     * Copied from the parent on construction; the constructor leaves it null for a root.
     */
    BPDExecutionContext context;
    // the process of a root or sub-process node; null on a flow-object node
    private BPDBusinessProcessDiagram diagram;
    private Reference<POType.BPD> diagramRefFromRoot;
    private VersioningContext versioningContext;
    private JavaScriptContext scope;

    /** A node attached to its parent (none for the root). */
    protected BPDExecutionTreeNode(BPDExecutionTreeNode parent, BpmnObjectId flowObjectId, BPDToken token)
            throws TeamWorksException {
        this.parent = parent;
        this.flowObjectId = flowObjectId;
        this.token = token;
        // For a root, context is still null here, so nodeCount advances only for nodes below it.
        if (parent == null) {
            id = 0;
        } else {
            context = parent.context;
            // For example, the first three nodes made under a root get ids 1, 2 and 3. Ids are not
            // reused after a node is removed.
            id = ++context.nodeCount;
            // Adding here makes the node visible to findRunnableNode at once, before the subclass
            // constructor finishes.
            parent.children.add(this);
        }
    }

    /** Makes this node run the process of the diagram, found by the reference from the root, in the scope. */
    protected void runProcess(BPDBusinessProcessDiagram diagram, Reference<POType.BPD> diagramRefFromRoot,
            JavaScriptContext scope) throws TeamWorksException {
        this.diagram = diagram;
        this.diagramRefFromRoot = diagramRefFromRoot;
        this.scope = scope;
        // Resolved from the root's context, so context must be set before this runs.
        versioningContext = Reference.resolve(getRootVersioningContext(), diagramRefFromRoot).getVersioningContext();
    }

    /** A root or sub-process node has no work of its own; FlowObjectExecutionTreeNode runs its flow object. */
    public WorkResult doWork(BPDFlowComponentWorkerData workerData) throws TeamWorksException {
        return new NoOperationWorkResult();
    }

    public boolean canContinueWithoutWorkerData() {
        return false;
    }

    /**
     * The tokens that go on when this node completes, one per flow it takes: an exclusive gateway takes the
     * first flow whose condition is true, an inclusive one each, either else the flow without condition; any
     * other flow object takes all. A parallel gateway with several incoming flows lets a token on once one has
     * come along each. A multi-instance child (its parent runs the same flow object) passes no token on.
     */
    public List<BPDToken> moveToken() throws TeamWorksException {
        List<BPDToken> tokens = new ArrayList<BPDToken>();
        // Only for a node that has a parent and a flow object. A parent running a process has a
        // null flowObjectId, which by the equals contract does not match.
        if (flowObjectId.equals(parent.flowObjectId)) {
            return tokens;
        }
        BPDFlowObject flowObject = getFlowObject();
        // Null for anything but a gateway; such a flow object then takes every flow.
        String type = gatewayType(flowObject);
        boolean exclusive = "exclusive".equals(type);
        boolean choose = exclusive || "inclusive".equals(type);
        List<BpmnObjectId> targets = new ArrayList<BpmnObjectId>();
        BpmnObjectId otherwise = null;
        for (BPDSequenceFlow flow : flowObject.getOutgoingFlows()) {
            if (!choose) {
                targets.add(flow.getTarget());
            } else if (flow.getCondition() == null) {
                // Only the first flow without a condition is kept as the fallback; later ones are
                // ignored.
                otherwise = otherwise == null ? flow.getTarget() : otherwise;
            } else if (!(exclusive && !targets.isEmpty()) && Boolean.TRUE.equals(
                    evaluateExpression(flow.getCondition(), "Condition of the flow to " + flow.getTarget()))) {
                targets.add(flow.getTarget());
            }
        }
        // An inclusive gateway with at least one true condition does not also take the fallback.
        if (choose && targets.isEmpty()) {
            if (otherwise == null) {
                // A choosing gateway with no outgoing flows also fails here. A non-choosing flow
                // object with no flows instead returns no tokens.
                throw new TeamWorksException("No condition of the flows out of " + flowObject + " is true");
            }
            targets.add(otherwise);
        }
        for (BpmnObjectId target : targets) {
            // A target missing from the diagram has a null type and gets a token without joining.
            if (!"parallel".equals(gatewayType(getDiagram().getFlowObject(target)))
                    || findNetState().join(parent.id + ":" + target, countIncomingFlows(target))) {
                tokens.add(findNetState().createToken(target));
            }
        }
        return tokens;
    }

    private static String gatewayType(BPDFlowObject flowObject) {
        return flowObject != null && flowObject.getComponent() instanceof BPDGateway
                ? ((BPDGateway) flowObject.getComponent()).getGatewayType() : null;
    }

    /**
     * Flows from attached events and embedded processes count too, because getFlowObjects includes
     * them. The whole diagram is scanned on each call.
     */
    private int countIncomingFlows(BpmnObjectId target) {
        int count = 0;
        for (BPDFlowObject flowObject : getDiagram().getFlowObjects()) {
            for (BPDSequenceFlow flow : flowObject.getOutgoingFlows()) {
                count += flow.getTarget().equals(target) ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Takes this completed node out of the tree. A process left without nodes ends: the root's ends the
     * instance, a sub-process's leaves its activity to run on.
     */
    public void detach() throws TeamWorksException {
        // Removed first, so the parent's empty check below sees this node gone.
        remove();
        // Only a parent that runs a process can end here. A flow-object parent left without
        // children is not touched.
        if (parent.diagram != null && parent.children.isEmpty()) {
            if (parent.parent == null) {
                context.ended = true;
                // The ended flag is set before saving, so the saved instance records it.
                BPDInstanceDAO.save(context);
            } else {
                // The recursion stops at the first ancestor that does not run a process or still
                // has nodes.
                parent.detach();
            }
        }
    }

    private void remove() {
        if (parent != null) {
            parent.children.remove(this);
        }
        attached = false;
    }

    /** Cancels the children, then this node's own work, and takes it out of the tree. */
    public void cancelJob() throws TeamWorksException {
        // Iterates a copy, because each child removes itself from children.
        for (BPDExecutionTreeNode child : getChildren()) {
            child.cancelJob();
        }
        // Unlike detach, this does not check whether a process has been left empty and should end.
        doCancelJobWithoutChildren();
        remove();
    }

    /**
     * This attached event catches the exception of its activity: it moves up into the activity's process,
     * where it runs on along its flows, and the activity is cancelled.
     */
    public void catchException(Throwable exception) throws TeamWorksException {
        BPDExecutionTreeNode activity = parent;
        caughtException = exception;
        // Taken out of the activity first, so cancelling the activity below does not cancel this
        // event too.
        activity.children.remove(this);
        parent = activity.parent;
        // From here on, getDiagram, the scope and the versioning context resolve through the
        // activity's parent.
        parent.children.add(this);
        activity.cancelJob();
    }

    /** The exception this attached event caught; null while it caught none. */
    public Throwable getCaughtException() {
        return caughtException;
    }

    /** Null at the root. */
    public BPDExecutionTreeNode getParent() {
        return parent;
    }

    public List<BPDExecutionTreeNode> getChildren() {
        // A copy, so the caller and the tree can each change their list, even during a loop,
        // without affecting the other.
        return new ArrayList<BPDExecutionTreeNode>(children);
    }

    /** Whether the node is in the tree. */
    public boolean isAttached() {
        return attached;
    }

    /** Unique in the instance; 0 at the root. */
    public int getId() {
        return id;
    }

    /** Null on a root or sub-process node. */
    public BpmnObjectId getFlowObjectId() {
        return flowObjectId;
    }

    public BPDToken getToken() {
        return token;
    }

    /** Null when the diagram has no such flow object (any more). */
    public BPDFlowObject getFlowObjectQuietly() {
        return flowObjectId == null ? null : getDiagram().getFlowObject(flowObjectId);
    }

    public BPDFlowObject getFlowObject() {
        BPDFlowObject flowObject = getFlowObjectQuietly();
        if (flowObject == null) {
            throw new TeamWorksRuntimeException("The flow object " + flowObjectId + " is not in " + getDiagram().getName());
        }
        return flowObject;
    }

    public String getFlowObjectName() {
        return getFlowObject().getName();
    }

    public BPDExecutionContext findBPDExecutionContext() {
        return context;
    }

    public BPDNetState findNetState() {
        return context.netState;
    }

    public RootBPDExecutionTreeNode findRootNode() {
        BPDExecutionTreeNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        // Assumes the top node is a RootBPDExecutionTreeNode; any other type throws
        // ClassCastException.
        return (RootBPDExecutionTreeNode) node;
    }

    /** The diagram of the process the node is in. */
    public BPDBusinessProcessDiagram getDiagram() {
        // A flow-object node takes the diagram of its nearest ancestor that runs a process.
        return diagram != null ? diagram : parent.getDiagram();
    }

    public Reference<POType.BPD> getDiagramRefFromRoot() {
        return diagramRefFromRoot != null ? diagramRefFromRoot : parent.getDiagramRefFromRoot();
    }

    public ID<POType.BPD> getDiagramId() {
        return Reference.getTargetId(getDiagramRefFromRoot());
    }

    /** The project dependencies from the root's snapshot to the snapshot of the node's diagram. */
    public DependencyPath getDependencyPathFromRoot() {
        return getDiagramRefFromRoot().getDependencyPath();
    }

    /** The context of the snapshot of the node's diagram, in which its references are resolved. */
    public VersioningContext getVersioningContext() {
        return versioningContext != null ? versioningContext : parent.getVersioningContext();
    }

    public VersioningContext getCurrentVersioningContext() {
        return getVersioningContext();
    }

    public VersioningContext getRootVersioningContext() {
        return context.getRootVersioningContext();
    }

    /** The JavaScript of the node's process. */
    public JavaScriptContext getLocalSymbolTable() {
        // Same upward lookup as getDiagram, so a flow object sees the variables of its own
        // process, not the root's.
        return scope != null ? scope : parent.getLocalSymbolTable();
    }

    public Object evaluateExpression(String script, String errorLocation) throws TeamWorksException {
        return getLocalSymbolTable().evaluate(script, errorLocation);
    }

    public void assign(String target, Object value, String errorLocation) throws TeamWorksException {
        getLocalSymbolTable().assign(target, value, errorLocation);
    }

    /** The text with each &lt;#= expression #&gt; replaced by its value. */
    public Object evaluateEmbeddedJSScript(String text, String errorLocation) throws TeamWorksException {
        return getLocalSymbolTable().evaluateEmbedded(text, errorLocation);
    }

    /** The id of the process (root or sub-process) node the node runs in. */
    public BigDecimal getSubDiagramId() {
        return calculateSubDiagramId();
    }

    public Element toXML() {
        // The type is the runtime class's simple name, for example RootBPDExecutionTreeNode.
        Element node = new Element("node").setAttribute("id", String.valueOf(id)).setAttribute("type", getClass().getSimpleName());
        // Nodes without a token write neither attribute. A node with a token must have a flow
        // object id.
        if (token != null) {
            node.setAttribute("flow-object", flowObjectId.getObjectId()).setAttribute("token", String.valueOf(token.getId()));
        }
        for (BPDExecutionTreeNode child : children) {
            node.addContent(child.toXML());
        }
        return node;
    }

    /** A sub-process's own work is its nodes, which cancelJob has cancelled. */
    protected void doCancelJobWithoutChildren() throws TeamWorksException {
    }

    /**
     * Gives the node's own id; a subclass may return another value.
     */
    protected BigDecimal calculateSubDiagramId() {
        return BigDecimal.valueOf(id);
    }

    public String getNodeName() throws TeamWorksException {
        return getDiagram().getName();
    }
}
