package com.alvilin.client.delegate;

import com.lombardi.langutil.collections.Pair;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;

/**
 * The run-time exposure of snapshots: exposing a snapshot enables its UCAs at run time, except those
 * whose element says enabled="false".
 */
public class RuntimeServicesDelegate {
    private static final Set<Pair<ID<POType.UCA>, ID<POType.Snapshot>>> enabledUCAs =
            Collections.newSetFromMap(new ConcurrentHashMap<Pair<ID<POType.UCA>, ID<POType.Snapshot>>, Boolean>());

    @SuppressWarnings("unchecked")
    public void expose(VersioningContext context) throws TeamWorksException {
        ID<POType.Snapshot> snapshotId = context.getSnapshotId();
        for (POVersionSummary summary : VersionedAccess.get().getSnapshotContext(snapshotId).getPOVersionSummaries(POType.UCA)) {
            if (!"false".equals(((Element) summary.getPO()).getAttributeValue("enabled"))) {
                enabledUCAs.add(Pair.create((ID<POType.UCA>) summary.getId(), snapshotId));
            }
        }
    }

    public boolean isUCAFavoriteEnabled(ID<POType.UCA> ucaId, ID<POType.Snapshot> snapshotId) throws TeamWorksException {
        return enabledUCAs.contains(Pair.create(ucaId, snapshotId));
    }
}
