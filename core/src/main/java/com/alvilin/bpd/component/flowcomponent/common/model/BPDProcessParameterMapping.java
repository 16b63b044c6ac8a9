package com.alvilin.bpd.component.flowcomponent.common.model;

import org.jdom.Element;

/**
 * Maps an input parameter of a linked sub-process.
 */
public class BPDProcessParameterMapping extends BPDParameterMapping {
    /**
     * Reads the mapping element exactly as BPDParameterMapping does.
     */
    public BPDProcessParameterMapping(Element mapping) {
        super(mapping);
    }
}
