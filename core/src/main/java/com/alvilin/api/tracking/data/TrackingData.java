package com.alvilin.api.tracking.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracked data of one task queued for the performance server (root of the Castor-marshalled graph).
 */
public class TrackingData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String synchronizationId;
    /**
     * Every class reachable from here, down to Field, is Serializable; a member that is not would
     * make Java serialization of the graph fail.
     */
    private final List<SystemData> systemData = new ArrayList<SystemData>();

    public String getSynchronizationId() { return synchronizationId; }
    public void setSynchronizationId(String synchronizationId) { this.synchronizationId = synchronizationId; }

    public List<SystemData> getSystemData() { return systemData; }
    public void addSystemData(SystemData data) { systemData.add(data); }
}
