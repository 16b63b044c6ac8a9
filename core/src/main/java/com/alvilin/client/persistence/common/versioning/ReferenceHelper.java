/*
 * Finds objects by walking the dependency graph from a starting snapshot, one level at a time.
 * walk drives every search: it hands each snapshot and its dependency path to a ContextPredicate
 * and stops at the first true. The name search and the UCA search wrap that walk with predicates
 * over the version summaries of one type, and the name search turns its hit into a Reference built
 * from the path.
 */
package com.alvilin.client.persistence.common.versioning;

import com.alvilin.client.delegate.common.TWTreeElement;
import com.alvilin.client.delegate.common.UCATreeElement;
import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Searches a snapshot and the snapshots it depends on, breadth first: the snapshot itself, then its
 * dependencies in rank order, then theirs; each snapshot once, with the dependency path that leads there.
 */
public final class ReferenceHelper {
    public interface ElementPredicate<T> {
        /**
         * true stops the search.
         */
        boolean visit(DependencyPath pathFromRoot, TWTreeElement<T> element);
    }

    public interface ContextPredicate {
        /**
         * true stops the search.
         */
        boolean visit(DependencyPath path, VersioningContext context);
    }

    private ReferenceHelper() {
    }

    public static Reference<POType.BPD> getBPDByName(VersioningContext context, String name) throws TeamWorksException {
        return breadthFirstNameSearch(context, POType.BPD, name);
    }

    public static Reference<POType.Participant> getParticipantByName(VersioningContext context, String name) throws TeamWorksException {
        return breadthFirstNameSearch(context, POType.Participant, name);
    }

    /**
     * The participant of the system lane: the server's system user, whom the settings name
     * (server.bpd-engine.user-to-create-task). It is in no snapshot.
     */
    public static final ID<POType.Participant> SYSTEM_PARTICIPANT_ID = ID.get(POType.Participant, "system");

    /**
     * Ignores the context and returns a local reference, with an empty path, to the fixed system
     * id.
     */
    public static Reference<POType.Participant> getSystemParticipant(VersioningContext context) {
        return new Reference<POType.Participant>(new DependencyPath(Collections.<ID<POType.ProjectDependency>>emptyList()),
                SYSTEM_PARTICIPANT_ID);
    }

    /**
     * The first object of the type with the name, or null.
     */
    public static <T extends POType.WithUUID<T>> Reference<T> breadthFirstNameSearch(VersioningContext context, final T type,
            final String name) throws TeamWorksException {
        // A list rather than a plain local because the anonymous predicate can only read final
        // locals; it holds at most one reference, since the predicate returns true on its first
        // match.
        final List<Reference<T>> found = new ArrayList<Reference<T>>(1);
        walk(context, new ContextPredicate() {
            public boolean visit(DependencyPath path, VersioningContext snapshot) {
                // Within a snapshot, the first summary in the collection's order whose name is
                // exactly equal, case included, wins.
                for (POVersionSummary summary : summaries(snapshot, type)) {
                    if (name.equals(summary.getName())) {
                        found.add(new Reference<T>(path, type.cast(summary.getId())));
                        return true;
                    }
                }
                return false;
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    public static void breadthFirstSearch(VersioningContext context, final POType.UCA type, final ElementPredicate<POType.UCA> predicate) {
        breadthFirstVisit(context, new ContextPredicate() {
            public boolean visit(DependencyPath path, VersioningContext snapshot) {
                for (POVersionSummary summary : summaries(snapshot, type)) {
                    // The summary's PO is cast to a JDOM Element for the tree element; true from
                    // the caller's predicate ends the whole walk, not just this snapshot.
                    if (predicate.visit(path, new UCATreeElement(type.cast(summary.getId()), (Element) summary.getPO()))) return true;
                }
                return false;
            }
        });
    }

    public static void breadthFirstVisit(VersioningContext context, ContextPredicate predicate) {
        try {
            // Rethrows the checked exception from dependency lookups as a
            // TeamWorksRuntimeException, so callers of this method and breadthFirstSearch handle
            // no checked exception.
            walk(context, predicate);
        } catch (TeamWorksException e) {
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
    }

    private static void walk(VersioningContext context, ContextPredicate predicate) throws TeamWorksException {
        // Maps each snapshot seen to the path first found to it; the map doubles as the visited
        // set, so cycles and shared dependencies are visited only once.
        Map<ID<POType.Snapshot>, DependencyPath> paths = new HashMap<ID<POType.Snapshot>, DependencyPath>();
        // The root gets an empty path and goes into the map first, so a dependency leading back to
        // it is skipped.
        paths.put(context.getSnapshotId(), new DependencyPath(Collections.<ID<POType.ProjectDependency>>emptyList()));
        LinkedList<VersioningContext> queue = new LinkedList<VersioningContext>();
        queue.add(context);
        while (!queue.isEmpty()) {
            VersioningContext current = queue.removeFirst();
            DependencyPath path = paths.get(current.getSnapshotId());
            // A true result returns at once, leaving any queued snapshots unvisited.
            if (predicate.visit(path, current)) return;
            for (ProjectDependency dependency : ProjectDependencyFactory.getInstance().findAll(current)) {
                // Example: root A with dependency 1 to B and dependency 2 to C, listed in that
                // order, and B with dependency 3 to C: the visit order is A, B, C, and C keeps
                // path [2] because A queued it before B was visited.
                if (!paths.containsKey(dependency.getTargetSnapshotId())) {
                    // Each new path copies the parent's ids and appends this dependency's id, so
                    // paths with fewer dependencies are recorded first.
                    List<ID<POType.ProjectDependency>> ids = new ArrayList<ID<POType.ProjectDependency>>(path.getDependencyIds());
                    ids.add(dependency.getId());
                    paths.put(dependency.getTargetSnapshotId(), new DependencyPath(ids));
                    queue.add(VersioningContext.forSnapshot(dependency.getTargetSnapshotId()));
                }
            }
        }
    }

    private static Collection<POVersionSummary> summaries(VersioningContext context, POType.WithUUID<?> type) {
        return VersionedAccess.get().getSnapshotContext(context.getSnapshotId()).getPOVersionSummaries(type);
    }
}
