/*
 * Shared factory that resolves an external-activity reference in a versioning context and builds a
 * new ExternalActivity from the stored element, parsing it again on each call.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

public class ExternalActivityFactory {
    private static final ExternalActivityFactory instance = new ExternalActivityFactory();

    public static ExternalActivityFactory getInstance() {
        return instance;
    }

    public ExternalActivity findByPrimaryKey(VersioningContext context, Reference<POType.ExternalActivity> ref)
            throws TeamWorksException {
        // ParticipantFactory.element throws TeamWorksException when the resolved id has no summary
        // in its snapshot.
        return new ExternalActivity(ParticipantFactory.element(Reference.resolve(context, ref)));
    }
}
