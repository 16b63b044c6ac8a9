package com.alvilin.client.delegate;

import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.Registry;
import com.alvilin.core.UserInfo;
import com.alvilin.server.RegistryConstants;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * The users and groups of the server, read from the tables LSW_USR_XREF, LSW_USR_GRP_XREF and
 * LSW_GROUP_MEM_XREF.
 */
public class SecurityDelegate {
    private static final String USERS = "SELECT U.USER_ID, U.USER_NAME FROM LSW_USR_XREF U ";

    /**
     * Column 1 is the user id and column 2 the name, in the order of the USERS select list.
     */
    private static final RowMapper<UserInfo> USER = new RowMapper<UserInfo>() {
        public UserInfo mapRow(ResultSet rs, int row) throws SQLException {
            return new UserInfo(ID.get(POType.User, rs.getBigDecimal(1)), rs.getString(2));
        }
    };

    /**
     * Read from the registry once, when each delegate is made, so the registry must already hold
     * the template by then.
     */
    private final SimpleJdbcTemplate jdbc =
            (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);

    /**
     * The group with the name (the first one made when several have it) or with the external id form
     * "UserGroup.&lt;id&gt;" of its id, or null.
     */
    public UserGroup getGroupByName(String name) {
        // The name is matched against both the group name and the text "UserGroup." plus the id.
        // So "UserGroup.12" finds group 12, and it also finds a group that is literally named
        // that. With ORDER BY GROUP_ID, the lowest id comes first.
        List<UserGroup> groups = jdbc.query("SELECT GROUP_ID, GROUP_NAME, DESCRIPTION FROM LSW_USR_GRP_XREF"
                + " WHERE GROUP_NAME = ? OR 'UserGroup.' || GROUP_ID = ? ORDER BY GROUP_ID", new RowMapper<UserGroup>() {
                    public UserGroup mapRow(ResultSet rs, int row) throws SQLException {
                        return new UserGroup(ID.get(POType.UserGroup, rs.getBigDecimal(1)), rs.getString(2),
                                rs.getString(3));
                    }
                }, name, name);
        return groups.isEmpty() ? null : groups.get(0);
    }

    public Collection<UserInfo> listUserDescendantsByGroup(ID<POType.UserGroup> groupId) {
        // Lists only users with a row for this group in LSW_GROUP_MEM_XREF, ordered by user id.
        return jdbc.query(USERS + "JOIN LSW_GROUP_MEM_XREF M ON M.USER_ID = U.USER_ID WHERE M.GROUP_ID = ?"
                + " ORDER BY U.USER_ID", USER, ID.getBigDecimal(groupId));
    }

    /**
     * The user with the id, or, when the id is null, the user with the name; null for an unknown user.
     */
    public UserInfo getUserInformation(ID<POType.User> userId, String userName) {
        // A non-null id wins, and the name is then ignored.
        List<UserInfo> users = userId != null
                ? jdbc.query(USERS + "WHERE U.USER_ID = ?", USER, ID.getBigDecimal(userId))
                : jdbc.query(USERS + "WHERE U.USER_NAME = ?", USER, userName);
        // When several users share a name, the first row the database returns is taken; this query
        // has no ORDER BY.
        return users.isEmpty() ? null : users.get(0);
    }
}
