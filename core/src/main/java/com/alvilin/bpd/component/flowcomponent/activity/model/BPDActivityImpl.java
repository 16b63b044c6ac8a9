/*
 * Builds the runtime model of one activity from its XML element. The constructor reads the
 * condition, loop, multi-instance and metric attributes through BPDXml and stores them in fields.
 * It then scans the child elements to pick the implementation (task, script, sub-process or
 * embedded) together with an inferred BPMN task type. After construction the object only answers
 * getters, and the implementation stays whatever the scan chose.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model;

import com.alvilin.bpd.component.flowcomponent.activity.model.embeddedbpdactivity.BPDEmbeddedBpdActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.eventembeddedbpdactivity.BPDEventEmbeddedBpdActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.scriptactivity.BPDScriptActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.subbpdactivity.BPDSubBpdActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDExternalTaskActivityImpl;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDInfoPathFormTaskActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDSharePoint2007CollaborationTaskActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDTaskActivityImpl;
import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.data.metric.MultipleMetricSettings;

import org.jdom.Element;

public class BPDActivityImpl implements BPDActivity {
    private final BPDFlowObject flowObject;
    private final BPDBusinessProcessDiagram diagram;
    private final MultipleMetricSettings metricSettings;
    private final boolean conditional;
    private final String conditionScript;
    private final Integer loopType;
    private final String loopCondition;
    private final String loopMaximum;
    private final Integer miOrdering;
    private final Integer miFlowCondition;
    private final String miComplexCondition;
    private final String startQuantity;
    private final Integer implementationType;
    private final Integer bpmnTaskType;
    /**
     * Not final because it is assigned inside the child loop; it stays null when no child kind
     * matches.
     */
    private BPDActivityImplementation implementation;

    public BPDActivityImpl(Element activity, BPDFlowObject flowObject, BPDBusinessProcessDiagram diagram) {
        this.flowObject = flowObject;
        this.diagram = diagram;
        // Metric settings and the attributes below are read once here, so later changes to the
        // element are not seen.
        metricSettings = BPDXml.metrics(activity);
        conditional = BPDXml.bool(activity, "conditional");
        conditionScript = activity.getAttributeValue("condition");
        // Missing integer attributes default to 0. For loopType, 0 means no loop.
        loopType = BPDXml.integer(activity, "loopType", 0);
        loopCondition = activity.getAttributeValue("loopCondition");
        loopMaximum = activity.getAttributeValue("loopMaximum");
        miOrdering = BPDXml.integer(activity, "miOrdering", 0);
        miFlowCondition = BPDXml.integer(activity, "miFlowCondition", 0);
        miComplexCondition = activity.getAttributeValue("miComplexCondition");
        startQuantity = activity.getAttributeValue("startQuantity");
        implementationType = BPDXml.integer(activity, "implementationType", 0);
        // The fallback BPMN task type, used only when the element has no bpmnTaskType attribute;
        // it stays 0 if no known child is found.
        int taskType = 0;
        // Every child is checked and children with unknown names are skipped. If several known
        // children occur, the last one overwrites both implementation and taskType.
        for (Element e : BPDXml.children(activity, null)) {
            String kind = e.getName();
            if (kind.equals("task")) {
                // The four task variants all give task type 1 and differ only in the
                // implementation class built from the child.
                implementation = new BPDTaskActivityImpl(e);
                taskType = 1;
            } else if (kind.equals("sharePointTask")) {
                implementation = new BPDSharePoint2007CollaborationTaskActivity(e);
                taskType = 1;
            } else if (kind.equals("infoPathTask")) {
                implementation = new BPDInfoPathFormTaskActivity(e);
                taskType = 1;
            } else if (kind.equals("externalTask")) {
                implementation = new BPDExternalTaskActivityImpl(e);
                taskType = 1;
            } else if (kind.equals("script")) {
                implementation = new BPDScriptActivity(e);
                taskType = 4;
            } else if (kind.equals("subProcess")) {
                implementation = new BPDSubBpdActivity(e);
                taskType = 5;
            } else if (kind.equals("embedded")) {
                // The embedded kinds build nothing from the child element; they take the
                // activity's own BPMN id, which their flow objects refer to.
                implementation = new BPDEmbeddedBpdActivity(flowObject.getBpmnId());
                taskType = 6;
            } else if (kind.equals("eventSubProcess")) {
                implementation = new BPDEventEmbeddedBpdActivity(flowObject.getBpmnId());
                taskType = 7;
            }
        }
        // An explicit attribute wins over the inferred type. For example, a "script" child with no
        // attribute gives 4, while bpmnTaskType="0" gives 0 even with a script child.
        bpmnTaskType = BPDXml.integer(activity, "bpmnTaskType", taskType);
    }

    public String getComponentType() {
        // A fixed string; every activity reports the same component type.
        return "Activity";
    }

    public MultipleMetricSettings getMetricSettings() {
        return metricSettings;
    }

    public BPDFlowObject getFlowObject() {
        return flowObject;
    }

    public boolean getIsConditional() {
        return conditional;
    }

    public String getConditionScript() {
        return conditionScript;
    }

    public Integer getLoopType() {
        return loopType;
    }

    public String getLoopCondition() {
        return loopCondition;
    }

    public String getLoopMaximum() {
        return loopMaximum;
    }

    public Integer getMIOrdering() {
        return miOrdering;
    }

    public Integer getMIFlowCondition() {
        return miFlowCondition;
    }

    public String getMIComplexCondition() {
        return miComplexCondition;
    }

    public String getStartQuantity() {
        return startQuantity;
    }

    /**
     * May be null when no recognised child element was present.
     */
    public BPDActivityImplementation getImplementation() {
        return implementation;
    }

    public BPDBusinessProcessDiagram getDiagram() {
        return diagram;
    }

    public Integer getBpmnTaskType() {
        return bpmnTaskType;
    }

    /** 10: the tracked record of the completed task carries its start time as well. */
    public Integer getImplementationType() {
        // Read at construction with default 0 when the attribute is missing.
        return implementationType;
    }
}
