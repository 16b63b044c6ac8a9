/*
 * Reads one variable element into fixed values: its id, its name, input and output flags taken
 * from its kind, and its default-value expression.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.AbstractPO;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import org.jdom.Element;

/**
 * A variable of a BPD's process: an input or output parameter, or private.
 */
public class BpdParameterPO extends AbstractPO<POType.ProcessParameter> {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean input;
    private final boolean output;
    private final String defaultValue;

    public BpdParameterPO(Element variable) {
        super(ID.get(POType.ProcessParameter, variable.getAttributeValue("id")));
        name = variable.getAttributeValue("name");
        // A missing kind counts as private and sets neither flag; "inout" sets both, and
        // kind="output" gives input false and output true. Matching is case-sensitive, so "Input"
        // is treated like private.
        String kind = variable.getAttributeValue("kind", "private");
        input = kind.equals("input") || kind.equals("inout");
        output = kind.equals("output") || kind.equals("inout");
        defaultValue = variable.getAttributeValue("default");
    }

    public String getName() {
        return name;
    }

    public boolean isInput() {
        return input;
    }

    public boolean isOutput() {
        return output;
    }

    /** The expression of the initial value; null for none. */
    public String getDefaultValue() {
        return defaultValue;
    }
}
