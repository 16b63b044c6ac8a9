/*
 * Tests TaskAddressHelper.resolveAddress over its value forms: a user name, a PG:
 * participant-group name, and an array whose entries are gathered into one ad-hoc group. The
 * test's AddressResolutionContext resolves participants in whichever snapshot was set last and
 * counts handleError calls, so failed resolutions can be checked by count. members turns a
 * resolved group address back into its user names.
 */
package com.alvilin.core.script.js;

import static com.alvilin.core.script.js.TaskAddressHelper.resolveAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.client.delegate.ParticipantGroupsDelegateFactory;
import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.UserInfo;
import com.alvilin.core.routing.Address;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class TaskAddressHelperTest {
    /**
     * The number of handleError calls.
     */
    private int errors;
    /**
     * The snapshot the context resolves participants in. The loop in the test leaves it at the
     * last snapshot created.
     */
    private VersioningContext snapshot;
    private final TaskAddressHelper.AddressResolutionContext context = new TaskAddressHelper.AddressResolutionContext() {
        public Address resolveParticipantAddress(String name) throws TeamWorksException {
            // Finds the participant by name in the current snapshot and resolves it to an address.
            return ParticipantGroupsDelegateFactory.getInstance().newInstance().resolveAddress(snapshot,
                    ReferenceHelper.getParticipantByName(snapshot, name));
        }

        public UserGroup createTemporaryUserGroupObject() {
            // The ad-hoc group that array values are gathered into.
            return new UserGroup(null, "Ad-Hoc Group", null);
        }

        public void handleError(String message) {
            errors++;
        }
    };

    @Test
    public void aValueIsAUserAParticipantGroupOrAListGatheredInAGroup() throws Exception {
        // Two snapshots each get a participant Managers with id m: pg1 holds alice, and pg2 holds
        // bob and carol.
        for (String[] users : new String[][] { { "pg1", "alice" }, { "pg2", "bob", "carol" } }) {
            Element participant = new Element("Participant");
            for (int i = 1; i < users.length; i++) {
                participant.addContent(new Element("member").setAttribute("user", users[i]));
            }
            snapshot = VersioningContext.forSnapshot(ID.get(POType.Snapshot, users[0]));
            VersionedAccess.get().getSnapshotContext(snapshot.getSnapshotId())
                    .put(POType.Participant, ID.get(POType.Participant, "m"), "Managers", participant);
            ParticipantGroupsDelegateFactory.getInstance().newInstance().createParticipantGroups(snapshot);
        }
        // snapshot is pg2 after the loop, so Managers resolves to bob and carol.
        assertEquals("[bob, carol]", members(resolveAddress("PG:Managers", context)));
        // A plain string is resolved as a user.
        assertEquals("USER:bob", resolveAddress("bob", context).toString());
        // carol, the Reviewers role (alice and bob) and USER:bob are gathered into one group. bob
        // appears only once in the result.
        assertEquals("[alice, bob, carol]",
                members(resolveAddress(new Object[] { "carol", "ROLE:Reviewers", "USER:bob" }, context)));
        // A value of an unsupported type yields null.
        assertNull(resolveAddress(42, context));
        // An array that holds an unknown name and a number also yields null.
        assertNull(resolveAddress(new Object[] { "nobody", 7 }, context));
        // Together, the two failing calls above reported two errors.
        assertEquals(2, errors);
    }

    /**
     * The name of a resolved group address is the group's external id string, which is parsed back
     * to list its users.
     */
    private static String members(Address group) {
        List<String> names = new ArrayList<String>();
        for (UserInfo user : SecurityDelegateFactory.getInstance().newInstance()
                .listUserDescendantsByGroup(POType.UserGroup.cast(ID.fromExternalString(group.getName())))) {
            names.add(user.getSendToAddress().getName());
        }
        return names.toString();
    }
}
