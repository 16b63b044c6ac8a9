/*
 * Answers version summary ids for (snapshot, object id) pairs, asking the snapshot's versioned
 * contents first and falling back to ids registered through add.
 */
package com.alvilin.client.persistence.cache;

import com.lombardi.langutil.collections.Pair;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TWUUID;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the version summary id of an object in a snapshot: from the snapshot's contents, else from the
 * ids the caches added.
 */
public class VersionSummaryIdLookup {
    /**
     * Filled only by add; a ConcurrentHashMap refuses null keys and values, so add with a null id
     * throws NullPointerException.
     */
    private final Map<Pair<ID<POType.Snapshot>, ?>, TWUUID> versionSummaryIds =
            new ConcurrentHashMap<Pair<ID<POType.Snapshot>, ?>, TWUUID>();

    public Object lookup(Pair<ID<POType.Snapshot>, ? extends ID<?>> key) {
        POVersionSummary summary = VersionedAccess.get().getSnapshotContext(key.getFirst()).getPOVersionSummary(key.getSecond());
        // A summary found in the snapshot wins over any id stored by add for the same key; with
        // neither, the result is null.
        return summary != null ? summary.getVersionSummaryId() : versionSummaryIds.get(key);
    }

    public void add(Pair<ID<POType.Snapshot>, ? extends ID<?>> key, TWUUID versionSummaryId) {
        versionSummaryIds.put(key, versionSummaryId);
    }
}
