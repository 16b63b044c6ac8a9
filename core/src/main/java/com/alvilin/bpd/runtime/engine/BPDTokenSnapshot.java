package com.alvilin.bpd.runtime.engine;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import java.io.Serializable;

/**
 * The token a task is created for, with the diagram it runs in, as the task keeps it: its completion is
 * handed to the node that waits for that token.
 */
public class BPDTokenSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The diagram reference is only shown in toString. Equality is Object's own, not the token's.
     */
    private final Reference<POType.BPD> diagramRefFromRoot;
    private final BPDToken token;

    public BPDTokenSnapshot(Reference<POType.BPD> diagramRefFromRoot, BPDToken token) {
        this.diagramRefFromRoot = diagramRefFromRoot;
        this.token = token;
    }

    public BPDToken getToken() {
        return token;
    }

    @Override
    public String toString() {
        return token + " in " + diagramRefFromRoot;
    }
}
