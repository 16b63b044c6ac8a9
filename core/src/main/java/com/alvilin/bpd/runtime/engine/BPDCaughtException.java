package com.alvilin.bpd.runtime.engine;

import com.alvilin.core.TeamWorksException;

/**
 * The exception a completed task reports (its exception data); an attached error event can catch it.
 */
public class BPDCaughtException extends TeamWorksException {
    private static final long serialVersionUID = 1L;

    /**
     * The exception data is passed on as the exception's message.
     */
    public BPDCaughtException(String exceptionData) {
        super(exceptionData);
    }
}
