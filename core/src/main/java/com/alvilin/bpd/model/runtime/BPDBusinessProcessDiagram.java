package com.alvilin.bpd.model.runtime;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.impl.BPDOfficeIntegrationImpl;
import com.alvilin.bpd.model.impl.BPDPoolImpl;
import com.alvilin.client.persistence.common.versioning.VersioningContext;

import java.util.Collection;

/**
 * The runtime view of a parsed BPD. Execution-tree nodes look up flow objects by id through it and
 * count incoming flows over getFlowObjects.
 */
public interface BPDBusinessProcessDiagram {
    BPDPoolImpl getDefaultPool();

    String getInstanceNameExpression();

    Integer getDueDateType();

    String getDueDateCustom();

    String getDisplayName();

    VersioningContext getVersioningContext();

    BPDOfficeIntegrationImpl getOfficeIntegration();

    String getName();

    /** All flow objects, those of embedded processes and attached events included. */
    Collection<BPDFlowObject> getFlowObjects();

    /** Null if the diagram has no such flow object. */
    BPDFlowObject getFlowObject(BpmnObjectId id);

    /**
     * The start event of the diagram's process (embeddedProcessId null) or of the embedded process of that
     * activity: the first one without a message trigger, else the first one; null if there is none.
     */
    BPDFlowObject getStartEvent(BpmnObjectId embeddedProcessId);
}
