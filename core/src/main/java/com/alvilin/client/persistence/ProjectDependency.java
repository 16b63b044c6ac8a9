package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.math.BigDecimal;

/**
 * A dependency of a snapshot on a snapshot of a toolkit.
 */
public class ProjectDependency {
    private ID<POType.ProjectDependency> id;
    /**
     * The rank orders a snapshot's dependencies when ProjectDependencyFactory saves them, so it
     * must be set by then.
     */
    private BigDecimal rank;
    private Snapshot targetSnapshot;
    private boolean isSystem;

    /**
     * Made through ProjectDependencyFactory.createProjectDependency; every field starts null or
     * false.
     */
    ProjectDependency() {
    }

    public ID<POType.ProjectDependency> getId() {
        return id;
    }

    public void setId(ID<POType.ProjectDependency> id) {
        this.id = id;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal rank) {
        this.rank = rank;
    }

    public ID<POType.Snapshot> getTargetSnapshotId() {
        // Needs the target snapshot set first; otherwise this throws NullPointerException.
        return targetSnapshot.getId();
    }

    public void setTargetSnapshot(Snapshot targetSnapshot) {
        this.targetSnapshot = targetSnapshot;
    }

    public boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    /**
     * Whether the target is a snapshot of a system toolkit, such as the System Data.
     */
    public boolean isTargetSystemData() {
        Project target = targetProject();
        return target != null && target.getIsSystem();
    }

    /**
     * The name of the target's project.
     */
    public String getName() {
        Project target = targetProject();
        // An unknown target project gives an empty name rather than null.
        return target == null ? "" : target.getName();
    }

    private Project targetProject() {
        // Looked up on each call, so it reflects the project as saved now; null when no project
        // has the target's project id.
        return ProjectFactory.getInstance().findQuietlyByPrimaryKey(targetSnapshot.getProjectId(), false);
    }
}
