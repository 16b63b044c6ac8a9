package com.alvilin.server.ejb.persistence.versioning;

import com.alvilin.client.delegate.EnvironmentServicesDelegateFactory;
import com.alvilin.client.persistence.Branch;
import com.alvilin.client.persistence.BranchFactory;
import com.alvilin.client.persistence.Installation;
import com.alvilin.client.persistence.InstallationFactory;
import com.alvilin.client.persistence.InstallationStatus;
import com.alvilin.client.persistence.ProjectFactory;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksCallable;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRunnable;
import com.alvilin.core.UtilityAllCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the versioned contents of the snapshots.
 */
public class VersionedAccess {
    private static final VersionedAccess instance = new VersionedAccess();

    private final Map<ID<POType.Snapshot>, MutableSnapshotContext> snapshotContexts =
            new ConcurrentHashMap<ID<POType.Snapshot>, MutableSnapshotContext>();
    private final ThreadLocal<MutableSnapshotContext> threadContext = new ThreadLocal<MutableSnapshotContext>();
    private final ThreadLocal<MutableSnapshotContext> readContext = new ThreadLocal<MutableSnapshotContext>();

    public static VersionedAccess get() {
        return instance;
    }

    /**
     * Synchronized so that the check and the put form one step, and every caller gets the same
     * context for a snapshot id.
     */
    public synchronized MutableSnapshotContext getSnapshotContext(ID<POType.Snapshot> snapshotId) {
        MutableSnapshotContext context = snapshotContexts.get(snapshotId);
        if (context == null) {
            context = new MutableSnapshotContext(snapshotId);
            snapshotContexts.put(snapshotId, context);
        }
        return context;
    }

    /**
     * Creates the project when it is new, the branch and its initial snapshot, and runs the action inside that
     * snapshot.
     */
    public void createNewBranch(BranchCreationDetails details, TeamWorksRunnable action) throws TeamWorksException {
        // The project is saved only when it is new, and before its branch. The snapshot follows in
        // runInNewSnapshot.
        if (details.newProject != null) {
            ProjectFactory.getInstance().internalSave(details.newProject);
        }
        BranchFactory.getInstance().internalSave(details.branch);
        runInNewSnapshot(details.branch, details.snapshotId, action);
    }

    /**
     * Creates a snapshot in an existing branch and runs the action inside it.
     */
    public void createNewSnapshot(ID<POType.Branch> branchId, ID<POType.Snapshot> snapshotId, TeamWorksRunnable action)
            throws TeamWorksException {
        // An unknown branch id fails before anything is saved.
        Branch branch = BranchFactory.getInstance().findQuietlyByPrimaryKey(branchId, false);
        if (branch == null) {
            throw new TeamWorksException("Branch " + branchId + " not found");
        }
        runInNewSnapshot(branch, snapshotId, action);
    }

    /**
     * The context of the snapshot that the current thread is filling, none outside createNewBranch/createNewSnapshot.
     */
    public VersioningContext getThreadVersioningContext() {
        MutableSnapshotContext context = threadContext.get();
        return context == null ? VersioningContext.none() : VersioningContext.forSnapshot(context.getSnapshotId());
    }

    /**
     * The contents of the snapshot that the current thread is filling, null outside createNewBranch/createNewSnapshot.
     */
    public MutableSnapshotContext getThreadMutableSnapshotContext() {
        return threadContext.get();
    }

    /**
     * Runs the callable with the context's snapshot as the thread's snapshot context to read.
     */
    public <T, E extends Throwable> T readAccess(VersioningContext context, TeamWorksCallable<T, E> callable) throws E {
        MutableSnapshotContext previous = readContext.get();
        // Creates the snapshot's context when none exists yet.
        readContext.set(getSnapshotContext(context.getSnapshotId()));
        try {
            return callable.call();
        } finally {
            // Restores the previous context rather than clearing it, so nested readAccess calls
            // return to the outer snapshot.
            readContext.set(previous);
        }
    }

    /**
     * The contents of the snapshot that readAccess reads on the current thread, null outside readAccess.
     */
    public MutableSnapshotContext getThreadSnapshotContext() {
        return readContext.get();
    }

    /**
     * On a process server the snapshot's installation is recorded, and the snapshot ends installed and active
     * when the action completes.
     */
    private void runInNewSnapshot(Branch branch, ID<POType.Snapshot> snapshotId, TeamWorksRunnable action)
            throws TeamWorksException {
        // The snapshot row is saved before the action runs, so the MutableSnapshotContext setters
        // can load it during the action.
        Snapshot snapshot = new Snapshot(snapshotId, branch.getProjectId());
        snapshot.setBranchId(branch.getId());
        SnapshotFactory.getInstance().save(snapshot);
        // A repository server records no installation, so its snapshots are never marked installed
        // or active here.
        Installation installation = EnvironmentServicesDelegateFactory.getInstance().newInstance().isRepository()
                ? null : InstallationFactory.getInstance().begin(snapshotId);
        boolean completed = false;
        // Set only around the action, so getThreadVersioningContext sees this snapshot while the
        // action runs.
        threadContext.set(getSnapshotContext(snapshotId));
        try {
            action.run();
            completed = true;
        } finally {
            // Cleared even when the action throws. In that case the installation is marked Failed,
            // the exception propagates, and the snapshot is left neither installed nor active.
            threadContext.remove();
            if (installation != null) {
                installation.setStatus(completed ? InstallationStatus.InstalledSuccessfully : InstallationStatus.Failed);
            }
        }
        // Reached only when the action completed. The snapshot is then saved a second time, with
        // the activation time set to now.
        if (installation != null) {
            snapshot.setIsInstalled(true);
            snapshot.setIsActive(true);
            snapshot.setActivatedOn(UtilityAllCore.toTimestamp(UtilityAllCore.getCurrentCalendar()));
            SnapshotFactory.getInstance().save(snapshot);
        }
    }
}
