/*
 * Reads a diagram's process settings from the BPD element: the auto-tracking flag, then tracked
 * fields and variables in document order. Input variables can then be looked up by id or by name.
 * The lists are filled once here and returned as they are, not copied.
 */
package com.alvilin.bpd.model.impl;

import com.alvilin.bpd.model.runtime.BPDTrackedField;
import com.alvilin.client.persistence.BpdParameterPO;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * The process of a diagram: its auto-tracking, tracked fields and variables.
 */
public class BPDPoolImpl {
    private final Boolean autoTrackingEnabled;
    private final List<BPDTrackedField> trackedFields = new ArrayList<BPDTrackedField>();
    private final List<BpdParameterPO> variables = new ArrayList<BpdParameterPO>();

    public BPDPoolImpl(Element bpd) {
        autoTrackingEnabled = BPDXml.bool(bpd, "autoTracking");
        for (Element field : BPDXml.children(bpd, "trackedField")) {
            trackedFields.add(new BPDTrackedField(field));
        }
        for (Element variable : BPDXml.children(bpd, "variable")) {
            variables.add(new BpdParameterPO(variable));
        }
    }

    public Boolean getAutoTrackingEnabled() {
        return autoTrackingEnabled;
    }

    public Collection<BPDTrackedField> getTrackedFields() {
        return trackedFields;
    }

    /** The process variables: input, output and private ones. */
    public List<BpdParameterPO> getVariables() {
        return variables;
    }

    /**
     * Linear scan that returns the first input variable with an equal id. Variables that are not
     * inputs are skipped even if the id matches, and null means no match.
     */
    public BpdParameterPO findInputParameter(ID<POType.ProcessParameter> id) {
        for (BpdParameterPO variable : variables) {
            if (variable.isInput() && variable.getId().equals(id)) {
                return variable;
            }
        }
        return null;
    }

    /**
     * Same scan by name; names are compared case-sensitively and the first input match wins.
     */
    public BpdParameterPO findInputParameter(String name) {
        for (BpdParameterPO variable : variables) {
            if (variable.isInput() && variable.getName().equals(name)) {
                return variable;
            }
        }
        return null;
    }
}
