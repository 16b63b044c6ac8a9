package com.alvilin.core.script.js;

import com.alvilin.client.delegate.SecurityDelegate;
import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.UserInfo;
import com.alvilin.core.routing.Address;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the value of an ad hoc user group variable into the address of a task.
 */
public final class TaskAddressHelper {
    /**
     * Supplies what the helper cannot do itself: resolving participant groups, making groups and
     * reporting bad entries.
     */
    public interface AddressResolutionContext {
        Address resolveParticipantAddress(String participantGroupName) throws TeamWorksException;

        /**
         * A named group, not yet stored, to gather the users of a list in.
         */
        UserGroup createTemporaryUserGroupObject();

        void handleError(String message);
    }

    private TaskAddressHelper() {
    }

    /**
     * A string is an address (a participant group's is resolved through the context); a list or array of them
     * becomes a stored temporary group of all their users, addressed as the role "UserGroup.&lt;id&gt;". Null for
     * any other value and for a list without users.
     */
    public static Address resolveAddress(Object value, AddressResolutionContext context) throws TeamWorksException {
        if (value instanceof CharSequence) {
            Address address = new Address(value.toString());
            return address.isToParticipantGroup() ? context.resolveParticipantAddress(address.getName()) : address;
        }
        // An array is handled like a list.
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (!(value instanceof Collection)) {
            return null;
        }
        SecurityDelegate security = SecurityDelegateFactory.getInstance().newInstance();
        // A set, so a user listed twice, or reached through two groups, is added once; the order
        // is kept.
        Set<ID<POType.User>> users = new LinkedHashSet<ID<POType.User>>();
        for (Object item : (Collection<?>) value) {
            // Only strings are resolved; any other item is reported below.
            Address address = item instanceof CharSequence ? resolveAddress(item, context) : null;
            boolean isGroup = address != null && address.isToGroup();
            // A group address adds all users under the group; any other address is looked up as a
            // single user.
            UserGroup group = isGroup ? security.getGroupByName(address.getName()) : null;
            UserInfo user = address != null && !isGroup ? security.getUserInformation(null, address.getName()) : null;
            if (group != null) {
                for (UserInfo member : security.listUserDescendantsByGroup(group.getGroupId())) {
                    users.add(member.getUserId());
                }
            } else if (user != null) {
                users.add(user.getUserId());
            } else {
                // The item is skipped and the loop goes on, so one bad entry does not drop the
                // others.
                context.handleError("The ad hoc user group holds " + item + ", which is not a user or a group");
            }
        }
        // No group is made or stored when nobody was found.
        if (users.isEmpty()) {
            return null;
        }
        UserGroup group = context.createTemporaryUserGroupObject();
        group.save(users);
        // The address names the stored group by its external id.
        return new Address("ROLE:" + ID.toExternalString(group.getGroupId()));
    }
}
