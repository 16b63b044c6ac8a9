package com.alvilin.bpd.runtime.engine.error;

import com.alvilin.core.TeamWorksException;

/**
 * The error a completed task's service reports (its code, and its data of the data type); an attached error
 * event can catch it.
 */
public class BPDCaughtError extends TeamWorksException {
    private static final long serialVersionUID = 1L;

    public BPDCaughtError(String errorCode, String errorDataType, Object errorData) {
        // The code, type and data survive only in this message; none of them is kept as a field.
        super("Error " + errorCode + " (" + errorDataType + "): " + errorData);
    }
}
