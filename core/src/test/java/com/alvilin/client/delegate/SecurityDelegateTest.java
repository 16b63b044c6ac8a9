/*
 * Tests the security delegate's group lookups by name and id, and GroupCore's creation of a
 * missing group, against the user data the test setup provides.
 */
package com.alvilin.client.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.UserInfo;
import com.alvilin.server.core.GroupCore;
import com.alvilin.userorg.UserOrgModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SecurityDelegateTest {
    /**
     * Each test instance gets its own delegate from the factory.
     */
    private final SecurityDelegate security = SecurityDelegateFactory.getInstance().newInstance();

    @Test
    public void aRoleResolvesToItsMembers() {
        List<String> names = new ArrayList<String>();
        // The group named Reviewers lists alice and then bob as its user descendants.
        for (UserInfo user : security.listUserDescendantsByGroup(security.getGroupByName("Reviewers").getGroupId())) {
            names.add(user.getSendToAddress().getName());
        }
        assertEquals("[alice, bob]", names.toString());
        // An unknown group name yields null rather than an exception.
        assertNull(security.getGroupByName("Nobody"));
        // The external form "UserGroup.1" is also accepted as a name and resolves to group id 1.
        assertEquals(ID.get(POType.UserGroup, "1"), security.getGroupByName("UserGroup.1").getGroupId());
        // The principal tw_admin maps to an id whose value part is "1".
        assertEquals("1", ID.getUUID(UserOrgModule.getInstance().getRealIdFromPrincipalName("tw_admin")));
    }

    @Test
    public void getOrCreateGroupMakesAMissingRoleOnce() {
        UserGroup auditors = GroupCore.getOrCreateGroup("Auditors");
        // A second call with the same name returns the group already made, not a new one.
        assertEquals(auditors.getGroupId(), GroupCore.getOrCreateGroup("Auditors").getGroupId());
        // The created group can also be found through the security delegate.
        assertEquals(auditors.getGroupId(), security.getGroupByName("Auditors").getGroupId());
    }
}
