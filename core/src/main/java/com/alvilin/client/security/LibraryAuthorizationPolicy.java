package com.alvilin.client.security;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

/**
 * Who may change the library (projects and their branches); each assertion throws when the current user may not.
 */
public interface LibraryAuthorizationPolicy {
    /**
     * Returning without an exception is the grant; there is no boolean result to check.
     */
    void assertEditProject(ID<POType.Project> projectId) throws TeamWorksException;

    void assertEditBranch(ID<POType.Branch> branchId) throws TeamWorksException;
}
