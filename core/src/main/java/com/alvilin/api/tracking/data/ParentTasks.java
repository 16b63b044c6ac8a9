/*
 * Holds the ids of a task's functional task and super task as two independent strings, both null
 * until set.
 */
package com.alvilin.api.tracking.data;

import java.io.Serializable;

public class ParentTasks implements Serializable {
    private static final long serialVersionUID = 1L;

    private String functionalTaskId;
    private String superTaskId;

    public String getFunctionalTaskId() { return functionalTaskId; }
    public void setFunctionalTaskId(String functionalTaskId) { this.functionalTaskId = functionalTaskId; }

    public String getSuperTaskId() { return superTaskId; }
    public void setSuperTaskId(String superTaskId) { this.superTaskId = superTaskId; }
}
