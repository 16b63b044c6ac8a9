package com.alvilin.server.monitor;

import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.core.TeamWorksException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * What a monitor event tells: when, in which models and instances, at which tracking point, with which values.
 */
public class MonitorEventRecord {
    public String id;
    public Calendar timeOfOccurance;
    /**
     * A primitive, so it is 0 unless set, and it is always written.
     */
    public long sequenceId;
    /** The step's model first (when there is one), then the models of the processes around it. */
    public List<ModelRecord> models = new ArrayList<ModelRecord>();
    /** The instance ids of the processes around the event's process. */
    public List<String> ancestors = new ArrayList<String>();
    /** The id of the starting process instance. */
    public String sessionId;
    /**
     * Null leaves the trackingPoint element out.
     */
    public TrackingPointRecord trackingPoint;
    /**
     * Each entry becomes one element, in iteration order.
     */
    public Collection<TrackedFieldRecord> trackedFields = new ArrayList<TrackedFieldRecord>();
    public Collection<KPIDataRecord> kpiData = new ArrayList<KPIDataRecord>();

    /**
     * Adds to any data already present, so calling this twice repeats the entries. The values are
     * evaluated at the moment of the call.
     */
    public void enableKpiData(BPDFlowComponentWorkerContext context) throws TeamWorksException {
        kpiData.addAll(MonitorEventHelper.getKPIDataRecords(context));
    }

    /** A process or a step, and its instance. */
    public static class ModelRecord {
        /** "process" or "step". */
        public String type;
        public String id;
        public String name;
        /** The snapshot id of the model. */
        public String version;
        public InstanceRecord instance = new InstanceRecord();

        public static class InstanceRecord {
            public String id;
            /** The number of parallel instances started. */
            public int started;
            public RoleRecord role;
            public String taskInstanceId;
        }
    }

    /** Who the step's work goes to: an address or a user name. */
    public static class RoleRecord {
        public String name;
    }

    public static class TrackingPointRecord {
        public String flowObjectGuid;
        /**
         * True for the POST point, false for PRE.
         */
        public boolean post;
    }

    public static class TrackedFieldRecord {
        public String name;
        public String type;
        /**
         * Already text: dates in UTC, null when the value was unset or undefined.
         */
        public String value;
    }

    public static class KPIDataRecord {
        public String metric;
        public BigDecimal value;
    }
}
