/*
 * Holds one tracking point: its euid and snapshot id, the time it was passed, and the fields
 * recorded then. Fields are kept in the order addField received them.
 */
package com.alvilin.api.tracking.data;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A tracking point: when it was passed and the values of its fields then.
 */
public class Point implements Serializable {
    private static final long serialVersionUID = 1L;

    private String euid;
    private String snapshotId;
    private Timestamp timeStamp;
    /**
     * Final and created empty, so callers never get null.
     */
    private final List<Field> field = new ArrayList<Field>();

    public String getEuid() { return euid; }
    public void setEuid(String euid) { this.euid = euid; }

    public String getSnapshotId() { return snapshotId; }
    public void setSnapshotId(String snapshotId) { this.snapshotId = snapshotId; }

    public Timestamp getTimeStamp() { return timeStamp; }
    public void setTimeStamp(Timestamp timeStamp) { this.timeStamp = timeStamp; }

    /**
     * Returns the live list rather than a copy, so adding to it has the same effect as addField.
     */
    public List<Field> getField() { return field; }
    public void addField(Field f) { field.add(f); }
}
