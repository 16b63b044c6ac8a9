/*
 * Maps a versioning context to the project of the snapshot it reads from, failing with a runtime
 * exception when the context has no snapshot id or the snapshot is not found.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersionDetails;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksRuntimeException;

/**
 * Finds the details of the snapshot a context reads from.
 */
public class VersionDetailsLookup {
    public Object lookup(VersioningContext context) {
        ID<POType.Snapshot> snapshotId = context.getSnapshotId();
        // A null id skips the lookup, so the none context always ends in the exception below.
        Snapshot snapshot = snapshotId == null ? null : SnapshotFactory.getInstance().findQuietlyByPrimaryKey(snapshotId);
        if (snapshot == null) {
            throw new TeamWorksRuntimeException("No snapshot for " + context);
        }
        return new VersionDetails(snapshot.getProjectId());
    }
}
