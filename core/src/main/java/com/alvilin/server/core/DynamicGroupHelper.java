/*
 * Turns an organization expression into a saved group of users. resolveDynamicGroup parses the
 * constraints and has members fetch each constraint's user ids from the group-membership tables.
 * It intersects these sets in order and saves the remaining users as a new UserGroup. The returned
 * DynamicGroup carries that group's id and address, plus one DynamicGroupConstraint per
 * constraint. Participant constraints first resolve the participant's address through the
 * participant groups delegate, then query.
 */
package com.alvilin.server.core;

import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.client.delegate.ParticipantGroupsDelegateFactory;
import com.alvilin.client.persistence.OrganizationExpression;
import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.DynamicGroup;
import com.alvilin.core.DynamicGroupConstraint;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.routing.Address;
import com.alvilin.server.RegistryConstants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Resolves organization expressions: constraints separated by ";", each "participant:&lt;name&gt;" (a participant
 * of the snapshot the path leads to or of its dependencies) or "role:&lt;name&gt;" (a group of the server), e.g.
 * "participant:Managers; role:Reviewers". A name matches exactly (match type 0), except a role name ending in
 * "*": it matches every role whose name starts with the rest (match type 1).
 */
public final class DynamicGroupHelper {
    private DynamicGroupHelper() {
    }

    /**
     * The users who meet every constraint, stored as a new group; each constraint has the address of its
     * participant group or role (none for a role pattern).
     */
    public static DynamicGroup resolveDynamicGroup(VersioningContext root, DependencyPath path,
            OrganizationExpression expression, BPDFlowComponentWorkerContext context,
            Reference<POType.Participant> laneParticipant) throws TeamWorksException {
        List<DynamicGroupConstraint> constraints = new ArrayList<DynamicGroupConstraint>();
        Set<ID<POType.User>> users = null;
        // Constraints are applied in order, with whitespace trimmed around kinds and names. A
        // constraint without ':' gets an empty name and is rejected.
        for (String constraint : expression.getExpression().split(";")) {
            String[] kindAndName = constraint.split(":", 2);
            String kind = kindAndName[0].trim();
            String name = kindAndName.length < 2 ? "" : kindAndName[1].trim();
            Set<ID<POType.User>> members;
            if (kind.equals("participant") && name.length() > 0) {
                // The participant is looked up by name in the versioning context that the path
                // resolves to from root.
                Reference<POType.Participant> ref = ReferenceHelper.getParticipantByName(
                        Reference.resolve(root, new Reference<POType.Participant>(path, null)).getVersioningContext(), name);
                if (ref == null) {
                    throw new TeamWorksException("No participant " + name);
                }
                Address address = ParticipantGroupsDelegateFactory.getInstance().newInstance()
                        .resolveAddress(root, Reference.prepend(path, ref));
                // Selects members of the group whose id, prefixed with "UserGroup.", equals the
                // resolved address name.
                members = members("'UserGroup.' || G.GROUP_ID = ?", address.getName());
                constraints.add(new DynamicGroupConstraint(0, ref, 0, address));
            } else if (kind.equals("role") && name.endsWith("*")) {
                // Every '*' becomes the SQL wildcard '%', so "Review*" becomes "Review%". Groups
                // tied to a snapshot are excluded, and a user in several matching groups counts
                // once.
                members = members("G.SNAPSHOT_ID IS NULL AND G.GROUP_NAME LIKE ?", name.replace('*', '%'));
                constraints.add(new DynamicGroupConstraint(2, null, 1, null));
            } else if (kind.equals("role") && name.length() > 0) {
                members = members("G.SNAPSHOT_ID IS NULL AND G.GROUP_NAME = ?", name);
                constraints.add(new DynamicGroupConstraint(2, null, 0, new Address("ROLE:" + name)));
            } else {
                throw new TeamWorksException("Cannot read the constraint \"" + constraint + "\"");
            }
            // The first constraint's set is kept and narrowed by each later one: Managers
            // {u1,u2,u3} followed by Reviewers {u2,u3,u4} leaves {u2,u3}.
            if (users == null) {
                users = members;
            } else {
                users.retainAll(members);
            }
        }
        // An expression that no user meets fails before any group is stored.
        if (users.isEmpty()) {
            throw new TeamWorksException("No user meets \"" + expression.getExpression() + "\"");
        }
        UserGroup group = new UserGroup();
        group.setName("Dynamic group");
        group.setDescription(expression.getExpression());
        group.save(users);
        // The group's address is "ROLE:" plus the new id's external form, the same prefix used for
        // exact role constraints above.
        return new DynamicGroup(ID.getBigDecimal(group.getGroupId()),
                new Address("ROLE:" + ID.toExternalString(group.getGroupId())), constraints);
    }

    /**
     * Runs one membership query per constraint through the SimpleJdbcTemplate from the Registry,
     * binding value to the condition's single placeholder. The LinkedHashSet keeps the query order
     * and drops repeats.
     */
    private static Set<ID<POType.User>> members(String condition, String value) {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        Set<ID<POType.User>> members = new LinkedHashSet<ID<POType.User>>();
        for (BigDecimal userId : jdbc.getJdbcOperations().queryForList("SELECT M.USER_ID FROM LSW_GROUP_MEM_XREF M JOIN"
                + " LSW_USR_GRP_XREF G ON G.GROUP_ID = M.GROUP_ID WHERE " + condition, BigDecimal.class, value)) {
            members.add(ID.get(POType.User, userId));
        }
        return members;
    }
}
