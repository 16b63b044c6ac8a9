/*
 * Holds one tracking group with its euid and snapshot id, plus the points recorded for it in the
 * order they were added.
 */
package com.alvilin.api.tracking.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tracking group and the points recorded for it.
 */
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    private String euid;
    private String snapshotId;
    /**
     * Created empty and never replaced, so it is never null.
     */
    private final List<Point> point = new ArrayList<Point>();

    public String getEuid() { return euid; }
    public void setEuid(String euid) { this.euid = euid; }

    public String getSnapshotId() { return snapshotId; }
    public void setSnapshotId(String snapshotId) { this.snapshotId = snapshotId; }

    /**
     * Returns the group's own list, so changes made through it change the group.
     */
    public List<Point> getPoint() { return point; }
    public void addPoint(Point p) { point.add(p); }
}
