/*
 * Tests how Address parses its user, role and participant-group string forms and prints them back,
 * and that set changes a recipient in place.
 */
package com.alvilin.core.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressTest {
    @Test
    public void parsesUserGroupAndParticipantGroupForms() {
        // A name with no prefix is taken as a user, and toString adds the USER: prefix.
        Address user = new Address("alice");
        assertFalse(user.isToGroup() || user.isToParticipantGroup());
        assertEquals("USER:alice", user.toString());
        assertEquals("alice", new Address("USER:alice").getName());

        Address role = new Address("ROLE:Reviewers");
        assertTrue(role.isToGroup());
        assertEquals("Reviewers", role.getName());

        // The PG: prefix marks a participant group, which is not a role group, and spaces in the
        // name are kept.
        Address group = new Address("PG:All Users");
        assertTrue(group.isToParticipantGroup());
        assertFalse(group.isToGroup());
        assertEquals("All Users", group.getName());
        assertEquals("PG:All Users", group.toString());
    }

    @Test
    public void setReplacesTheRecipientInPlace() {
        Address sendTo = new Address("ROLE:Reviewers");
        // set overwrites this instance's recipient, so a role address becomes a user address.
        sendTo.set(Address.toUser("bob"));
        assertFalse(sendTo.isToGroup());
        assertEquals("USER:bob", sendTo.toString());
        // toArray wraps this same instance rather than a copy.
        assertSame(sendTo, sendTo.toArray()[0]);
    }
}
