/*
 * Holds a project's changeable attributes (names, description and six flags) on top of the id kept
 * by AbstractPO. Each field starts null or false until it is set. ProjectFactory stores instances
 * by getId(). ProjectDependency reads getName and getIsSystem of a dependency's target project.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.AbstractPO;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.security.UserPrincipal;

public class Project extends AbstractPO<POType.Project> {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Matched with equals by ProjectFactory.findByShortName, and so also by SnapshotFactory's
     * lookups by project short name; the match is case-sensitive.
     */
    private String shortName;
    private String description;
    private boolean isToolkit;
    private boolean isHidden;
    /**
     * A true value makes any dependency on this project answer true from
     * ProjectDependency.isTargetSystemData.
     */
    private boolean isSystem;
    private boolean isBranchingEnabled;
    private boolean isImmutable;
    private boolean isArchived;
    private UserPrincipal createdBy;

    public Project(ID<POType.Project> id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getIsToolkit() {
        return isToolkit;
    }

    public void setIsToolkit(boolean isToolkit) {
        this.isToolkit = isToolkit;
    }

    public boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public boolean getIsBranchingEnabled() {
        return isBranchingEnabled;
    }

    public void setIsBranchingEnabled(boolean isBranchingEnabled) {
        this.isBranchingEnabled = isBranchingEnabled;
    }

    public boolean getIsImmutable() {
        return isImmutable;
    }

    public void setIsImmutable(boolean isImmutable) {
        this.isImmutable = isImmutable;
    }

    public boolean getIsArchived() {
        return isArchived;
    }

    public void setIsArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }

    public void setCreatedBy(UserPrincipal createdBy) {
        this.createdBy = createdBy;
    }
}
