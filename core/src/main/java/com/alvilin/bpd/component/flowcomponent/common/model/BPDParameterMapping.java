package com.alvilin.bpd.component.flowcomponent.common.model;

import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import org.jdom.Element;

/**
 * Maps a parameter of the called object: an input gets the value of the expression, an output is assigned
 * to the variable that the value names.
 */
public class BPDParameterMapping {
    private final String name;
    private final ID<POType.ProcessParameter> parameterId;
    private final String value;

    /**
     * A missing name or value attribute leaves that field null.
     */
    public BPDParameterMapping(Element mapping) {
        name = mapping.getAttributeValue("name");
        parameterId = BPDXml.param(mapping, "param");
        value = mapping.getAttributeValue("value");
    }

    public String getValue() {
        return value;
    }

    public ID<POType.ProcessParameter> getParameterId() {
        return parameterId;
    }

    public String getName() {
        return name;
    }
}
