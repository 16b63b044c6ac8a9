package com.alvilin.bpd.component.flowcomponent.activity.model;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;

public interface BPDActivity extends BPDFlowComponentModel {
    boolean getIsConditional();

    String getConditionScript();

    /** 0 none, 1 standard, 2 multi-instance. */
    Integer getLoopType();

    String getLoopCondition();

    /**
     * Raw attribute text, null when absent; nothing here parses it as a number.
     */
    String getLoopMaximum();

    /** 0 sequential, 1 parallel. */
    Integer getMIOrdering();

    /** 0 none, 1 complex. */
    Integer getMIFlowCondition();

    String getMIComplexCondition();

    /**
     * Raw attribute text, null when absent; it is not turned into a number here.
     */
    String getStartQuantity();

    /** Null if the activity does nothing. */
    BPDActivityImplementation getImplementation();

    BPDBusinessProcessDiagram getDiagram();

    /**
     * 0 service, 1 user, 2 send, 3 receive task, 4 script task, 5 linked, 6 embedded, 7 event sub-process.
     */
    Integer getBpmnTaskType();
}
