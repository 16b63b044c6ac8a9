/*
 * One shared in-memory map from branch id to branch: internalSave adds or replaces by id, and
 * findQuietlyByPrimaryKey returns null for an unknown id instead of throwing.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the branches (tracks) of the projects.
 */
public class BranchFactory {
    private static final BranchFactory instance = new BranchFactory();

    private final Map<ID<POType.Branch>, Branch> branches = new ConcurrentHashMap<ID<POType.Branch>, Branch>();

    public static BranchFactory getInstance() {
        return instance;
    }

    public Branch findQuietlyByPrimaryKey(ID<POType.Branch> id, boolean forUpdate) {
        return branches.get(id);
    }

    public void internalSave(Branch branch) throws TeamWorksException {
        // Keyed by the branch's id at save time, so saving a second branch with the same id
        // replaces the first one.
        branches.put(branch.getId(), branch);
    }
}
