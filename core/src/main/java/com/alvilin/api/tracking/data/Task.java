/*
 * Holds one tracked task and its tracking groups. Tracking data is built downward: a Task owns
 * Groups, each Group owns Points, and each Point owns Fields. The scalar properties start null and
 * are filled through setters. The group list is created once and shared through getGroup.
 */
package com.alvilin.api.tracking.data;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracked task: who did it, in which process and snapshot, when, and its tracking groups.
 */
public class Task implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The euid and snapshotId pair is the same identification that Group, Point and Field also
     * carry.
     */
    private String euid;
    private String snapshotId;
    private String projectId;
    private String userId;
    private String bpdName;
    /**
     * The starting process and its snapshot are stored as two separate strings and are never
     * checked against each other.
     */
    private String startingProcessId;
    private String startingProcessSnapshotId;
    private String activityName;
    private String createdByProcessItemId;
    /**
     * The three timestamps are independent; no ordering between creation, start and end is
     * enforced here.
     */
    private Timestamp creationTime;
    private Timestamp startTime;
    private Timestamp endTime;
    private String status;
    private String assignedGroupId;
    /**
     * Null unless setParentTasks is called, so readers must allow for a task without parents.
     */
    private ParentTasks parentTasks;
    /**
     * Final and never null, and it is exposed directly by getGroup.
     */
    private final List<Group> group = new ArrayList<Group>();

    public String getEuid() { return euid; }
    public void setEuid(String euid) { this.euid = euid; }

    public String getSnapshotId() { return snapshotId; }
    public void setSnapshotId(String snapshotId) { this.snapshotId = snapshotId; }

    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }

    /** "id:name", ":name" or "id:". */
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getBpdName() { return bpdName; }
    public void setBpdName(String bpdName) { this.bpdName = bpdName; }

    public String getStartingProcessId() { return startingProcessId; }
    public void setStartingProcessId(String startingProcessId) { this.startingProcessId = startingProcessId; }

    public String getStartingProcessSnapshotId() { return startingProcessSnapshotId; }
    public void setStartingProcessSnapshotId(String id) { this.startingProcessSnapshotId = id; }

    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }

    public String getCreatedByProcessItemId() { return createdByProcessItemId; }
    public void setCreatedByProcessItemId(String id) { this.createdByProcessItemId = id; }

    public Timestamp getCreationTime() { return creationTime; }
    public void setCreationTime(Timestamp creationTime) { this.creationTime = creationTime; }

    public Timestamp getStartTime() { return startTime; }
    public void setStartTime(Timestamp startTime) { this.startTime = startTime; }

    public Timestamp getEndTime() { return endTime; }
    public void setEndTime(Timestamp endTime) { this.endTime = endTime; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getAssignedGroupId() { return assignedGroupId; }
    public void setAssignedGroupId(String assignedGroupId) { this.assignedGroupId = assignedGroupId; }

    public ParentTasks getParentTasks() { return parentTasks; }
    public void setParentTasks(ParentTasks parentTasks) { this.parentTasks = parentTasks; }

    /**
     * Returns the live list, so groups added through it are the same as those added with addGroup.
     */
    public List<Group> getGroup() { return group; }
    public void addGroup(Group g) { group.add(g); }
}
