/*
 * Wraps one priority id as a serializable value that only this package can construct, and names
 * the id "30" as the normal priority.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.io.Serializable;

public class Priority implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This matches the id PriorityFactory gives "Normal": it is the third name, so 10 * 3 = 30.
     */
    public static final ID<POType.Priority> PRIORITY_ID_NORMAL = ID.get(POType.Priority, "30");

    private final ID<POType.Priority> priorityId;
    Priority(ID<POType.Priority> priorityId) {
        this.priorityId = priorityId;
    }

    public ID<POType.Priority> getPriorityId() {
        return priorityId;
    }
}
