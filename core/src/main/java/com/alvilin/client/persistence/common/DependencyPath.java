/*
 * An immutable, ordered list of project dependency ids that compares by value, so two paths with
 * the same ids in the same order are equal and can serve as map keys.
 */
package com.alvilin.client.persistence.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The project dependencies that lead from one snapshot to another, in order.
 */
public final class DependencyPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ID<POType.ProjectDependency>> dependencyIds;

    public DependencyPath(List<ID<POType.ProjectDependency>> dependencyIds) {
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // the path; a null list throws NullPointerException.
        this.dependencyIds = Collections.unmodifiableList(new ArrayList<ID<POType.ProjectDependency>>(dependencyIds));
    }

    public List<ID<POType.ProjectDependency>> getDependencyIds() {
        return dependencyIds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DependencyPath && dependencyIds.equals(((DependencyPath) o).dependencyIds);
    }

    @Override
    public int hashCode() {
        return dependencyIds.hashCode();
    }

    @Override
    public String toString() {
        return dependencyIds.toString();
    }
}
