/*
 * Gathers one tracking point's output for a running instance and writes it as XML. The constructor
 * fixes the identity fields from the execution context, the setters fill in the descriptive
 * fields, and addValue appends values in call order. writeAsXML then writes everything in one
 * pass. Only taskId, synchronizationId, startingProcess, group, point and when become attributes
 * of the output element, and the values become child elements in insertion order. The other fields
 * are reached only through their getters. Nothing here is synchronized.
 */
package com.alvilin.component.trackingpoint.worker;

import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** The values an instance's tracking point records; a BPD's has no functional or parent task, nor task status. */
public class TrackedValuesRecord {
    /**
     * These five are fixed at construction from the execution context. The fields further down
     * change only through their setters.
     */
    private final VersioningContext rootVersioningContext;
    private final BigDecimal userId;
    private final String username;
    private final String synchronizationId;
    private final Reference<?> startingProcessRef;
    /**
     * Kept in insertion order. getValues returns this same list, so changes a caller makes to it
     * show up in the written XML.
     */
    private final List<TrackedValue> values = new ArrayList<TrackedValue>();
    /**
     * All of these are null until set, except taskId, which the constructor seeds. Those written
     * as attributes are left out of the XML while null.
     */
    private String taskId, bpdName, startingProcessGuid, activityName, createdByProcessItemId, assignedGroupId,
            groupExternalUniqueId, pointExternalUniqueId;
    private VersioningContext startingProcessContext, groupVersioningContext, pointVersioningContext;
    private Timestamp creationTime, startTime, endTime, when;

    /** startingProcessRef: null for the BPD the instance runs. The task id is the instance's until one is set. */
    public TrackedValuesRecord(BPDExecutionContext context, Reference<?> startingProcessRef) {
        // The instance id is written as plain decimal digits: a BigDecimal of 1.2E+3 gives "1200",
        // not the scientific form that toString could give.
        taskId = context.getInstanceId().getData().toPlainString();
        rootVersioningContext = context.getRootVersioningContext();
        userId = context.getStartingUserId();
        username = context.getStartingUserName();
        synchronizationId = context.getTrackingSynchronizationId();
        // A reference passed by the caller wins. A null one falls back to the context's starting
        // process, so the field is null only if both are null.
        this.startingProcessRef = startingProcessRef != null ? startingProcessRef : context.getStartingProcessRef();
    }

    public VersioningContext getRootVersioningContext() { return rootVersioningContext; }
    public BigDecimal getUserId() { return userId; }
    public String getUsername() { return username; }
    public String getSynchronizationId() { return synchronizationId; }
    public Reference<?> getStartingProcessRef() { return startingProcessRef; }
    /**
     * These three ignore every field and are never written by writeAsXML.
     */
    public String getFunctionalTaskId() { return null; }
    public String getParentTaskId() { return null; }
    public String getStatus() { return null; }
    public String getTaskId() { return taskId; }
    /**
     * Replaces the instance id that the constructor seeded. The new id is what writeAsXML emits.
     */
    public void setTaskId(String v) { taskId = v; }
    public String getBpdName() { return bpdName; }
    public void setBpdName(String v) { bpdName = v; }
    public String getStartingProcessGuid() { return startingProcessGuid; }
    public void setStartingProcessGuid(String v) { startingProcessGuid = v; }
    public VersioningContext getStartingProcessContext() { return startingProcessContext; }
    public void setStartingProcessContext(VersioningContext v) { startingProcessContext = v; }
    public String getActivityName() { return activityName; }
    public void setActivityName(String v) { activityName = v; }
    public String getCreatedByProcessItemId() { return createdByProcessItemId; }
    public void setCreatedByProcessItemId(String v) { createdByProcessItemId = v; }
    public String getAssignedGroupId() { return assignedGroupId; }
    public void setAssignedGroupId(String v) { assignedGroupId = v; }
    public Timestamp getCreationTime() { return creationTime; }
    public void setCreationTime(Timestamp v) { creationTime = v; }
    public Timestamp getStartTime() { return startTime; }
    public void setStartTime(Timestamp v) { startTime = v; }
    public Timestamp getEndTime() { return endTime; }
    public void setEndTime(Timestamp v) { endTime = v; }
    public String getGroupExternalUniqueId() { return groupExternalUniqueId; }
    public void setGroupExternalUniqueId(String v) { groupExternalUniqueId = v; }
    public VersioningContext getGroupVersioningContext() { return groupVersioningContext; }
    public void setGroupVersioningContext(VersioningContext v) { groupVersioningContext = v; }
    public String getPointExternalUniqueId() { return pointExternalUniqueId; }
    public void setPointExternalUniqueId(String v) { pointExternalUniqueId = v; }
    public VersioningContext getPointVersioningContext() { return pointVersioningContext; }
    public void setPointVersioningContext(VersioningContext v) { pointVersioningContext = v; }
    public Timestamp getWhen() { return when; }
    public void setWhen(Timestamp v) { when = v; }

    /**
     * Duplicates are kept: adding the same externalUniqueId twice writes two value elements.
     */
    public void addValue(String externalUniqueId, String type, String value) {
        values.add(new TrackedValue(externalUniqueId, type, value));
    }

    public List<TrackedValue> getValues() { return values; }

    /** The record as an XML element with the values as children. */
    public void writeAsXML(Writer writer) throws IOException {
        Element record = new Element("trackedValuesRecord").setAttribute("synchronizationId", synchronizationId);
        // Flat name/value pairs sit at even and odd indexes. startingProcess prefers the GUID
        // string, so once a GUID is set the reference is not written at all; otherwise the
        // reference goes out through String.valueOf.
        Object[] attributes = { "taskId", taskId, "startingProcess", startingProcessGuid != null ? startingProcessGuid
                : startingProcessRef, "group", groupExternalUniqueId, "point", pointExternalUniqueId, "when", when };
        // Steps by two so that i always lands on a name. The array must keep an even length, or i
        // + 1 runs past the end.
        for (int i = 0; i < attributes.length; i += 2) {
            // Null values are skipped, so an unset group, point or when yields no attribute rather
            // than the text "null".
            if (attributes[i + 1] != null) {
                record.setAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
            }
        }
        for (TrackedValue v : values) {
            // String.valueOf writes a null euid as the text "null". type and value go to JDOM
            // unchanged.
            record.addContent(new Element("value").setAttribute("euid", String.valueOf(v.externalUniqueId)).setAttribute("type", v.type)
                    .setText(v.value));
        }
        // Raw format adds no indentation or line breaks. Because the element is output on its own,
        // no XML declaration is written.
        new XMLOutputter(Format.getRawFormat()).output(record, writer);
    }

    /**
     * Immutable once built. The constructor is package-private, so code outside this package gets
     * instances only through addValue and getValues.
     */
    public static class TrackedValue {
        private final String externalUniqueId;
        private final String type;
        private final String value;

        TrackedValue(String externalUniqueId, String type, String value) {
            this.externalUniqueId = externalUniqueId;
            this.type = type;
            this.value = value;
        }

        public String getExternalUniqueId() { return externalUniqueId; }
        public String getType() { return type; }
        public String getValue() { return value; }
    }
}
