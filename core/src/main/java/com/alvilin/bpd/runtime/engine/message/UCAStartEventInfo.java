/*
 * Adds what finding the started BPD needs to a message event: the root versioning context, the
 * dependency path from it, and the BPD's id. All fields are set once in the constructor, the
 * shared ones through the superclass, and are only read back through getters.
 */
package com.alvilin.bpd.runtime.engine.message;

import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;

/**
 * A start message event: the BPD it starts lies at the dependency path from the app's snapshot.
 */
public class UCAStartEventInfo extends UCAEventInfo {
    /**
     * The app's snapshot context that the dependency path starts from.
     */
    private final VersioningContext rootContext;
    private final DependencyPath dependencyPath;
    private final ID<POType.BPD> bpdId;

    /**
     * The argument order differs from the superclass: the flow object id and correlation parameter
     * id come after the BPD id.
     */
    public UCAStartEventInfo(ID<POType.BpdEvent> eventId, VersioningContext rootContext, DependencyPath dependencyPath,
            ID<POType.BPD> bpdId, String flowObjectId, ID<POType.ProcessParameter> correlationParameterId) {
        super(eventId, flowObjectId, correlationParameterId);
        this.rootContext = rootContext;
        this.dependencyPath = dependencyPath;
        this.bpdId = bpdId;
    }

    public VersioningContext getRootContext() {
        return rootContext;
    }

    public DependencyPath getDependencyPath() {
        return dependencyPath;
    }

    public ID<POType.BPD> getBpdId() {
        return bpdId;
    }
}
