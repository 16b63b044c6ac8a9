/*
 * Collects, during an import, the name of each stored object under its type's name, and describes
 * the whole import in toString. Types come out sorted by name because the map is a TreeMap.
 */
package com.alvilin.expimp;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What an import stored: the names of the objects of each type.
 */
public class ImportResult {
    private final String importId;
    private final VersioningContext context;
    /**
     * Each list keeps its names in the order they were added.
     */
    private final Map<String, List<String>> stored = new TreeMap<String, List<String>>();
    private int count;

    public ImportResult(String importId, VersioningContext context) {
        this.importId = importId;
        this.context = context;
    }

    public void add(POType<?> type, String name) {
        List<String> names = stored.get(type.getName());
        if (names == null) {
            names = new ArrayList<String>();
            stored.put(type.getName(), names);
        }
        names.add(name);
        // Every add counts, so a name added twice counts twice.
        count++;
    }

    @Override
    public String toString() {
        return "import " + importId + " into " + context + ": " + count + " objects " + stored;
    }
}
