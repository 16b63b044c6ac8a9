/*
 * Keeps a versioned object together with the context and the reference used to reach it, so
 * callers can tell which snapshot and path it came from; all three are set once in the
 * constructor.
 */
package com.alvilin.client.persistence.common;

import com.alvilin.client.persistence.common.versioning.VersioningContext;

/**
 * A versioned object with the context and the reference it was found through.
 */
public class VersionedPOWrapper<T, P> {
    private final VersioningContext context;
    private final Reference<T> reference;
    private final P po;

    public VersionedPOWrapper(VersioningContext context, Reference<T> reference, P po) {
        this.context = context;
        this.reference = reference;
        this.po = po;
    }

    public VersioningContext getContext() {
        return context;
    }

    public Reference<T> getReference() {
        return reference;
    }

    public P getPO() {
        return po;
    }
}
