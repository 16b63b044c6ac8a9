package com.alvilin.client.persistence.common;

import com.alvilin.client.persistence.common.versioning.VersioningContext;

import java.io.Serializable;

/**
 * A reference from a root context: its dependency path starts at the root.
 */
public final class BasedReference<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Reference<T> reference;

    private BasedReference(Reference<T> reference) {
        this.reference = reference;
    }

    /**
     * The reference, made from a snapshot that the path leads to from the root, based at the root; null for null.
     */
    public static <T> BasedReference<T> get(VersioningContext root, DependencyPath pathFromRoot, Reference<T> ref) {
        // pathFromRoot goes first, so resolving from the root follows it before the reference's
        // own path. Example: path [d1] and reference path [d2] give [d1, d2].
        return ref == null ? null : new BasedReference<T>(Reference.prepend(pathFromRoot, ref));
    }

    public Reference<T> getReference() {
        return reference;
    }
}
