/*
 * Parses a small BPD from inline XML through BPDTransferDataHelper and checks the diagram it
 * yields. The checks cover the start event chosen at top level and inside an embedded sub-process,
 * lane assignment, attached events, task type, outgoing flows in order with their conditions, a
 * linked sub-process id, and lookup of an unknown id.
 */
package com.alvilin.bpd.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.subbpdactivity.BPDSubBpdActivity;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.bpd.model.runtime.BPDSequenceFlow;
import com.alvilin.client.persistence.BPDTransferDataHelper;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class BPDBusinessProcessDiagramImplTest {
    private BPDBusinessProcessDiagramImpl diagram;

    private BPDFlowObject flowObject(String id) {
        return diagram.getFlowObject(new BpmnObjectId(id));
    }

    @Test
    public void readsTheFlowTheEngineFollows() throws Exception {
        // There are two top-level start candidates: m has type start but carries a message, while
        // s has no type and only a flow, and the test expects s to be the diagram's start event.
        diagram = new BPDTransferDataHelper(new SAXBuilder().build(new StringReader("<BPD id='BPD.t' name='T'>"
                + "<lane id='l1'/><lane id='l2' system='true'/><event id='m' type='start'><message uca='UCA.u'/></event><event id='s'><flow to='a'/></event><activity id='a' lane='l2'><script code='x'/><flow to='g'/></activity>"
                + "<event id='t' type='intermediate' attachedTo='a'/><gateway id='g'><flow to='a' condition='ok'/><flow to='sp'/>"
                + "</gateway><activity id='sp'><embedded/></activity><event id='es' type='start' in='sp'/>"
                + "<activity id='sub'><subProcess process='ProjectDependency.d1/BPD.x'/></activity></BPD>")).getRootElement()).getDiagram();
        BPDFlowObject a = flowObject("a");
        assertEquals(flowObject("s"), diagram.getStartEvent(null));
        // Passing sp's id limits the search to events declared with in='sp', which finds es.
        assertEquals(flowObject("es"), diagram.getStartEvent(new BpmnObjectId("sp")));
        assertTrue(a.getLane().getSystemLane());
        // s names no lane, yet the test expects l1, the first lane in the XML.
        assertEquals("l1", flowObject("s").getLane().getBpmnId().getObjectId());
        assertEquals(Arrays.asList(flowObject("t")), a.getAttachedEvents());
        // Activity a holds a script element, and its expected BPMN task type is 4.
        assertEquals(Integer.valueOf(4), ((BPDActivity) a.getComponent()).getBpmnTaskType());
        List<BPDSequenceFlow> flows = flowObject("g").getOutgoingFlows();
        // Outgoing flows keep document order, and the flow to sp, which has no condition, reads
        // null.
        assertEquals(Arrays.asList("a", "ok", "sp", null), Arrays.asList(flows.get(0).getTarget().getObjectId(),
                flows.get(0).getCondition(), flows.get(1).getTarget().getObjectId(), flows.get(1).getCondition()));
        BPDSubBpdActivity sub = (BPDSubBpdActivity) ((BPDActivity) flowObject("sub").getComponent()).getImplementation();
        // The project-dependency prefix of the process reference comes back wrapped in brackets.
        assertEquals("[ProjectDependency.d1]/BPD.x", sub.getAttachedProcessId().toString());
        // An id that is not in the diagram gives null rather than an exception.
        assertNull(diagram.getFlowObject(new BpmnObjectId("none")));
    }
}
