package com.alvilin.client.persistence;

import java.io.Serializable;

/**
 * A metric definition (KPI): the GUID its values are tracked under, and its name.
 */
public class Metric implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String guid;
    private final String name;

    /**
     * Both values are fixed at creation, and nothing checks them for null.
     */
    public Metric(String guid, String name) {
        this.guid = guid;
        this.name = name;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }
}
