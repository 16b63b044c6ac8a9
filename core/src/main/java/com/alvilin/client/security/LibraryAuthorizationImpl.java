/*
 * Checks edit permission for projects and branches, refusing with a checked TeamWorksException; a
 * branch check looks up the branch and then applies the project check to its project. The current
 * user comes from the registry's security context.
 */
package com.alvilin.client.security;

import com.alvilin.client.persistence.Branch;
import com.alvilin.client.persistence.BranchFactory;
import com.alvilin.client.persistence.Project;
import com.alvilin.client.persistence.ProjectFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.SecurityContext;

/**
 * A user of the server may edit a project and its branches unless the project is immutable or a toolkit.
 */
public class LibraryAuthorizationImpl implements LibraryAuthorizationPolicy {
    public void assertEditProject(ID<POType.Project> projectId) throws TeamWorksException {
        SecurityContext security = (SecurityContext) Registry.getInstance().getObject(RegistryConstants.SECURITY_CONTEXT);
        // The project is fetched before the user check, so the lookup runs even when the user
        // check then fails.
        Project project = ProjectFactory.getInstance().findByPrimaryKey(projectId);
        if (security.getCurrentUserId() == null) {
            throw new TeamWorksException("The current user " + security.getCurrentUsername() + " is not a user of this server");
        }
        // When a project is both immutable and a toolkit, the message calls it a toolkit, e.g.
        // "may not edit the toolkit X".
        if (project.getIsImmutable() || project.getIsToolkit()) {
            throw new TeamWorksException("The user " + security.getCurrentUsername() + " may not edit the "
                    + (project.getIsToolkit() ? "toolkit " : "immutable project ") + project.getName());
        }
    }

    public void assertEditBranch(ID<POType.Branch> branchId) throws TeamWorksException {
        Branch branch = BranchFactory.getInstance().findQuietlyByPrimaryKey(branchId, false);
        // A missing branch is reported by its id before any project check.
        if (branch == null) {
            throw new TeamWorksException("Branch " + branchId + " not found");
        }
        assertEditProject(branch.getProjectId());
    }
}
