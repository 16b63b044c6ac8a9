/*
 * Tests the BPD execution tree against one small diagram that start builds from inline XML: script
 * evaluation in the process scope, token moves through gateways and activities, the ending of a
 * sub-process and of the process, and delivery of an exception to an attached event. Each test
 * calls start for a fresh root node and then hangs Node instances under it, so each node's
 * position in the tree is set only by the parent passed to its constructor. Node records cancelled
 * jobs in the static cancelled list, which every test shares.
 */
package com.alvilin.bpd.runtime.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.bpd.component.flowcomponent.activity.worker.SubBPDExecutionTreeNode;
import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityCompletedNotificationFilter;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramImpl;
import com.alvilin.bpd.runtime.engine.util.BPDEngineUtils;
import com.alvilin.bpd.runtime.engine.workresult.WaitForNotificationWorkResult;
import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.XMLUtilities;
import com.alvilin.core.script.JavaScriptContext;
import com.alvilin.core.script.js.objects.TWDateSCR;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class BPDExecutionTreeTest {
    /**
     * The BPD reference for this diagram, with an empty dependency path. The execution context and
     * the sub-process node both use it.
     */
    private static final Reference<POType.BPD> REF = new Reference<POType.BPD>(
            new DependencyPath(Collections.<ID<POType.ProjectDependency>>emptyList()), ID.get(POType.BPD, "t"));
    /**
     * Static, so entries from earlier tests stay in it. The error-event test clears it just before
     * the call whose cancellations it checks.
     */
    private static final List<String> cancelled = new ArrayList<String>();
    /**
     * Set by start so that a test can build a SubBPDExecutionTreeNode over the same diagram.
     */
    private BPDBusinessProcessDiagramImpl diagram;

    /** A flow-object node; an attached event's cannot run. */
    private static class Node extends BPDExecutionTreeNode {
        /**
         * The token is created from the parent's net state for the same flow object, so the node
         * and its token always name the same object.
         */
        Node(BPDExecutionTreeNode parent, String flowObject) throws TeamWorksException {
            super(parent, new BpmnObjectId(flowObject), parent.findNetState().createToken(new BpmnObjectId(flowObject)));
        }

        /**
         * False only for err and msg, the two events attached to activity a.
         * processesEndWithTheirLastNode expects findRunnableNode to pass over err and return its
         * parent activity.
         */
        public boolean canContinueWithoutWorkerData() {
            return !getFlowObject().isAttachedToFlowObject();
        }

        /**
         * Records the flow object id instead of doing real work, so a test can check which nodes
         * were cancelled and in what order.
         */
        protected void doCancelJobWithoutChildren() {
            cancelled.add(getFlowObjectId().getObjectId());
        }

        /**
         * Each node takes its sub-diagram id from its parent, so every node in a sub-process
         * shares the sub-process node's id.
         */
        protected BigDecimal calculateSubDiagramId() {
            return getParent().getSubDiagramId();
        }

        public String getNodeName() {
            return getFlowObjectName();
        }
    }

    /**
     * Gateway g has flows to a when n > 5, to b when n > 2, and an unconditional flow to c.
     * Gateway x has only a flow whose condition is false. Activities a and b meet at the parallel
     * join j and then reach the end event e. err and msg are attached to a. The argument n becomes
     * the input tw.local.n.
     */
    private RootBPDExecutionTreeNode start(Object n) throws Exception {
        diagram = new BPDTransferDataHelper(new SAXBuilder().build(new StringReader("<BPD id='BPD.t' name='T'>"
                + "<variable id='v1' name='n' kind='input' default='1'/><variable id='v2' name='s' default=\"'a'\"/>"
                + "<gateway id='g'><flow to='a' condition='tw.local.n &gt; 5'/><flow to='b' condition='tw.local.n &gt; 2'/>"
                + "<flow to='c'/></gateway><gateway id='x'><flow to='a' condition='false'/></gateway>"
                + "<activity id='a'><flow to='j'/></activity><activity id='b'><flow to='j'/></activity>"
                + "<gateway id='j' type='parallel'><flow to='e'/></gateway><event id='e' type='end'/>"
                + "<event id='err' type='intermediate' attachedTo='a'><flow to='e'/></event>"
                + "<event id='msg' type='intermediate' attachedTo='a'><message uca='UCA.u'/></event></BPD>"))
                .getRootElement()).getDiagram();
        return new BPDExecutionContext(VersioningContext.forSnapshot(ID.get(POType.Snapshot, "s")), REF, diagram, Collections.singletonMap("tw.local.n", n)).getExecutionTree().getRoot();
    }

    /**
     * Moves the node's token and returns the target flow object ids in the order moveToken yields
     * them.
     */
    private static List<String> next(BPDExecutionTreeNode node) throws TeamWorksException {
        List<String> targets = new ArrayList<String>();
        for (BPDToken token : node.moveToken()) {
            targets.add(token.getFlowObjectId().getObjectId());
        }
        return targets;
    }

    @Test
    public void scriptsRunInTheProcessScope() throws Exception {
        RootBPDExecutionTreeNode root = start(3);
        // n is 3, so the result is 4. It is read through Number because the script engine's
        // numeric type is not fixed here.
        assertEquals(4, ((Number) root.evaluateExpression("tw.local.n + 1", "t")).intValue());
        // s gets its default from the quoted 'a' in the diagram XML, so the concatenation gives
        // "ab".
        assertEquals("ab", root.evaluateExpression("tw.local.s + 'b'", "t"));
        root.assign("tw.local.o", root.evaluateExpression("({v: 1})", "t"), "t");
        // Assigning to a nested path changes the object stored in the scope one line earlier.
        root.assign("tw.local.o.v", "x", "t");
        // Each <#= #> segment is evaluated and spliced in, and the text around it is kept as it
        // is.
        assertEquals("n=3, o.v=x!", root.evaluateEmbeddedJSScript("n=<#= tw.local.n #>, o.v=<#=tw.local.o.v#>!", "t"));
        // One day in milliseconds. The result is checked both as a TWDateSCR and through the
        // generic number conversion.
        Object date = root.evaluateExpression("new TWDate(86400000)", "t");
        assertEquals(86400000L, ((TWDateSCR) date).getDate().getTime());
        assertEquals(86400000.0, JavaScriptContext.toNumber(date), 0);
        // A name that was never declared or assigned yields the engine's undefined value, not null
        // and not an error.
        assertSame(JavaScriptContext.getUndefinedValue(), root.evaluateExpression("tw.local.none", "t"));
        // The symbol table serializes s with its value as element text.
        assertTrue(XMLUtilities.getXMLAsString(root.getLocalSymbolTable().toXML()).contains("<variable name=\"s\">a</variable>"));
        try {
            // A syntax error raises TeamWorksException, and its message starts with the label
            // passed as the second argument.
            root.evaluateExpression("tw.local.n.(", "Here");
            fail();
        } catch (TeamWorksException e) {
            assertTrue(e.getMessage().startsWith("Here"));
        }
    }

    @Test
    public void tokensFollowTheFlows() throws Exception {
        RootBPDExecutionTreeNode root = start(3);
        // With n = 3 only b's condition holds, so the token goes to b.
        assertEquals(Arrays.asList("b"), next(new Node(root, "g")));
        root.assign("tw.local.n", 9, "t");
        // With n = 9 both a's and b's conditions hold, yet only a is returned, so the first true
        // flow in document order wins.
        assertEquals(Arrays.asList("a"), next(new Node(root, "g")));
        root.assign("tw.local.n", 0, "t");
        // With n = 0 no condition holds and the token takes the unconditional flow to c.
        assertEquals(Arrays.asList("c"), next(new Node(root, "g")));
        try {
            // x has no true condition and no unconditional flow, so the move throws.
            next(new Node(root, "x"));
            fail();
        } catch (TeamWorksException expected) {
        }
        // The token at activity a yields no target, while the one at b moves on to the join j.
        assertEquals(Collections.emptyList(), next(new Node(root, "a")));
        assertEquals(Arrays.asList("j"), next(new Node(root, "b")));
        assertEquals(Collections.emptyList(), next(new Node(new Node(root, "a"), "a")));
    }

    @Test
    public void processesEndWithTheirLastNode() throws Exception {
        RootBPDExecutionTreeNode root = start(3);
        BPDExecutionTree tree = root.findBPDExecutionContext().getExecutionTree();
        Node activity = new Node(root, "a");
        // err is attached to a and cannot continue without worker data, so the runnable search
        // must return activity rather than this child.
        new Node(activity, "err");
        assertSame(activity, tree.findRunnableNode());
        // The sub-process gets its own script scope with tw.local.n set to 7.
        SubBPDExecutionTreeNode sub = new SubBPDExecutionTreeNode(activity, diagram, REF,
                new JavaScriptContext(diagram.getDefaultPool().getVariables(), Collections.singletonMap("tw.local.n", 7)));
        Node inSub = new Node(sub, "e");
        // A node inside the sub-process is now the one found runnable.
        assertSame(inSub, tree.findRunnableNode());
        sub.assign("tw.local.s", "sub", "t");
        // Scopes stay apart. The sub-process sees its own n of 7 and its own s of "sub", while the
        // root and the activity still see n = 3 and s = "a".
        assertEquals(Arrays.asList(7, "sub", 3, "a"), Arrays.asList(sub.evaluateExpression("tw.local.n", "t"),
                inSub.evaluateExpression("tw.local.s", "t"), root.evaluateExpression("tw.local.n", "t"),
                activity.evaluateExpression("tw.local.s", "t")));

        BPDExecutionContext context = root.findBPDExecutionContext();
        // Executing the wait result registers inSub as waiting on its token. takeWaitingNode then
        // hands that node back.
        new WaitForNotificationWorkResult(new TaskActivityCompletedNotificationFilter(inSub.getToken())).execute(context, inSub);
        assertSame(inSub, tree.takeWaitingNode(inSub.getToken()));
        inSub.detach();
        // Detaching the only child of the sub-process node also detaches the sub-process node.
        assertFalse(sub.isAttached());
        assertSame(activity, tree.findRunnableNode());
        // The process has not ended while the activity is still attached under the root.
        assertFalse(context.isEnded());
        activity.detach();
        // Detaching the root's last child ends the execution context.
        assertTrue(context.isEnded());
    }

    @Test
    public void anAttachedErrorEventCatchesTheActivitysException() throws Exception {
        RootBPDExecutionTreeNode root = start(3);
        Node activity = new Node(root, "a");
        Node message = new Node(activity, "msg");
        Node error = new Node(activity, "err");
        Exception boom = new Exception("boom");
        // The message event alone cannot take the exception, so the call returns false.
        assertFalse(BPDEngineUtils.tryToDeliverExceptionToEvent(null, Arrays.asList(message), boom));
        cancelled.clear();
        // With all of the activity's attached events offered, the error event takes the exception.
        assertTrue(BPDEngineUtils.tryToDeliverExceptionToEvent(null, activity.getChildren(), boom));
        assertSame(boom, error.getCaughtException());
        // The error event replaces the activity as the root's only child.
        assertEquals(Arrays.<BPDExecutionTreeNode>asList(error), root.getChildren());
        // The message event is cancelled first, then the activity.
        assertEquals(Arrays.asList("msg", "a"), cancelled);
        assertFalse(activity.isAttached() || message.isAttached());
        // The error event's outgoing flow leads to the end event e.
        assertEquals(Arrays.asList("e"), next(error));
    }
}
