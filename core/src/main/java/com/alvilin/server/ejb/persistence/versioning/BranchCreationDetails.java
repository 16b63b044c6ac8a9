/*
 * Bundles what a new branch needs before anything is saved: an optional new Project, a Branch
 * built from the given name, description and acronym, and the id for the branch's first snapshot.
 * Three static factories pick the case. The new-project factory fills a complete Project, while
 * the two baseless factories leave the project null so that only the branch is created. The fields
 * are package-private and are read directly by code in this package.
 */
package com.alvilin.server.ejb.persistence.versioning;

import com.alvilin.client.persistence.Branch;
import com.alvilin.client.persistence.Project;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TWUUID;
import com.alvilin.core.security.UserPrincipal;

/**
 * What VersionedAccess.createNewBranch creates: the project when it is new, the branch (a new id when none is
 * given) and the id of the branch's initial snapshot.
 */
public final class BranchCreationDetails {
    /**
     * Non-null only when forNewProjectWithInitialSnapshotId built it; both baseless factories pass
     * null.
     */
    final Project newProject;
    final Branch branch;
    final ID<POType.Snapshot> snapshotId;

    private BranchCreationDetails(Project newProject, ID<POType.Project> projectId, ID<POType.Branch> branchId,
            String branchName, String branchDescription, String branchAcronym, ID<POType.Snapshot> snapshotId) {
        this.newProject = newProject;
        // A null branchId gets a freshly generated id, so callers may omit it. The branch takes
        // its project id from projectId, not from newProject.
        this.branch = new Branch(branchId != null ? branchId : TWUUID.newID(POType.Branch), projectId);
        branch.setName(branchName);
        branch.setDescription(branchDescription);
        branch.setAcronym(branchAcronym);
        this.snapshotId = snapshotId;
    }

    public static BranchCreationDetails forNewProjectWithInitialSnapshotId(ID<POType.Project> projectId, String projectName,
            String shortName, String description, boolean isToolkit, boolean isHidden, boolean isSystem,
            ID<POType.Branch> branchId, String branchName, String branchDescription, ID<POType.Snapshot> snapshotId,
            UserPrincipal creator, String acronym) {
        // The project is built with the same projectId that the branch is linked to, so the two
        // agree.
        Project project = new Project(projectId);
        project.setName(projectName);
        project.setShortName(shortName);
        project.setDescription(description);
        project.setIsToolkit(isToolkit);
        project.setIsHidden(isHidden);
        project.setIsSystem(isSystem);
        project.setCreatedBy(creator);
        return new BranchCreationDetails(project, projectId, branchId, branchName, branchDescription, acronym, snapshotId);
    }

    /**
     * Description and acronym stay null. The argument order differs from the other overload: name
     * comes before snapshotId, and branchId comes last.
     */
    public static BranchCreationDetails forBaselessBranchWithInitialSnapshotId(ID<POType.Project> projectId, String name,
            ID<POType.Snapshot> snapshotId, ID<POType.Branch> branchId) {
        return new BranchCreationDetails(null, projectId, branchId, name, null, null, snapshotId);
    }

    public static BranchCreationDetails forBaselessBranchWithInitialSnapshotId(ID<POType.Project> projectId,
            ID<POType.Branch> branchId, String branchName, ID<POType.Snapshot> snapshotId, String branchAcronym) {
        // Same as the shorter overload but also sets an acronym; the description still stays null.
        return new BranchCreationDetails(null, projectId, branchId, branchName, null, branchAcronym, snapshotId);
    }
}
