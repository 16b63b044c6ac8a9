/*
 * Builds a one-activity BPD from inline XML, puts its Metric elements into a snapshot's contents,
 * and runs MonitorEventHelper over an execution node for activity a. One list assertion checks the
 * record's step and process models, session id, ancestors, tracking point and KPI data. A second
 * assertion checks the value of a tracked datetime field.
 */
package com.alvilin.server.monitor;

import static org.junit.Assert.assertEquals;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.BPDFlowComponentWorkerContextImpl;
import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class MonitorEventHelperTest {
    @Test
    public void fillsARecordForANodeWithItsMetrics() throws Exception {
        // Activity a refers to metrics r and c, with a value of 7 given for c; the tracked field's
        // expression builds a date 5 ms after the epoch.
        Element bpd = new SAXBuilder().build(new StringReader("<BPD id='BPD.m' guid='g'><activity id='a'><metric ref='Metric.r'/>"
                + "<metric ref='Metric.c' value='7'/></activity><trackedField id='d' type='datetime' expression='new TWDate(5)'/><Metric id='Metric.r' reworkAfter='0'/><Metric id='Metric.c'/></BPD>")).getRootElement();
        VersioningContext snapshot = VersioningContext.forSnapshot(ID.get(POType.Snapshot, "m"));
        // Each Metric element is stored in the snapshot contents under its id, so the activity's
        // metric refs can be resolved in that snapshot.
        for (Object metric : bpd.getChildren("Metric")) {
            VersionedAccess.get().getSnapshotContext(snapshot.getSnapshotId()).put(POType.Metric,
                    ID.fromExternalString(((Element) metric).getAttributeValue("id")), null, metric);
        }
        BPDExecutionContext context = new BPDExecutionContext(snapshot, POType.BPD.cast(Reference.getLocalReference(ID.get(POType.BPD, "m"))),
                new BPDTransferDataHelper(bpd).getDiagram(), Collections.<String, Object>emptyMap());
        // A node for activity a directly under the root; its abstract methods are given empty
        // bodies and null results.
        BPDExecutionTreeNode node = new BPDExecutionTreeNode(context.getExecutionTree().getRoot(), new BpmnObjectId("a"), null) {
            protected void doCancelJobWithoutChildren() { }
            protected BigDecimal calculateSubDiagramId() { return null; }
            public String getNodeName() { return null; }
        };
        MonitorEventRecord record = MonitorEventHelper.generateMonitorEventRecord(node);
        // Passing true gives a tracking point whose post flag is true, as asserted below.
        record.trackingPoint = MonitorEventHelper.getTrackingPointRecord(node, true);
        BPDFlowComponentWorkerContextImpl workerContext = new BPDFlowComponentWorkerContextImpl(context, node, null);
        record.enableKpiData(workerContext);
        String id = context.getInstanceId().getData().toString(), kpi = "";
        for (MonitorEventRecord.KPIDataRecord k : record.kpiData) {
            // Each entry becomes metric=value followed by a space, so the two metrics give "r=0
            // c=7 ".
            kpi += k.metric + "=" + k.value + " ";
        }
        // findStepModel picks the activity's model; model 1 of the record is the process.
        MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(record), process = record.models.get(1);
        // The step instance id is the process instance id plus .1, the process id is the BPD's
        // guid g, and its version is the snapshot id; the session id and the single ancestor are
        // the instance id.
        assertEquals(Arrays.asList("a", id + ".1", "g", id, "Snapshot.m", id, "[" + id + "]", "a", true, "r=0 c=7 "),
                Arrays.asList(step.id, step.instance.id, process.id, process.instance.id, process.version, record.sessionId,
                        record.ancestors.toString(), record.trackingPoint.flowObjectGuid, record.trackingPoint.post, kpi));
        // new TWDate(5) is 5 ms after the epoch, rendered in UTC with milliseconds.
        assertEquals("1970-01-01T00:00:00.005Z", MonitorEventHelper.getTrackedFieldRecords(workerContext).iterator().next().value);
    }
}
