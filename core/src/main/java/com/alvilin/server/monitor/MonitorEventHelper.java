/*
 * Builds the parts of a monitor event record from a process's execution tree.
 * generateMonitorEventRecord stamps a new id, the current time and the instance's next sequence
 * number, then fills the models, ancestry and session by walking from the node upward. getModels
 * performs that walk: it reports the starting node as a step when the node has a flow object, and
 * each process node above it as a process. getAncestry and getProcessGUIID are derived from the
 * same walk. The other methods build tracking points, tracked field values, metric values and role
 * records that callers add to a record themselves.
 */
package com.alvilin.server.monitor;

import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityWorkerData;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramImpl;
import com.alvilin.bpd.model.runtime.BPDTrackedField;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.client.persistence.Metric;
import com.alvilin.client.persistence.SLA;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.VersionedPOWrapper;
import com.alvilin.core.TWUUID;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.UserInfo;
import com.alvilin.core.XMLUtilities;
import com.alvilin.core.metric.MetricRuntime;
import com.alvilin.core.routing.Address;
import com.alvilin.core.script.JavaScriptContext;
import com.alvilin.core.script.js.objects.TWDateSCR;
import com.alvilin.core.util.DateFormatRegistry;
import com.alvilin.data.sla.SLATargetReference;
import com.alvilin.logger.WLELoggerConstants;
import com.alvilin.server.monitor.MonitorEventRecord.KPIDataRecord;
import com.alvilin.server.monitor.MonitorEventRecord.ModelRecord;
import com.alvilin.server.monitor.MonitorEventRecord.RoleRecord;
import com.alvilin.server.monitor.MonitorEventRecord.TrackedFieldRecord;
import com.alvilin.server.monitor.MonitorEventRecord.TrackingPointRecord;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Fills monitor event records. A process or step is identified by the instance id (+ "." + node id below the root).
 */
public final class MonitorEventHelper {
    /**
     * Used only by the metric adapter's warn method.
     */
    private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");

    private MonitorEventHelper() {
    }

    public static String getPrettyXML(String xml) throws IOException {
        try {
            // Parses the text into a JDOM document and serializes it again with XMLUtilities.
            return XMLUtilities.getXMLAsString(new SAXBuilder().build(new StringReader(xml)), true, true, true);
        } catch (JDOMException e) {
            // A parse failure is rethrown as IOException, with the JDOM exception kept as the
            // cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String getNextEventId() {
        return new TWUUID().toString();
    }

    /** The next number of the instance's tracking and monitor events. */
    public static long getNextEventSequenceId(BPDExecutionContext context) {
        return context.getNextTrackingSequenceId();
    }

    public static MonitorEventRecord generateMonitorEventRecord(BPDExecutionTreeNode node) {
        MonitorEventRecord record = new MonitorEventRecord();
        record.id = getNextEventId();
        // The time is the moment the record is built; the emitter later formats it in UTC.
        record.timeOfOccurance = Calendar.getInstance();
        record.sequenceId = getNextEventSequenceId(node.findBPDExecutionContext());
        record.models.addAll(getModels(node));
        // getAncestry repeats the getModels walk and keeps only the process entries.
        record.ancestors = getAncestry(node);
        // The session is the root node's id, which is the bare instance id with no node suffix.
        record.sessionId = getStartingProcessInstanceId(node.findRootNode());
        return record;
    }

    /** The step of a flow-object node, then each process it runs in, innermost first. */
    public static Collection<ModelRecord> getModels(BPDExecutionTreeNode node) {
        List<ModelRecord> models = new ArrayList<ModelRecord>();
        for (BPDExecutionTreeNode n = node; n != null; n = n.getParent()) {
            // A node counts as a step when it has a flow object id. Steps above the starting node
            // are skipped, so at most one step appears, and only first in the list.
            boolean step = n.getFlowObjectId() != null;
            if (!step || n == node) {
                ModelRecord model = new ModelRecord();
                model.type = step ? "step" : "process";
                // For a process, the id is the diagram's GUID, which requires the cast to the
                // implementation class; a diagram of another class throws ClassCastException.
                model.id = step ? n.getFlowObjectId().getObjectId() : ((BPDBusinessProcessDiagramImpl) n.getDiagram()).getGuid();
                model.name = step ? n.getFlowObjectName() : n.getDiagram().getName();
                // The version is the snapshot id of the node's own versioning context, as external
                // text.
                model.version = ID.toExternalString(n.getVersioningContext().getSnapshotId());
                model.instance.id = getStepGUIID(n);
                models.add(model);
            }
        }
        return models;
    }

    /** The ids of the processes the node runs in, innermost first. */
    public static List<String> getAncestry(BPDExecutionTreeNode node) {
        List<String> ancestry = new ArrayList<String>();
        for (ModelRecord model : getModels(node)) {
            // Only process entries are kept, so the starting step is dropped. For example, a step
            // in a subprocess under a root process gives the models step, subprocess, root, and an
            // ancestry of two ids.
            if (model.type.equals("process")) {
                ancestry.add(model.instance.id);
            }
        }
        return ancestry;
    }

    public static String getStartingProcessInstanceId(BPDExecutionTreeNode root) {
        return getStepGUIID(root);
    }

    /** The id of the process the node runs (in). */
    public static String getProcessGUIID(BPDExecutionTreeNode node) {
        // The first entry is the innermost process: the node itself when it is a process node,
        // otherwise its nearest process parent. An empty ancestry throws
        // IndexOutOfBoundsException.
        return getAncestry(node).get(0);
    }

    public static String getStepGUIID(BPDExecutionTreeNode node) {
        String instance = node.findBPDExecutionContext().getInstanceId().getData().toString();
        // For example, with instance id 42, the root gives "42" and a node with id 7 gives "42.7".
        return node.getParent() == null ? instance : instance + "." + node.getId();
    }

    public static TrackingPointRecord getTrackingPointRecord(BPDExecutionTreeNode node, boolean isPost) {
        TrackingPointRecord point = new TrackingPointRecord();
        // Requires a flow-object node; on a process node getFlowObjectId is null, and this line
        // throws NullPointerException.
        point.flowObjectGuid = node.getFlowObjectId().getObjectId();
        point.post = isPost;
        return point;
    }

    /** The PRE point: an activity's worker events come while it runs. */
    public static TrackingPointRecord getTrackingPointRecord(BPDExecutionTreeNode node) {
        return getTrackingPointRecord(node, false);
    }

    /** The tracked fields of the node's process with their values now. */
    public static Collection<TrackedFieldRecord> getTrackedFieldRecords(BPDFlowComponentWorkerContext context)
            throws TeamWorksException {
        List<TrackedFieldRecord> fields = new ArrayList<TrackedFieldRecord>();
        // Fields come from the diagram's default pool and are evaluated one by one in the worker's
        // context. A single evaluation failure aborts the whole list with TeamWorksException.
        for (BPDTrackedField field : context.getBPDExecutionTreeNode().getDiagram().getDefaultPool().getTrackedFields()) {
            Object value = context.evaluateExpression(field.getValueExpression().getExpression(), "Tracked field " + field.getName());
            TrackedFieldRecord record = new TrackedFieldRecord();
            record.name = field.getName();
            // Any type other than string or number is reported as datetime.
            record.type = BPDTrackedField.STRING_TYPE.equals(field.getType()) ? "string"
                    : BPDTrackedField.NUMBER_TYPE.equals(field.getType()) ? "number" : "datetime";
            // Null and the script engine's undefined value both become null, which the emitter
            // then omits. Dates are formatted in UTC like the event time, and anything else uses
            // the script engine's string conversion.
            record.value = value == null || value == JavaScriptContext.getUndefinedValue() ? null
                    : value instanceof TWDateSCR ? DateFormatRegistry.getInstance().getDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC").format(((TWDateSCR) value).getDate())
                    : JavaScriptContext.toString(value);
            fields.add(record);
        }
        return fields;
    }

    /** The node's metric values now, timed from the instance's (task's) start; calendar and work time as clock time. */
    public static Collection<KPIDataRecord> getKPIDataRecords(final BPDFlowComponentWorkerContext context)
            throws TeamWorksException {
        final BPDExecutionTreeNode node = context.getBPDExecutionTreeNode();
        BPDExecutionContext instance = context.getBPDExecutionContext();
        // Metrics are sorted for the node's dependency path from the root.
        final MetricRuntime.SortedMetrics metrics = instance.getSortedMetrics(node.getDependencyPathFromRoot());
        long now = instance.getCurrentTimestamp().getTime();
        long total = now - instance.getCreateDateTime().getTime();
        Timestamp taskStart = context.getWorkerData() instanceof TaskActivityWorkerData
                ? ((TaskActivityWorkerData) context.getWorkerData()).getStartTime() : null;
        // For a task activity, execution time runs from the task's start; otherwise it equals
        // total. For example, creation at 1,000, task start at 41,000 and now 61,000 give total
        // 60,000 and exec 20,000.
        long exec = taskStart == null ? total : now - taskStart.getTime();
        final List<KPIDataRecord> records = new ArrayList<KPIDataRecord>();
        // exec fills the first three duration arguments and total fills the next three. The
        // adapter supplies no SLAs, so only plain metric values reach the sink.
        MetricRuntime.evaluateTraversalMetrics(new MetricRuntime.EnvironmentAdapter() {
            public MetricRuntime.SortedMetrics getSortedMetrics() { return metrics; }
            public Collection<VersionedPOWrapper<POType.SLA, SLA>> getMetricSLAs(Reference<POType.Metric> ref) {
                return Collections.emptyList();
            }

            public void warn(String message) { logger.warning(message); }

            public BigDecimal evaluateScript(String script) {
                try {
                    // The script result is converted to text and then parsed, so a non-numeric
                    // result throws NumberFormatException. A checked failure is rethrown unchecked
                    // because this method declares no exceptions.
                    return new BigDecimal(JavaScriptContext.toString(context.evaluateExpression(script, "Metric expression")));
                } catch (TeamWorksException e) {
                    throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
                }
            }

            public BigDecimal evaluateParametricScript(String script, BigDecimal param) {
                // Ignores the script. It returns 1 when the node's flow object has run more times
                // than param truncated to int, and 0 otherwise; for example, param 2 with 3
                // executions gives 1.
                return BigDecimal.valueOf(node.findNetState().getExecutionCount(node.getFlowObjectId()) > param.intValue() ? 1 : 0);
            }
        }, SLATargetReference.NONE, node.getFlowObject().getComponent().getMetricSettings(), exec, exec, exec, total, total,
                total, new MetricRuntime.MetricSink() {
            public void metricValue(Metric metric, BigDecimal value) {
                KPIDataRecord record = new KPIDataRecord();
                // Each reported metric adds one record keyed by the metric's GUID, in the order
                // the runtime reports them.
                record.metric = metric.getGuid();
                record.value = value;
                records.add(record);
            }

            public void metricThresholdSLATraversal(VersionedPOWrapper<POType.SLA, SLA> sla, double level, Metric m,
                    BigDecimal target, BigDecimal value) {
                // not called without a target
            }
        });
        return records;
    }

    /** Null for a process event. */
    public static ModelRecord findStepModel(MonitorEventRecord record) {
        // getModels puts at most one step and places it first, so this returns that step or
        // nothing.
        for (ModelRecord model : record.models) {
            if ("step".equals(model.type)) {
                return model;
            }
        }
        return null;
    }

    /** Null for no address. */
    public static RoleRecord getRoleRecord(Address address) {
        if (address == null) {
            return null;
        }
        RoleRecord role = new RoleRecord();
        // The role name is the address's string form.
        role.name = address.toString();
        return role;
    }

    public static RoleRecord getRoleRecord(UserInfo user) {
        // Assumes a non-null user; a user without a send-to address yields null.
        return getRoleRecord(user.getSendToAddress());
    }
}
