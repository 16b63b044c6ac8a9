/*
 * Models one flow object of a diagram as read from its event, gateway or activity XML element: its
 * id, name, lane, pre and post assignments, outgoing sequence flows and its kind's component
 * model. The constructor reads everything once, filling the lists in document order. The getters
 * return the live lists, so callers share and can change them. The attached-events list starts
 * empty and is filled from outside.
 */
package com.alvilin.bpd.model.runtime;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImpl;
import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.component.flowcomponent.event.model.BPDEvent;
import com.alvilin.bpd.component.flowcomponent.gateway.model.BPDGateway;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.impl.BPDLaneImpl;
import com.alvilin.bpd.model.impl.BPDXml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BPDFlowObject {
    private final BpmnObjectId bpmnId;
    private final String name;
    private final BPDLaneImpl lane;
    private final boolean attachedToFlowObject;
    private final List<BPDAssignment> preAssignments = new ArrayList<BPDAssignment>();
    private final List<BPDAssignment> postAssignments = new ArrayList<BPDAssignment>();
    private final List<BPDFlowObject> attachedEvents = new ArrayList<BPDFlowObject>();
    private final List<BPDSequenceFlow> outgoingFlows = new ArrayList<BPDSequenceFlow>();
    private final BPDFlowComponentModel component;

    /** An event, activity or gateway element of the BPD XML. */
    public BPDFlowObject(Element flowObject, BPDLaneImpl lane, BPDBusinessProcessDiagram diagram) {
        bpmnId = new BpmnObjectId(flowObject.getAttributeValue("id"));
        name = flowObject.getAttributeValue("name");
        this.lane = lane;
        // Only the presence of attachedTo counts; its value is not kept, so the host flow object
        // cannot be found from here.
        attachedToFlowObject = flowObject.getAttributeValue("attachedTo") != null;
        for (Element pre : BPDXml.children(flowObject, "pre")) {
            preAssignments.add(new BPDAssignment(pre));
        }
        for (Element post : BPDXml.children(flowObject, "post")) {
            postAssignments.add(new BPDAssignment(post));
        }
        for (Element flow : BPDXml.children(flowObject, "flow")) {
            outgoingFlows.add(new BPDSequenceFlow(flow));
        }
        // The element's tag name picks the kind, which is separate from the name attribute read
        // above. Any tag other than "event" or "gateway" makes an activity, and only the activity
        // also receives the diagram.
        String kind = flowObject.getName();
        // The component gets this object before the constructor returns, so every field and list
        // above must already be set at this point.
        component = kind.equals("event") ? new BPDEvent(flowObject, this)
                : kind.equals("gateway") ? new BPDGateway(flowObject, this) : new BPDActivityImpl(flowObject, this, diagram);
    }

    public BPDFlowComponentModel getComponent() {
        return component;
    }

    public List<BPDAssignment> getPreAssignments() {
        return preAssignments;
    }

    public List<BPDAssignment> getPostAssignments() {
        return postAssignments;
    }

    public String getName() {
        return name;
    }

    public BpmnObjectId getBpmnId() {
        return bpmnId;
    }

    public boolean isAttachedToFlowObject() {
        return attachedToFlowObject;
    }

    /** The events attached to this flow object; the diagram adds them. */
    public List<BPDFlowObject> getAttachedEvents() {
        return attachedEvents;
    }

    public BPDLaneImpl getLane() {
        return lane;
    }

    public List<BPDSequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }

    @Override
    public String toString() {
        return name + " (" + bpmnId + ")";
    }
}
