/*
 * Builds a TWProcess on each lookup. It resolves the reference against the given context, then
 * wraps the XML element that ParticipantFactory.element returns for the resolved id. Nothing is
 * cached, so every call parses afresh and returns a new object.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.BasedReference;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.ResolvedID;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

public class TWProcessFactory {
    private static final TWProcessFactory instance = new TWProcessFactory();

    public static TWProcessFactory getInstance() {
        return instance;
    }

    public TWProcess findByPrimaryKey(VersioningContext context, Reference<POType.TWProcess> ref)
            throws TeamWorksException {
        ResolvedID<POType.TWProcess> id = Reference.resolve(context, ref);
        // The process keeps the resolved id's versioning context, not the context that was passed
        // in.
        return new TWProcess(id.getVersioningContext(), id.getId(), ParticipantFactory.element(id));
    }

    public TWProcess findByPrimaryKey(VersioningContext root, BasedReference<POType.TWProcess> ref)
            throws TeamWorksException {
        // Only the inner reference is used, and resolution starts from the root context passed in.
        return findByPrimaryKey(root, ref.getReference());
    }
}
