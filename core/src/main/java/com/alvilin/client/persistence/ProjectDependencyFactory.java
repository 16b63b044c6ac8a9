/*
 * Stores, per snapshot id, a list of dependencies sorted by rank, and hands out copies of it. save
 * copies and sorts the caller's list before storing it, and findAll copies it again on the way
 * out. Later edits to either list therefore never reach the stored one, though the dependency
 * objects themselves are shared.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the dependencies of each snapshot, in the order of their rank.
 */
public class ProjectDependencyFactory {
    private static final ProjectDependencyFactory instance = new ProjectDependencyFactory();

    private final Map<ID<POType.Snapshot>, List<ProjectDependency>> dependencies =
            new ConcurrentHashMap<ID<POType.Snapshot>, List<ProjectDependency>>();

    public static ProjectDependencyFactory getInstance() {
        return instance;
    }

    public ProjectDependency createProjectDependency() {
        return new ProjectDependency();
    }

    public List<ProjectDependency> findAll(VersioningContext context) throws TeamWorksException {
        List<ProjectDependency> result = context.getSnapshotId() == null ? null : dependencies.get(context.getSnapshotId());
        // With no snapshot id or no saved list, the result is an empty, immutable list; otherwise
        // it is a fresh, mutable copy.
        return result == null ? Collections.<ProjectDependency>emptyList() : new ArrayList<ProjectDependency>(result);
    }

    public void save(VersioningContext context, List<ProjectDependency> toSave) throws TeamWorksException {
        // Sorting a copy leaves the order of the caller's list untouched.
        List<ProjectDependency> sorted = new ArrayList<ProjectDependency>(toSave);
        Collections.sort(sorted, new Comparator<ProjectDependency>() {
            public int compare(ProjectDependency o1, ProjectDependency o2) {
                // Sorts ascending by BigDecimal.compareTo, so ranks 1.0 and 1.00 tie and keep
                // their input order because Collections.sort is stable. A null rank throws
                // NullPointerException.
                return o1.getRank().compareTo(o2.getRank());
            }
        });
        // Replaces any earlier list for the snapshot as a whole.
        dependencies.put(context.getSnapshotId(), sorted);
    }
}
