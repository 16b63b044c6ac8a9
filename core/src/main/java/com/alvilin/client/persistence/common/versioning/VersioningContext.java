/*
 * An immutable, serializable value naming where versioned objects are read from: the shared none
 * context without a snapshot, or a context for one snapshot id. Contexts compare by type and
 * snapshot id, so contexts from separate forSnapshot calls for the same id are equal and can key
 * hash maps.
 */
package com.alvilin.client.persistence.common.versioning;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.io.Serializable;

/**
 * Where versioned objects are read from: a snapshot, or none.
 */
public final class VersioningContext implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        None,
        Snapshot
    }

    private static final VersioningContext NONE = new VersioningContext(Type.None, null);

    private final Type type;
    private final ID<POType.Snapshot> snapshotId;

    private VersioningContext(Type type, ID<POType.Snapshot> snapshotId) {
        this.type = type;
        this.snapshotId = snapshotId;
    }

    public static VersioningContext none() {
        return NONE;
    }

    public static VersioningContext forSnapshot(ID<POType.Snapshot> snapshotId) {
        // Builds a new instance on each call, so compare contexts with equals rather than ==.
        return new VersioningContext(Type.Snapshot, snapshotId);
    }

    public static VersioningContext toSnapshot(VersioningContext context) {
        // Keeps the snapshot id but sets the type to Snapshot; for the none context the id stays
        // null.
        return forSnapshot(context.snapshotId);
    }

    public ID<POType.Snapshot> getSnapshotId() {
        return snapshotId;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VersioningContext)) {
            return false;
        }
        VersioningContext other = (VersioningContext) o;
        return type == other.type && (snapshotId == null ? other.snapshotId == null : snapshotId.equals(other.snapshotId));
    }

    @Override
    public int hashCode() {
        // Uses only the snapshot id when there is one, which agrees with equals, since equal
        // contexts have equal ids.
        return snapshotId == null ? type.hashCode() : snapshotId.hashCode();
    }

    @Override
    public String toString() {
        return type == Type.None ? "none" : "snapshot " + snapshotId;
    }
}
