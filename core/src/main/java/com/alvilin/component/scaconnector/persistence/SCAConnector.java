package com.alvilin.component.scaconnector.persistence;

import com.alvilin.bpd.model.impl.BPDXml;

import org.jdom.Element;

/**
 * The SCA connector step of a service: attributes asyncInvocation="true|false" and operationStyle (a number).
 */
public class SCAConnector {
    /** The message id of the validation error of a service out of sync with its SCA implementation. */
    public static final String VALIDATION_MESSAGE_ID_OUT_OF_SYNC_WITH_IMPLEMENTATION =
            "SCAConnector.outOfSyncWithImplementation";

    private final boolean isAsyncInvocation;
    private final Integer operationStyle;

    /**
     * Both values are read once into final fields, so a changed element needs a new connector.
     */
    public SCAConnector(Element item) {
        isAsyncInvocation = BPDXml.bool(item, "asyncInvocation");
        // The null default keeps an absent operationStyle apart from any number, which is why this
        // is an Integer.
        operationStyle = BPDXml.integer(item, "operationStyle", null);
    }

    public boolean getIsAsyncInvocation() {
        return isAsyncInvocation;
    }

    public Integer getOperationStyle() {
        return operationStyle;
    }
}
