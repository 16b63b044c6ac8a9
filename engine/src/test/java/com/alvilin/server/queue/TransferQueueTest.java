/*
 * Tests TransferQueue.queueForTransfer: how a TrackedValuesRecord of a BPD instance becomes one
 * serialized TrackingData row, how the starting user is written into it, and when no row is
 * written. queue saves a snapshot holding one empty BPD on first use. It then builds a record
 * around an execution context whose starting user comes from its arguments. Finally it queues the
 * record and reads back the rows for the record's synchronization id.
 */
package com.alvilin.server.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.api.tracking.data.Group;
import com.alvilin.api.tracking.data.Task;
import com.alvilin.api.tracking.data.TrackingData;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramFactory;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.component.trackingpoint.worker.TrackedValuesRecord;
import com.alvilin.core.Registry;
import com.alvilin.core.config.TWConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class TransferQueueTest {
    /**
     * Every call uses the same snapshot id, so the snapshot saved on the first call serves all
     * later ones.
     */
    private static final VersioningContext SNAPSHOT = VersioningContext.forSnapshot(ID.get(POType.Snapshot, "tq"));
    private static final Reference<POType.BPD> BPD = POType.BPD.cast(Reference.getLocalReference(ID.get(POType.BPD, "o")));

    /** The task of the one row queued for a record of a new instance of the deployed BPD, else null. */
    private static Task queue(final Object userId, final Object userName, String taskId, Reference<?> process) throws Exception {
        // The snapshot and BPD are saved only when the snapshot is absent, so later calls in
        // either test reuse them instead of saving them again.
        if (SnapshotFactory.getInstance().findQuietlyByPrimaryKey(SNAPSHOT.getSnapshotId()) == null) {
            SnapshotFactory.getInstance().save(new Snapshot(SNAPSHOT.getSnapshotId(), ID.get(POType.Project, "p")));
            BPDBusinessProcessDiagramFactory.getInstance().save(SNAPSHOT,
                    new BPDTransferDataHelper(new Element("BPD").setAttribute("id", "BPD.o")).getDiagram());
        }
        // The anonymous context returns the given user id and name, and no starting process. The
        // id and name are cast from Object, so an argument of the wrong type throws
        // ClassCastException.
        TrackedValuesRecord record = new TrackedValuesRecord(new BPDExecutionContext(SNAPSHOT, BPD, BPDBusinessProcessDiagramFactory
                .getInstance().findByPrimaryKey(SNAPSHOT, BPD), Collections.<String, Object>emptyMap()) {
            public BigDecimal getStartingUserId() { return (BigDecimal) userId; }
            public String getStartingUserName() { return (String) userName; }
            public Reference<POType.BPD> getStartingProcessRef() { return null; }
        }, process);
        record.setTaskId(taskId);
        record.setGroupExternalUniqueId("o");
        record.setGroupVersioningContext(SNAPSHOT);
        record.setPointExternalUniqueId("a:POST");
        record.setPointVersioningContext(SNAPSHOT);
        record.addValue("amount", "number", "42");
        new TransferQueue().queueForTransfer(record, 0L);
        List<byte[]> rows = ((SimpleJdbcTemplate) Registry.getInstance().getObject("jdbcTemplate")).getJdbcOperations().queryForList(
                "SELECT DATA FROM LSW_PERF_DATA_TRANSFER WHERE SYNC_ID = ?", byte[].class, record.getSynchronizationId());
        // Anything but exactly one row, whether none or several, gives null.
        return rows.size() != 1 ? null : ((TrackingData) new ObjectInputStream(new ByteArrayInputStream(rows.get(0))).readObject())
                .getSystemData().get(0).getTask().get(0);
    }

    @Test
    public void queuesTheTrackingData() throws Exception {
        Task task = queue(BigDecimal.ONE, "tw_admin", "7a", BPD);
        Group g = task.getGroup().get(0);
        // The user id joins the starting user id and name with a colon. The starting process id is
        // the passed BPD reference, with its empty dependency path in brackets.
        assertEquals(Arrays.asList("7a", "Project.p", "1:tw_admin", "[]/BPD.o", "Snapshot.tq", "o", "a:POST", "42"), Arrays.asList(
                task.getEuid(), task.getProjectId(), task.getUserId(), task.getStartingProcessId(), g.getSnapshotId(), g.getEuid(),
                g.getPoint().get(0).getEuid(), g.getPoint().get(0).getField().get(0).getValue()));
    }

    @Test
    public void userIdFormsAndWhatIsNotQueued() throws Exception {
        // With a null process reference no single row is written.
        assertNull(queue(null, null, null, null));
        // A missing id or name leaves its side of the colon empty, as in :x and 10:. With both
        // missing the user id is null.
        assertEquals(Arrays.asList(":x", "10:", null), Arrays.asList(queue(null, "x", null, BPD).getUserId(),
                queue(BigDecimal.TEN, null, null, BPD).getUserId(), queue(null, null, null, BPD).getUserId()));
        File settings = File.createTempFile("settings", ".properties");
        // Settings with performance-server communication disabled, once TWConfiguration points at
        // them, keep even a full record from being queued.
        Files.write(settings.toPath(), "common.performance-server-communication.enabled=false".getBytes());
        System.setProperty(TWConfiguration.SETTINGS_PROPERTY, settings.getPath());
        try {
            assertNull(queue(null, null, null, BPD));
        } finally {
            // Cleared in finally so a failed assertion doesn't leave the disabled setting in place
            // for later tests.
            System.clearProperty(TWConfiguration.SETTINGS_PROPERTY);
            settings.delete();
        }
    }
}
