/*
 * Maps the active flag of a context's snapshot to a process-application state.
 */
package com.alvilin.client.delegate;

import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.ibm.bpm.pal.State;
import com.ibm.bpm.pal.util.WrappedState;

public class PALServicesDelegate {
    /**
     * The process-application state of the context's snapshot: Active while the snapshot is active, else Inactive.
     */
    public WrappedState getState(VersioningContext context) throws TeamWorksException {
        // When the quiet lookup returns null, the missing snapshot becomes a TeamWorksException
        // naming its id.
        Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey(context.getSnapshotId());
        if (snapshot == null) {
            throw new TeamWorksException("Snapshot " + context.getSnapshotId() + " not found");
        }
        // Any snapshot that is not active, whatever else its state, maps to Inactive.
        return new WrappedState(snapshot.getIsActive() ? State.Active : State.Inactive);
    }
}
