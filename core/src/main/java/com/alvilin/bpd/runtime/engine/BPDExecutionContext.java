package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.runtime.BPDInstanceId;
import com.alvilin.client.persistence.BPDInstanceFactory;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TrackingUUID;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.core.metric.MetricRuntime;
import com.alvilin.core.script.JavaScriptContext;
import com.alvilin.data.criticalpath.DueDateData;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.SecurityContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;

/**
 * The running state of one process instance: its record, its execution tree and net state, and what the
 * instance holds beside them.
 */
public class BPDExecutionContext {
    private final VersioningContext rootVersioningContext;
    private final BPDInstanceId instanceId;
    private final Timestamp createDateTime;
    private final BigDecimal startingUserId;
    private final String startingUserName;
    /**
     * Made once per context, so every tracking point of the instance carries the same
     * synchronization id.
     */
    private final String trackingSynchronizationId = TrackingUUID.getNextTrackingUUID();
    private final boolean trackingEnabled;
    private final Map<String, DueDateData> activityDueDateData = new HashMap<String, DueDateData>();
    private final BPDExecutionTree executionTree;
    /**
     * Package-private, so tree nodes reach it through findNetState.
     */
    final BPDNetState netState;
    /**
     * Package-private. Each new non-root node takes ++nodeCount as its id, so ids run 1, 2, 3 in
     * creation order; 0 belongs to the root.
     */
    int nodeCount;
    /**
     * Set by BPDExecutionTreeNode.detach when the root process is left without nodes, just before
     * the instance is saved.
     */
    boolean ended;
    private String instanceName;
    private Timestamp dueDate;
    private List<String> selectedConditionalActivities;
    /**
     * Starts at 0. getNextTrackingSequenceId pre-increments, so the first id handed out is 1.
     */
    private int trackingSequenceId;
    private OMElement soapHeader;
    private boolean legacySOAPHeader;

    /**
     * An instance of the BPD (bpdRef from the root context, the snapshot it is started in) whose variables get
     * their defaults and then the inputs (target "tw.local.&lt;name&gt;", value); the host puts its first token on.
     */
    public BPDExecutionContext(VersioningContext rootContext, Reference<POType.BPD> bpdRef, BPDBusinessProcessDiagram bpd,
            Map<String, ?> inputs) throws TeamWorksException {
        rootVersioningContext = rootContext;
        // The instance record is created first, because the net state and the default instance
        // name both need its id.
        instanceId = new BPDInstanceId(ID.getBigDecimal(BPDInstanceFactory.getInstance().create().getId()));
        netState = new BPDNetState(instanceId);
        createDateTime = getCurrentTimestamp();
        // The starting user is the user of the current security context; the registry must hold
        // one.
        SecurityContext user = (SecurityContext) Registry.getInstance().getObject(RegistryConstants.SECURITY_CONTEXT);
        startingUserId = user.getCurrentUserId();
        startingUserName = user.getCurrentUsername();
        // Boolean.TRUE.equals treats a null setting the same as false.
        trackingEnabled = Boolean.TRUE.equals(bpd.getDefaultPool().getAutoTrackingEnabled());
        // For example, display name "Claim" and id 17 give "Claim:17". setInstanceName may replace
        // it later.
        instanceName = bpd.getDisplayName() + ":" + instanceId.getData();
        // The root node receives this context, so every field above is set before it is built.
        executionTree = new BPDExecutionTree(new RootBPDExecutionTreeNode(this, bpd, bpdRef,
                new JavaScriptContext(bpd.getDefaultPool().getVariables(), inputs)));
    }

    /**
     * The reference of the BPD the instance runs, from the root context.
     */
    public Reference<POType.BPD> getStartingProcessRef() {
        return executionTree.getRoot().getDiagramRefFromRoot();
    }

    public BPDInstanceId getInstanceId() {
        return instanceId;
    }

    /** The context of the snapshot the instance was started in. */
    public VersioningContext getRootVersioningContext() {
        return rootVersioningContext;
    }

    public BPDExecutionTree getExecutionTree() {
        return executionTree;
    }

    /** Whether the root process has ended: no token is left in it. */
    public boolean isEnded() {
        return ended;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public Timestamp getDueDate() {
        return dueDate;
    }

    public void setDueDate(Timestamp dueDate) {
        this.dueDate = dueDate;
    }

    /** The GUIDs of the conditional activities selected to run; null when no selection was made (all run). */
    public List<String> getSelectedConditionalActivities() {
        return selectedConditionalActivities;
    }

    public void setSelectedConditionalActivities(List<String> selectedConditionalActivities) {
        this.selectedConditionalActivities = selectedConditionalActivities;
    }

    public Timestamp getCurrentTimestamp() {
        // Wall-clock time at each call. createDateTime, by contrast, is fixed at construction.
        return new Timestamp(System.currentTimeMillis());
    }

    public Timestamp getCreateDateTime() {
        return createDateTime;
    }

    public BigDecimal getStartingUserId() {
        return startingUserId;
    }

    public String getStartingUserName() {
        return startingUserName;
    }

    public String getTrackingSynchronizationId() {
        return trackingSynchronizationId;
    }

    /** Whether the instance's BPD is auto-tracked. */
    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public int getNextTrackingSequenceId() {
        // Each call returns the next id (1, 2, 3, ...). The counter belongs to this context alone.
        return ++trackingSequenceId;
    }

    /** The metrics of the snapshot the path leads to from the root's. */
    public MetricRuntime.SortedMetrics getSortedMetrics(DependencyPath path) throws TeamWorksException {
        // A reference with the path and no target id, resolved from the root's context, gives the
        // snapshot at the path's end.
        return new MetricRuntime.SortedMetrics(Reference.resolve(rootVersioningContext, new Reference<Object>(path, null))
                .getVersioningContext());
    }

    public MetricRuntime.SLAMetricMapping getSLAMetricMapping() throws TeamWorksException {
        return new MetricRuntime.SLAMetricMapping(rootVersioningContext);
    }

    public boolean isMonitorEventEmissionEnabled() {
        // Not stored in the context; the configuration is asked on each call.
        return TWConfiguration.getInstance().getCommon().isMonitorEventEmissionEnabled();
    }

    /** Null unless due-date data was set for the activity (GUID, with "!" and the calling activity's inside a sub-process). */
    public DueDateData getActivityDueDateData(String activityGuid) {
        return activityDueDateData.get(activityGuid);
    }

    public void setActivityDueDateData(String activityGuid, DueDateData data) {
        // A later call for the same GUID replaces the earlier data. Setting null makes the getter
        // return null, as if nothing were set.
        activityDueDateData.put(activityGuid, data);
    }

    /** The SOAP header the instance's tasks pass on to their services; null unless the host set one. */
    public OMElement getSOAPHeader() {
        return soapHeader;
    }

    public boolean isLegacySOAPHeader() {
        return legacySOAPHeader;
    }

    public void setSOAPHeader(OMElement soapHeader, boolean legacy) {
        // Both fields are set together, so the legacy flag always describes the current header.
        this.soapHeader = soapHeader;
        this.legacySOAPHeader = legacy;
    }
}
