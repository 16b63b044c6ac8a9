/*
 * Pairs an id with the versioning context it was found in; Reference.resolve returns one after
 * following a reference's dependency path.
 */
package com.alvilin.client.persistence.common;

import com.alvilin.client.persistence.common.versioning.VersioningContext;

public final class ResolvedID<T> {
    private final VersioningContext versioningContext;
    private final ID<T> id;

    public ResolvedID(VersioningContext versioningContext, ID<T> id) {
        this.versioningContext = versioningContext;
        this.id = id;
    }

    public VersioningContext getVersioningContext() {
        return versioningContext;
    }

    public ID<T> getId() {
        return id;
    }
}
