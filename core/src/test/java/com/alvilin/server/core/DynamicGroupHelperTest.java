/*
 * Tests that DynamicGroupHelper resolves an organization expression into a group holding only the
 * users who meet every constraint, and records each constraint's type and match type. resolve
 * reads the resulting group back through the security delegate and flattens its users and
 * constraints into one string.
 */
package com.alvilin.server.core;

import static org.junit.Assert.assertEquals;

import com.alvilin.client.delegate.ParticipantGroupsDelegateFactory;
import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.persistence.OrganizationExpression;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.DynamicGroup;
import com.alvilin.core.DynamicGroupConstraint;
import com.alvilin.core.UserInfo;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import org.jdom.Element;
import org.junit.Test;

public class DynamicGroupHelperTest {
    /**
     * All participants for these tests live in snapshot dg.
     */
    private final VersioningContext snapshot = VersioningContext.forSnapshot(ID.get(POType.Snapshot, "dg"));

    /**
     * Returns the user names followed by constraintType/matchType pairs, joined by spaces. For
     * example, "bob 0/0 2/1" is one user and two constraints.
     */
    private String resolve(String expression) throws Exception {
        DynamicGroup group = DynamicGroupHelper.resolveDynamicGroup(snapshot, Reference.getLocalReference(
                snapshot.getSnapshotId()).getDependencyPath(), new OrganizationExpression(expression), null, null);
        String text = "";
        for (UserInfo user : SecurityDelegateFactory.getInstance().newInstance()
                .listUserDescendantsByGroup(ID.get(POType.UserGroup, group.getDynamicGroupId()))) {
            text += user.getSendToAddress().getName() + " ";
        }
        for (DynamicGroupConstraint constraint : group.getConstraints()) {
            text += constraint.getConstraintType() + "/" + constraint.getMatchType() + " ";
        }
        return text.trim();
    }

    @Test
    public void theGroupHoldsTheUsersWhoMeetEveryConstraint() throws Exception {
        // Participant Managers has only bob as a member.
        VersionedAccess.get().getSnapshotContext(snapshot.getSnapshotId()).put(POType.Participant, ID.get(
                POType.Participant, "m"), "Managers", new Element("Participant").addContent(new Element("member")
                .setAttribute("user", "bob")));
        ParticipantGroupsDelegateFactory.getInstance().newInstance().createParticipantGroups(snapshot);
        // Managers (bob) and roles matching Rev* (alice and bob) share only bob. The expected
        // pairs show that participant and role constraints get different types, and that the
        // wildcard gets match type 1.
        assertEquals("bob 0/0 2/1", resolve("participant:Managers; role:Rev*"));
        // The exact role name gives match type 0, and the group holds both Reviewers members.
        assertEquals("alice bob 2/0", resolve("role:Reviewers"));
    }
}
