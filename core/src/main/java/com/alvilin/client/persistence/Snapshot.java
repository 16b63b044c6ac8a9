/*
 * Describes one snapshot of a project: the project id, fixed at construction, plus changeable
 * branch ids, name, acronym, description, timestamps and state flags. SnapshotFactory stores
 * snapshots by id and groups them by getProjectId. It matches getName for lookups and getAcronym
 * when it makes new acronyms, and picks the snapshot whose getIsDefault is true as a project's
 * default context.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.AbstractPO;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.sql.Timestamp;

public class Snapshot extends AbstractPO<POType.Snapshot> {
    private static final long serialVersionUID = 1L;

    /**
     * SnapshotFactory.findByProjectId calls equals on this value, so a snapshot built with a null
     * project id makes that scan throw.
     */
    private final ID<POType.Project> projectId;
    private ID<POType.Branch> branchId;
    /**
     * Kept apart from branchId; only setters write it, and no getter here reads it back.
     */
    private ID<POType.Branch> repositoryBranchId;
    private String name;
    /**
     * SnapshotFactory.genUniqueSnapshotAcronym treats an acronym as taken once any stored snapshot
     * of the same project carries it.
     */
    private String acronym;
    private String description;
    private Timestamp originalCreationDate;
    /**
     * Nothing here keeps the default unique within a project; SnapshotFactory.findVCInProject
     * takes the first default it finds.
     */
    private boolean isDefault;
    private boolean isActive;
    private boolean isInstalled;
    /**
     * Set independently of isActive, because setIsActive does not touch it.
     */
    private Timestamp activatedOn;

    public Snapshot(ID<POType.Snapshot> id, ID<POType.Project> projectId) {
        super(id);
        this.projectId = projectId;
    }

    public ID<POType.Project> getProjectId() {
        return projectId;
    }

    public ID<POType.Branch> getBranchId() {
        return branchId;
    }

    public void setBranchId(ID<POType.Branch> branchId) {
        this.branchId = branchId;
    }

    /**
     * The branch of the repository that the snapshot was made in.
     */
    public void setRepositoryBranchId(ID<POType.Branch> repositoryBranchId) {
        this.repositoryBranchId = repositoryBranchId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Timestamp getOriginalCreationDate() {
        return originalCreationDate;
    }

    public void setOriginalCreationDate(Timestamp originalCreationDate) {
        this.originalCreationDate = originalCreationDate;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Timestamp getActivatedOn() {
        return activatedOn;
    }

    public void setActivatedOn(Timestamp activatedOn) {
        this.activatedOn = activatedOn;
    }

    public boolean getIsInstalled() {
        return isInstalled;
    }

    public void setIsInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }
}
