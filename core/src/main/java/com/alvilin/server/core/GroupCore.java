/*
 * Looks up a user group by name through the security delegate. When the delegate has none, it
 * inserts a row whose id comes from a database sequence, using the registry's JDBC template, then
 * reads the group back by name.
 */
package com.alvilin.server.core;

import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.persistence.UserGroup;
import com.alvilin.core.Registry;
import com.alvilin.server.RegistryConstants;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public final class GroupCore {
    private GroupCore() {
    }

    /**
     * The group with the role's name; a new group, with the next id of LSW_USR_GRP_SEQ, when there is none.
     */
    public static synchronized UserGroup getOrCreateGroup(String roleName) {
        // The method is synchronized, so two callers in this JVM asking for the same missing role
        // cannot both reach the insert.
        UserGroup group = SecurityDelegateFactory.getInstance().newInstance().getGroupByName(roleName);
        if (group == null) {
            SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
            jdbc.update("INSERT INTO LSW_USR_GRP_XREF (GROUP_ID, GROUP_NAME) VALUES (NEXT VALUE FOR LSW_USR_GRP_SEQ, ?)",
                    roleName);
            // The lookup is repeated because the insert returns only a row count, not the new
            // group.
            group = SecurityDelegateFactory.getInstance().newInstance().getGroupByName(roleName);
        }
        return group;
    }
}
