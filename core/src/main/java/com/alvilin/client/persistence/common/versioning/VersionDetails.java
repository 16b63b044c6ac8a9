/*
 * Carries the id of the project a snapshot belongs to, as built by VersionDetailsLookup from the
 * snapshot it finds.
 */
package com.alvilin.client.persistence.common.versioning;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * What a snapshot belongs to.
 */
public class VersionDetails {
    private final ID<POType.Project> projectId;

    public VersionDetails(ID<POType.Project> projectId) {
        this.projectId = projectId;
    }

    public ID<POType.Project> getProjectId() {
        return projectId;
    }
}
