/*
 * Builds a diagram from a BPD XML element in a fixed order: header attributes, then pool and
 * office integration, then lanes, then flow objects, then attached events linked to their hosts.
 * Flow objects keep document order and are keyed by BPMN id. Start events are indexed per embedded
 * process, with the empty string standing for the top level. The transfer-data helper supplies the
 * versioning context and may be set after construction.
 */
package com.alvilin.bpd.model.impl;

import com.alvilin.bpd.component.flowcomponent.event.model.BPDEvent;
import com.alvilin.bpd.model.bpmn.BpmnBusinessProcessDiagram;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.bpd.model.view.BPDViewBusinessProcessDiagram;
import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * A diagram, built from the BPD XML of its BPDTransferDataHelper; the BPMN, view and runtime diagram at once.
 */
public class BPDBusinessProcessDiagramImpl
        implements BpmnBusinessProcessDiagram, BPDViewBusinessProcessDiagram, BPDBusinessProcessDiagram {
    private final BPDObjectIdImpl objectId;
    private final Dimension dimension = new Dimension();
    private final Map<BpmnObjectId, BPDFlowObject> flowObjects = new LinkedHashMap<BpmnObjectId, BPDFlowObject>();
    /**
     * The key is a start event's "in" attribute, or "" when it has none.
     */
    private final Map<String, BPDFlowObject> startEvents = new HashMap<String, BPDFlowObject>();
    private BPDTransferDataHelper po;
    private String name;
    private String guid;
    private String displayName;
    private String instanceNameExpression;
    private Integer dueDateType;
    private String dueDateCustom;
    /**
     * Built from an empty BPD element, this placeholder means a diagram made from an id alone
     * still has a pool with no fields or variables.
     */
    private BPDPoolImpl pool = new BPDPoolImpl(new Element("BPD"));
    private BPDOfficeIntegrationImpl officeIntegration;
    private Timestamp modificationDate;

    /**
     * Holds only an id; guid starts as the id's value.
     */
    public BPDBusinessProcessDiagramImpl(BPDObjectIdImpl id) {
        objectId = id;
        guid = id.getObjectId();
    }

    public BPDBusinessProcessDiagramImpl(Element bpd, BPDTransferDataHelper po) {
        // The id attribute is parsed as an external ID string and cast to a BPD ID. Its UUID
        // becomes the object id, which getId turns back into an ID.
        this(new BPDObjectIdImpl(ID.getUUID(POType.BPD.cast(ID.fromExternalString(bpd.getAttributeValue("id"))))));
        this.po = po;
        name = bpd.getAttributeValue("name");
        // A missing guid keeps the id's value, and a missing displayName falls back to the name.
        guid = bpd.getAttributeValue("guid", guid);
        displayName = bpd.getAttributeValue("displayName", name);
        instanceNameExpression = bpd.getAttributeValue("instanceName");
        dueDateType = BPDXml.integer(bpd, "dueDateType", null);
        dueDateCustom = bpd.getAttributeValue("dueDateCustom");
        pool = new BPDPoolImpl(bpd);
        Element office = bpd.getChild("officeIntegration");
        officeIntegration = office == null ? null : new BPDOfficeIntegrationImpl(office);

        // Lanes are built before flow objects so those can be given a lane. Insertion order makes
        // the first lane in the XML the default.
        Map<String, BPDLaneImpl> lanes = new LinkedHashMap<String, BPDLaneImpl>();
        for (Element lane : BPDXml.children(bpd, "lane")) {
            lanes.put(lane.getAttributeValue("id"), new BPDLaneImpl(lane, pool));
        }
        // All children are scanned in document order; only event, activity and gateway elements
        // become flow objects.
        for (Element e : BPDXml.children(bpd, null)) {
            if (e.getName().equals("event") || e.getName().equals("activity") || e.getName().equals("gateway")) {
                String lane = e.getAttributeValue("lane");
                // A lane attribute picks that lane, or null if no lane has that id. Without the
                // attribute the object gets the first lane, or null when there are no lanes.
                BPDFlowObject flowObject = new BPDFlowObject(e,
                        lane != null ? lanes.get(lane) : lanes.isEmpty() ? null : lanes.values().iterator().next(), this);
                flowObjects.put(flowObject.getBpmnId(), flowObject);
                if (flowObject.getComponent() instanceof BPDEvent && ((BPDEvent) flowObject.getComponent()).getEventType() == 1) {
                    String process = e.getAttributeValue("in", "");
                    BPDFlowObject first = startEvents.get(process);
                    // Only the first start event of each process is kept, unless a start event
                    // without a message UCA comes along. For example, a message start then a plain
                    // start keeps the plain one, while two plain starts keep the first.
                    if (first == null || ((BPDEvent) first.getComponent()).getMessageUca() != null
                            && ((BPDEvent) flowObject.getComponent()).getMessageUca() == null) {
                        startEvents.put(process, flowObject);
                    }
                }
            }
        }
        // The second pass runs after every flow object exists, so an attached event may come
        // before its host in the XML. Both ids must name flow objects built above.
        for (Element e : BPDXml.children(bpd, "event")) {
            String host = e.getAttributeValue("attachedTo");
            if (host != null) {
                getFlowObject(new BpmnObjectId(host)).getAttachedEvents().add(getFlowObject(new BpmnObjectId(e.getAttributeValue("id"))));
            }
        }
    }

    public BPDTransferDataHelper getBusinessProcessDiagramPo() {
        return po;
    }

    public void setBusinessProcessDiagramPo(BPDTransferDataHelper po) {
        this.po = po;
        // The helper is given this diagram back, linking the two both ways.
        po.setDiagram(this);
    }

    public void setModificationDate(Timestamp modificationDate) {
        this.modificationDate = modificationDate;
    }

    public ID<POType.BPD> getId() {
        return ID.get(POType.BPD, objectId.getObjectId());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public String getGuid() {
        return guid;
    }

    public BPDPoolImpl getDefaultPool() {
        return pool;
    }

    public String getInstanceNameExpression() {
        return instanceNameExpression;
    }

    public Integer getDueDateType() {
        return dueDateType;
    }

    public String getDueDateCustom() {
        return dueDateCustom;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The context the diagram was saved in and is found in. */
    public VersioningContext getVersioningContext() {
        // Null until a transfer-data helper has been set.
        return po == null ? null : po.getVersioningContext();
    }

    public BPDOfficeIntegrationImpl getOfficeIntegration() {
        return officeIntegration;
    }

    public Collection<BPDFlowObject> getFlowObjects() {
        return flowObjects.values();
    }

    public BPDFlowObject getFlowObject(BpmnObjectId id) {
        return flowObjects.get(id);
    }

    public BPDFlowObject getStartEvent(BpmnObjectId embeddedProcessId) {
        // A null embedded process id maps to the "" key, the top-level start event.
        return startEvents.get(embeddedProcessId == null ? "" : embeddedProcessId.getObjectId());
    }

    @Override
    public String toString() {
        return "BPD " + name + " (" + getId() + ", " + dimension + ", modified " + modificationDate + ")";
    }

    public static class Dimension {
        private int width;
        private int height;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
