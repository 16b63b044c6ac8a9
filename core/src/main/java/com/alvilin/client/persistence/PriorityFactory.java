/*
 * Builds one shared table of named priorities when the class loads, and looks them up by exact
 * name through a singleton.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named priorities of tasks: Highest (10), High (20), Normal (30), Low (40), Lowest (50).
 */
public class PriorityFactory {
    private static final PriorityFactory instance = new PriorityFactory();

    /**
     * A LinkedHashMap keeps the five names in the order they were put in.
     */
    private final Map<String, Priority> byName = new LinkedHashMap<String, Priority>();

    private PriorityFactory() {
        String[] names = { "Highest", "High", "Normal", "Low", "Lowest" };
        for (int i = 0; i < names.length; i++) {
            // The id is ten times the one-based position. For example, "Highest" (i = 0) gets 10,
            // "Normal" (i = 2) gets 30 and "Lowest" (i = 4) gets 50.
            byName.put(names[i], new Priority(ID.get(POType.Priority, String.valueOf(10 * (i + 1)))));
        }
    }

    public static PriorityFactory getInstance() {
        return instance;
    }

    public Priority findByName(String name) {
        // Any other name gives null, including a different letter case, because the keys are exact
        // strings.
        return byName.get(name);
    }
}
