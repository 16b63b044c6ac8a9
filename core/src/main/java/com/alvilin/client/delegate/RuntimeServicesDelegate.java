/*
 * Records which UCA ids count as enabled under which exposed snapshot, in a set shared by every
 * delegate instance, and answers lookups against that set. expose walks the context's snapshot and
 * its dependencies breadth first and adds one pair, of UCA id and the exposed snapshot's id, for
 * each UCA it finds. isUCAFavoriteEnabled only checks membership, so it returns false for a
 * snapshot until expose has run for it.
 */
package com.alvilin.client.delegate;

import com.lombardi.langutil.collections.Pair;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;

/**
 * The run-time exposure of snapshots: exposing a snapshot enables at run time the UCAs of the snapshot and of
 * the toolkits it depends on, except those whose element says enabled="false".
 */
public class RuntimeServicesDelegate {
    /**
     * Static and backed by a ConcurrentHashMap, so all instances see the same pairs and concurrent
     * expose calls can add without outside locking; no code here removes a pair.
     */
    private static final Set<Pair<ID<POType.UCA>, ID<POType.Snapshot>>> enabledUCAs =
            Collections.newSetFromMap(new ConcurrentHashMap<Pair<ID<POType.UCA>, ID<POType.Snapshot>>, Boolean>());

    public void expose(VersioningContext context) throws TeamWorksException {
        // Read once, outside the visitor, so UCAs found in dependency toolkits are recorded under
        // the exposed snapshot and not under the toolkit's own snapshot.
        final ID<POType.Snapshot> snapshotId = context.getSnapshotId();
        ReferenceHelper.breadthFirstVisit(context, new ReferenceHelper.ContextPredicate() {
            @SuppressWarnings("unchecked")
            public boolean visit(DependencyPath path, VersioningContext snapshot) {
                for (POVersionSummary summary : VersionedAccess.get().getSnapshotContext(snapshot.getSnapshotId())
                        .getPOVersionSummaries(POType.UCA)) {
                    // The check compares with the literal "false", so a missing attribute (null)
                    // or any other value, such as "true" or "FALSE", counts as enabled.
                    if (!"false".equals(((Element) summary.getPO()).getAttributeValue("enabled"))) {
                        // The set ignores duplicates, so exposing the same snapshot twice leaves
                        // the set as it was.
                        enabledUCAs.add(Pair.create((ID<POType.UCA>) summary.getId(), snapshotId));
                    }
                }
                return false;
            }
        });
    }

    public boolean isUCAFavoriteEnabled(ID<POType.UCA> ucaId, ID<POType.Snapshot> snapshotId) throws TeamWorksException {
        return enabledUCAs.contains(Pair.create(ucaId, snapshotId));
    }
}
