/*
 * Answers snapshot queries by loading every snapshot the snapshot factory holds and giving that
 * whole list to the caller's filter.
 */
package com.alvilin.client.delegate;

import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.ejb.persistence.SortedFilter;

import java.util.List;

public class PersistenceServicesDelegate {
    /**
     * The snapshots of the server that the filter keeps.
     */
    public List<Snapshot> findByFilter(VersioningContext context, POType.Snapshot type, SortedFilter filter) throws TeamWorksException {
        // Everything findAll returns goes into apply, so the filter alone decides which snapshots
        // come back and in what form.
        return filter.apply(SnapshotFactory.getInstance().findAll());
    }
}
