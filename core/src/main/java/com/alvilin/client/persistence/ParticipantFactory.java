/*
 * Builds Participant objects from participant references. The system participant becomes a bare
 * element, and any other reference is resolved to its stored element. element also lets
 * ExternalActivityFactory fetch any object's XML from the snapshot content store.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.ResolvedID;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import org.jdom.Element;

public class ParticipantFactory {
    private static final ParticipantFactory instance = new ParticipantFactory();

    public static ParticipantFactory getInstance() {
        return instance;
    }

    public Participant findByPrimaryKey(VersioningContext context, Reference<POType.Participant> ref)
            throws TeamWorksException {
        // A null reference throws here instead of going on to resolve.
        if (ref == null) {
            throw new TeamWorksException("No participant is given in " + context);
        }
        // The system participant id is checked before resolving, so it needs no entry in the
        // store. Its bare element has no organization attribute, so that participant is never an
        // organization expression.
        if (ReferenceHelper.SYSTEM_PARTICIPANT_ID.equals(Reference.getTargetId(ref))) {
            return new Participant(new Element("Participant"));
        }
        return new Participant(element(Reference.resolve(context, ref)));
    }

    /**
     * The element of the object in the snapshot content store.
     */
    static Element element(ResolvedID<?> id) throws TeamWorksException {
        // Looks up the snapshot of the context held in the resolved id, not the caller's context.
        POVersionSummary summary = VersionedAccess.get().getSnapshotContext(id.getVersioningContext().getSnapshotId())
                .getPOVersionSummary(id.getId());
        // A missing summary becomes a TeamWorksException naming the id and context, instead of a
        // null element.
        if (summary == null) {
            throw new TeamWorksException(id.getId() + " not found in " + id.getVersioningContext());
        }
        return (Element) summary.getPO();
    }
}
