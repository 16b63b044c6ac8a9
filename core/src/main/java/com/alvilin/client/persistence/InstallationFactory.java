/*
 * One shared in-memory map from snapshot id to installation record. begin creates a record in the
 * Installing state, and findBySnapshotId returns it, or null if begin never ran for that snapshot.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the installations of snapshots on this process server.
 */
public class InstallationFactory {
    private static final InstallationFactory instance = new InstallationFactory();

    private final Map<ID<POType.Snapshot>, Installation> installations = new ConcurrentHashMap<ID<POType.Snapshot>, Installation>();

    public static InstallationFactory getInstance() {
        return instance;
    }

    public Installation findBySnapshotId(ID<POType.Snapshot> snapshotId) {
        return installations.get(snapshotId);
    }

    /**
     * Records that the snapshot's installation has begun.
     */
    public Installation begin(ID<POType.Snapshot> snapshotId) {
        Installation installation = new Installation(InstallationStatus.Installing);
        // Calling begin again for the same snapshot replaces the earlier record, which sets its
        // status back to Installing.
        installations.put(snapshotId, installation);
        return installation;
    }
}
