/*
 * Keeps one ProjectDefaults per snapshot id in a concurrent map shared through the singleton. A
 * caller gets a blank object from createProjectDefaults, fills it and passes it to save. After
 * that, find returns that same object for any context with that snapshot id.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the project defaults of each snapshot.
 */
public class ProjectDefaultsFactory {
    private static final ProjectDefaultsFactory instance = new ProjectDefaultsFactory();

    private final Map<ID<POType.Snapshot>, ProjectDefaults> defaults = new ConcurrentHashMap<ID<POType.Snapshot>, ProjectDefaults>();

    public static ProjectDefaultsFactory getInstance() {
        return instance;
    }

    public ProjectDefaults find(VersioningContext context) throws TeamWorksException {
        // Returns null when the context has no snapshot id, and also when nothing was saved for
        // that snapshot.
        return context.getSnapshotId() == null ? null : defaults.get(context.getSnapshotId());
    }

    public ProjectDefaults createProjectDefaults(VersioningContext context) {
        // The context is not read, and the new object is not registered until save is called.
        return new ProjectDefaults();
    }

    public void save(VersioningContext context, ProjectDefaults projectDefaults) throws TeamWorksException {
        // Replaces any earlier defaults for the snapshot. ConcurrentHashMap rejects null keys and
        // values, so the context needs a snapshot id and the defaults must not be null.
        defaults.put(context.getSnapshotId(), projectDefaults);
    }
}
