/*
 * Holds a named system and the tasks recorded under it, kept in the order addTask received them.
 */
package com.alvilin.api.tracking.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SystemData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private final List<Task> task = new ArrayList<Task>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<Task> getTask() { return task; }
    public void addTask(Task t) { task.add(t); }
}
