/*
 * Marks exactly one snapshot of a project as its default by rewriting the default flag on each of
 * the project's snapshots.
 */
package com.alvilin.client;

import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

public final class SystemToolkit {
    private SystemToolkit() {
    }

    /**
     * Makes the snapshot the default of the system project, and no other snapshot of it.
     */
    public static void setDefaultSnapshotForSystemProject(ID<POType.Project> projectId, ID<POType.Snapshot> snapshotId)
            throws TeamWorksException {
        for (Snapshot snapshot : SnapshotFactory.getInstance().findByProjectId(projectId)) {
            // Every snapshot is saved, even one whose flag is unchanged. If no id matches, the
            // project is left with no default.
            snapshot.setIsDefault(snapshot.getId().equals(snapshotId));
            SnapshotFactory.getInstance().save(snapshot);
        }
    }
}
