/*
 * Builds a linked sub-process activity from its XML element. It stores the attached BPD reference,
 * an optional dynamic expression and the input parameter mappings, and exposes them unchanged
 * through its getters.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.subbpdactivity;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImplementation;
import com.alvilin.bpd.component.flowcomponent.common.model.BPDProcessParameterMapping;
import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import java.util.List;

import org.jdom.Element;

public class BPDSubBpdActivity implements BPDActivityImplementation {
    private final Reference<POType.BPD> attachedProcessId;
    private final String dynamicSubProcessExpression;
    private final BPDProcessParameterMapping[] inputProcessParameterMapping;

    public BPDSubBpdActivity(Element subProcess) {
        // The reference read from the "process" attribute is narrowed to a BPD reference.
        attachedProcessId = POType.BPD.cast(BPDXml.ref(subProcess, "process"));
        // Null when the attribute is absent; usesDynamicSubProcessExpression tests exactly this.
        dynamicSubProcessExpression = subProcess.getAttributeValue("dynamic");
        List<Element> inputs = BPDXml.children(subProcess, "input");
        // The array is sized to the number of "input" children and filled in document order; it
        // has length 0, not null, when there are none.
        inputProcessParameterMapping = new BPDProcessParameterMapping[inputs.size()];
        for (int i = 0; i < inputProcessParameterMapping.length; i++) {
            inputProcessParameterMapping[i] = new BPDProcessParameterMapping(inputs.get(i));
        }
    }

    public Reference<POType.BPD> getAttachedProcessId() {
        return attachedProcessId;
    }

    public boolean usesDynamicSubProcessExpression() {
        // True for any present attribute, even an empty one.
        return dynamicSubProcessExpression != null;
    }

    /** Evaluates to the name of the BPD to run. */
    public String getDynamicSubProcessExpression() {
        return dynamicSubProcessExpression;
    }

    public BPDProcessParameterMapping[] getInputProcessParameterMapping() {
        // Returns the held array itself, so callers share it.
        return inputProcessParameterMapping;
    }
}
