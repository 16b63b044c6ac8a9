/*
 * An immutable, serializable holder of the ids that go into a task's SCA header; only toString
 * reads them.
 */
package com.alvilin.bpd.runtime.engine;

import java.io.Serializable;

/**
 * What the SCA header of a task's service call carries.
 */
public class SCAHeaderDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sessionId;
    private final String activityId;
    private final String parentId;
    private final String currentId;
    private final boolean legacySOAPHeader;

    public SCAHeaderDetails(String sessionId, String activityId, String parentId, String currentId,
            boolean legacySOAPHeader) {
        this.sessionId = sessionId;
        this.activityId = activityId;
        this.parentId = parentId;
        this.currentId = currentId;
        this.legacySOAPHeader = legacySOAPHeader;
    }

    @Override
    public String toString() {
        // Prints the four ids in order and appends the legacy marker only when the flag is set,
        // for example "session s, activity a, parent p, current c".
        return "session " + sessionId + ", activity " + activityId + ", parent " + parentId + ", current " + currentId
                + (legacySOAPHeader ? ", legacy SOAP header" : "");
    }
}
