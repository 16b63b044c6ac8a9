/*
 * Keeps one user group per participant of a snapshot in the database and maps a participant
 * reference back to its group's address. createParticipantGroups reads the snapshot's participant
 * summaries and takes a new group id from a sequence for each. It inserts the group under the
 * participant's name and the snapshot's UUID, then inserts a member row for each user the
 * participant's XML names. resolveAddress later finds the group by that same name and UUID. Groups
 * must therefore exist for a snapshot before addresses are resolved in it. Both methods share the
 * JDBC template fetched from the registry when the delegate is built.
 */
package com.alvilin.client.delegate;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.ResolvedID;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.core.routing.Address;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;
import com.alvilin.userorg.UserOrgModule;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * The participant groups of the snapshots: a group in LSW_USR_GRP_XREF for each participant of a snapshot, with
 * its members in LSW_GROUP_MEM_XREF.
 */
public class ParticipantGroupsDelegate {
    /**
     * Fetched once when the delegate is constructed, so the registry must already hold the
     * template then.
     */
    private final SimpleJdbcTemplate jdbc =
            (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);

    /**
     * Creates the group of each participant of the snapshot, its members the users its member elements name.
     */
    public void createParticipantGroups(VersioningContext context) throws TeamWorksException {
        // The snapshot id as a UUID string, the same form resolveAddress queries with.
        String snapshotId = ID.getUUID(context.getSnapshotId());
        for (POVersionSummary participant : VersionedAccess.get().getSnapshotContext(context.getSnapshotId())
                .getPOVersionSummaries(POType.Participant)) {
            // Each participant gets a fresh id from the sequence. Calling this twice for one
            // snapshot adds a second group under the same name, and resolveAddress then uses
            // whichever id the query returns first.
            BigDecimal groupId = jdbc.queryForObject("SELECT NEXT VALUE FOR LSW_USR_GRP_SEQ", BigDecimal.class);
            jdbc.update("INSERT INTO LSW_USR_GRP_XREF (GROUP_ID, GROUP_NAME, SNAPSHOT_ID) VALUES (?, ?, ?)",
                    groupId, participant.getName(), snapshotId);
            // The participant's PO is read as a JDOM element; the user attribute of each member
            // child names a principal.
            for (Object member : ((Element) participant.getPO()).getChildren("member")) {
                String userName = ((Element) member).getAttributeValue("user");
                ID<POType.User> userId = UserOrgModule.getInstance().getRealIdFromPrincipalName(userName);
                // An unknown user aborts with an exception; rows inserted before it are not
                // removed here.
                if (userId == null) {
                    throw new TeamWorksException("The participant " + participant.getName() + " names " + userName
                            + ", who is not a user of this server");
                }
                jdbc.update("INSERT INTO LSW_GROUP_MEM_XREF (GROUP_ID, USER_ID) VALUES (?, ?)", groupId,
                        ID.getBigDecimal(userId));
            }
        }
    }

    /**
     * The address of the group made for the participant in the snapshot that the reference leads to from the
     * root: "ROLE:UserGroup.&lt;group id&gt;", the group's external id as a role name; the system participant's is
     * the system user's.
     */
    public Address resolveAddress(VersioningContext root, Reference<POType.Participant> participantRef)
            throws TeamWorksException {
        // The system participant has no group: it resolves to the user that the BPD engine
        // settings name as the task creator.
        if (ReferenceHelper.SYSTEM_PARTICIPANT_ID.equals(Reference.getTargetId(participantRef))) {
            return Address.toUser(TWConfiguration.getInstance().getServer().getBpdEngine().getUserToCreateTask());
        }
        // The reference is resolved from the root, so a participant in a dependency is looked up
        // in that dependency's snapshot, not the root's.
        ResolvedID<POType.Participant> id = Reference.resolve(root, participantRef);
        ID<POType.Snapshot> snapshotId = id.getVersioningContext().getSnapshotId();
        POVersionSummary participant =
                VersionedAccess.get().getSnapshotContext(snapshotId).getPOVersionSummary(id.getId());
        // A participant missing from the snapshot gives an empty list without a query, so it ends
        // in the same exception as a participant without a group.
        List<BigDecimal> groupIds = participant == null ? Collections.<BigDecimal>emptyList()
                : jdbc.getJdbcOperations().queryForList("SELECT GROUP_ID FROM LSW_USR_GRP_XREF"
                        + " WHERE GROUP_NAME = ? AND SNAPSHOT_ID = ?", BigDecimal.class, participant.getName(),
                        ID.getUUID(snapshotId));
        if (groupIds.isEmpty()) {
            throw new TeamWorksException("No participant group of " + participantRef + " in " + root);
        }
        // Only the first id is used: with group id 42 the address is "ROLE:" followed by the
        // external string of UserGroup id 42.
        return new Address("ROLE:" + ID.toExternalString(ID.get(POType.UserGroup, groupIds.get(0))));
    }
}
