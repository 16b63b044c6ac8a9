/*
 * Accepts a snapshot only when its project id equals the one given at construction.
 */
package com.alvilin.server.ejb.persistence;

import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * Keeps the snapshots of one project.
 */
public class FindByProjectIdFilter {
    private final ID<POType.Project> projectId;

    public FindByProjectIdFilter(ID<POType.Project> projectId) {
        this.projectId = projectId;
    }

    boolean accepts(Snapshot snapshot) {
        // equals is called on the stored id, so a null projectId throws NullPointerException. A
        // snapshot whose project id is null is rejected.
        return projectId.equals(snapshot.getProjectId());
    }
}
