/*
 * Checked exception that carries only a message and no cause.
 */
package com.alvilin.bpd.model.bpmn;

public class BpmnException extends Exception {
    private static final long serialVersionUID = 1L;

    public BpmnException(String message) {
        super(message);
    }
}
