/*
 * Holds in memory the object versions recorded for one snapshot, grouped by type and then by id,
 * in insertion order. Separately, it edits that snapshot's persisted record. Each setter loads the
 * Snapshot afresh by id, changes one property and saves it, so setSnapshotNameAndAcronym performs
 * two loads and two saves. The content methods synchronize on the instance and return copies, so
 * callers can iterate over results while other threads put or delete.
 */
package com.alvilin.server.ejb.persistence.versioning;

import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contents of one snapshot: the current version of each of its objects, by type and id. The setters write
 * the snapshot's own details into its repository Snapshot.
 */
public class MutableSnapshotContext {
    private final ID<POType.Snapshot> snapshotId;
    /**
     * The outer key is the object type and the inner key is the object id. LinkedHashMap keeps the
     * order in which types and objects were first put.
     */
    private final Map<POType.WithUUID<?>, Map<ID<?>, POVersionSummary>> contents =
            new LinkedHashMap<POType.WithUUID<?>, Map<ID<?>, POVersionSummary>>();

    /**
     * Package-private: VersionedAccess creates these, one per snapshot id.
     */
    MutableSnapshotContext(ID<POType.Snapshot> snapshotId) {
        this.snapshotId = snapshotId;
    }

    public ID<POType.Snapshot> getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotNameAndAcronym(String name, String acronym) throws TeamWorksException {
        setSnapshotName(name);
        setSnapshotAcronym(acronym);
    }

    public void setSnapshotName(String name) throws TeamWorksException {
        Snapshot snapshot = getSnapshot();
        snapshot.setName(name);
        SnapshotFactory.getInstance().save(snapshot);
    }

    public void setSnapshotAcronym(String acronym) throws TeamWorksException {
        Snapshot snapshot = getSnapshot();
        snapshot.setAcronym(acronym);
        SnapshotFactory.getInstance().save(snapshot);
    }

    public void setSnapshotDescription(String description) throws TeamWorksException {
        Snapshot snapshot = getSnapshot();
        snapshot.setDescription(description);
        SnapshotFactory.getInstance().save(snapshot);
    }

    public void setSnapshotRepositoryBranchID(ID<POType.Branch> branchId) throws TeamWorksException {
        Snapshot snapshot = getSnapshot();
        snapshot.setRepositoryBranchId(branchId);
        SnapshotFactory.getInstance().save(snapshot);
    }

    public void setOriginalSnapshotCreationDate(Timestamp date) throws TeamWorksException {
        Snapshot snapshot = getSnapshot();
        snapshot.setOriginalCreationDate(date);
        SnapshotFactory.getInstance().save(snapshot);
    }

    /**
     * A null lookup result becomes a TeamWorksException here, so every setter fails the same way
     * for an unknown snapshot.
     */
    private Snapshot getSnapshot() throws TeamWorksException {
        Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey(snapshotId);
        if (snapshot == null) {
            throw new TeamWorksException("Snapshot " + snapshotId + " not found");
        }
        return snapshot;
    }

    public synchronized POVersionSummary put(POType.WithUUID<?> type, ID<?> id, String name, Object po) {
        Map<ID<?>, POVersionSummary> ofType = contents.get(type);
        if (ofType == null) {
            ofType = new LinkedHashMap<ID<?>, POVersionSummary>();
            contents.put(type, ofType);
        }
        POVersionSummary summary = new POVersionSummary(id, name, po);
        // Putting an id that is already present replaces its summary, which gets a new version
        // summary id, but keeps the id's original position in the order.
        ofType.put(id, summary);
        return summary;
    }

    @SuppressWarnings("rawtypes")
    public synchronized Collection<POType.WithUUID> getPOTypes() {
        // A copy of the key set, so later puts do not change what the caller iterates over.
        return new ArrayList<POType.WithUUID>(contents.keySet());
    }

    @SuppressWarnings("rawtypes")
    public synchronized Collection<POVersionSummary> getPOVersionSummaries(POType.WithUUID type) {
        Map<ID<?>, POVersionSummary> ofType = contents.get(type);
        // An unknown type yields an immutable empty list; a known type yields a mutable copy.
        return ofType == null ? Collections.<POVersionSummary>emptyList() : new ArrayList<POVersionSummary>(ofType.values());
    }

    public synchronized POVersionSummary getPOVersionSummary(ID<?> id) {
        // Searches every type's map in type order and returns the first match. If one id were
        // stored under two types, the type put earlier wins. The cost is linear in the number of
        // types.
        for (Map<ID<?>, POVersionSummary> ofType : contents.values()) {
            POVersionSummary summary = ofType.get(id);
            if (summary != null) {
                return summary;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public synchronized void delete(Collection<ID> ids) {
        for (Map<ID<?>, POVersionSummary> ofType : contents.values()) {
            // Removes each given id from every type, ignoring ids that are absent. Per-type maps
            // left empty remain, so getPOTypes still lists their types.
            ofType.keySet().removeAll(ids);
        }
    }
}
