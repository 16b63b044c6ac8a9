package com.alvilin.client.persistence;

import org.jdom.Element;

/**
 * A variable of a service, written like a BPD's variable.
 */
public class TWProcessVariable extends BpdParameterPO {
    private static final long serialVersionUID = 1L;

    TWProcessVariable(Element variable) {
        // BpdParameterPO does all reading of the element.
        super(variable);
    }
}
