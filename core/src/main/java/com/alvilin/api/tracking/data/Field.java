/*
 * Holds one tracked field's value as recorded at a point, identified by euid and snapshot id, with
 * both its type and its value kept as plain strings and no conversion or validation between them.
 */
package com.alvilin.api.tracking.data;

import java.io.Serializable;

/**
 * A tracked field's value at a point.
 */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    private String euid;
    private String snapshotId;
    private String type;
    /**
     * Stored as text whatever the type says; it is null until set.
     */
    private String value;

    public String getEuid() { return euid; }
    public void setEuid(String euid) { this.euid = euid; }

    public String getSnapshotId() { return snapshotId; }
    public void setSnapshotId(String snapshotId) { this.snapshotId = snapshotId; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
