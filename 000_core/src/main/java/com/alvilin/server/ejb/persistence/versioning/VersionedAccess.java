package com.alvilin.server.ejb.persistence.versioning;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the versioned contents of the snapshots.
 */
public class VersionedAccess {
    private static final VersionedAccess instance = new VersionedAccess();

    private final Map<ID<POType.Snapshot>, MutableSnapshotContext> snapshotContexts =
            new ConcurrentHashMap<ID<POType.Snapshot>, MutableSnapshotContext>();

    public static VersionedAccess get() {
        return instance;
    }

    public synchronized MutableSnapshotContext getSnapshotContext(ID<POType.Snapshot> snapshotId) {
        MutableSnapshotContext context = snapshotContexts.get(snapshotId);
        if (context == null) {
            context = new MutableSnapshotContext(snapshotId);
            snapshotContexts.put(snapshotId, context);
        }
        return context;
    }
}
