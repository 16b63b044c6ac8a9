/*
 * A serializable pointer to an object that may live in another snapshot: the dependency ids to
 * follow from the referring snapshot plus the target id. resolve walks that path through
 * ProjectDependencyFactory to reach the target's context, prepend rebases a reference onto a
 * longer path, and an empty path means the referring snapshot itself.
 */
package com.alvilin.client.persistence.common;

import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A reference to an object: the dependency path from the referring snapshot and the id of the object there.
 */
public final class Reference<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DependencyPath dependencyPath;
    private final ID<T> targetId;

    public Reference(DependencyPath dependencyPath, ID<T> targetId) {
        this.dependencyPath = dependencyPath;
        this.targetId = targetId;
    }

    public static <T> ResolvedID<T> resolve(VersioningContext context, Reference<T> ref) throws TeamWorksException {
        VersioningContext current = context;
        // With an empty path the given context is returned unchanged.
        for (ID<POType.ProjectDependency> dependencyId : ref.dependencyPath.getDependencyIds()) {
            VersioningContext next = null;
            // The scan does not stop at a match, so the last matching dependency in findAll's
            // order decides the next context.
            for (ProjectDependency dependency : ProjectDependencyFactory.getInstance().findAll(current)) {
                if (dependency.getId().equals(dependencyId)) {
                    next = VersioningContext.forSnapshot(dependency.getTargetSnapshotId());
                }
            }
            // A single missing dependency fails the whole resolution with a checked exception
            // naming the dependency and the context that lacked it.
            if (next == null) {
                throw new TeamWorksException("Dependency " + dependencyId + " not found in " + current);
            }
            current = next;
        }
        return new ResolvedID<T>(current, ref.targetId);
    }

    public static <T> ID<T> getTargetId(Reference<T> ref) {
        return ref.targetId;
    }

    public static <T> Reference<T> prepend(DependencyPath path, Reference<T> ref) {
        // The given path comes first, so path [ProjectDependency.1] and reference
        // [ProjectDependency.2]/BPD.x give [ProjectDependency.1, ProjectDependency.2]/BPD.x.
        List<ID<POType.ProjectDependency>> ids = new ArrayList<ID<POType.ProjectDependency>>(path.getDependencyIds());
        ids.addAll(ref.dependencyPath.getDependencyIds());
        return new Reference<T>(new DependencyPath(ids), ref.targetId);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Reference<?> getLocalReference(ID<?> id) {
        // Raw types let the wildcard id reach the generic constructor.
        return new Reference(new DependencyPath(Collections.<ID<POType.ProjectDependency>>emptyList()), id);
    }

    public DependencyPath getDependencyPath() {
        return dependencyPath;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Reference)) {
            return false;
        }
        Reference<?> other = (Reference<?>) o;
        return dependencyPath.equals(other.dependencyPath) && targetId.equals(other.targetId);
    }

    @Override
    public int hashCode() {
        return 31 * dependencyPath.hashCode() + targetId.hashCode();
    }

    @Override
    public String toString() {
        // A local reference prints as, for example, []/BPD.x.
        return dependencyPath + "/" + targetId;
    }
}
