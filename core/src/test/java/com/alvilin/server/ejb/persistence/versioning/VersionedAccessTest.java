/*
 * Checks that a runnable given to createNewBranch or createNewSnapshot runs with the new snapshot
 * as the thread's versioning context. The snapshot ends installed when the runnable returns. When
 * the runnable throws, the exception reaches the caller, the thread has no mutable snapshot
 * context, the snapshot is not installed and its installation record is Failed.
 */
package com.alvilin.server.ejb.persistence.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.client.persistence.InstallationFactory;
import com.alvilin.client.persistence.InstallationStatus;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRunnable;

import org.junit.Test;

public class VersionedAccessTest {
    private final VersionedAccess access = VersionedAccess.get();

    @Test
    public void theActionRunsInsideTheNewSnapshotWhichEndsInstalledOnlyWhenTheActionCompletes() throws Exception {
        final ID<POType.Snapshot> id = ID.get(POType.Snapshot, "v1");
        // The initial snapshot id is chosen up front so the runnable and the later lookups can
        // refer to it.
        access.createNewBranch(BranchCreationDetails.forNewProjectWithInitialSnapshotId(ID.get(POType.Project, "v"), "V", "V",
                "", false, false, false, null, "Main", null, id, null, null), new TeamWorksRunnable() {
            public void run() throws TeamWorksException {
                // Inside the runnable the thread context already points at the new snapshot, and
                // its name can still be set before installation.
                assertEquals(id, access.getThreadVersioningContext().getSnapshotId());
                access.getThreadMutableSnapshotContext().setSnapshotName("Named");
            }
        });
        // Once the call returns, the thread is back to the none context.
        assertEquals(VersioningContext.none(), access.getThreadVersioningContext());
        Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey(id);
        assertEquals("Named", snapshot.getName());
        assertTrue(snapshot.getIsInstalled());

        // A second snapshot on the branch of the first, whose runnable throws.
        ID<POType.Snapshot> failing = ID.get(POType.Snapshot, "v2");
        try {
            access.createNewSnapshot(snapshot.getBranchId(), failing, new TeamWorksRunnable() {
                public void run() throws TeamWorksException {
                    throw new TeamWorksException("import failed");
                }
            });
            // Reached only if the exception thrown by the runnable did not reach the caller.
            fail();
        } catch (TeamWorksException e) {
            assertNull(access.getThreadMutableSnapshotContext());
            // The snapshot row still exists, so the quiet lookup finds it, but it is not
            // installed.
            assertFalse(SnapshotFactory.getInstance().findQuietlyByPrimaryKey(failing).getIsInstalled());
            assertEquals(InstallationStatus.Failed.getStatusCode(), InstallationFactory.getInstance().findBySnapshotId(failing).getStatus().intValue());
        }
    }
}
