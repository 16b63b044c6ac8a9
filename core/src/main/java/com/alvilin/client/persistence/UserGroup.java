/*
 * Holds a user group's id, name and description, and writes a new group with its members through
 * the JDBC template taken from the registry. Set the name and description before calling save,
 * because save inserts the current field values and only then fills in the group id.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.Registry;
import com.alvilin.server.RegistryConstants;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * A group of users (a role or a participant group); a group made with UserGroup() is stored only by save.
 */
public class UserGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until save runs, unless it is given to the constructor, which itself writes nothing to
     * the database.
     */
    private ID<POType.UserGroup> groupId;
    private String name;
    private String description;

    public UserGroup() {
    }

    public UserGroup(ID<POType.UserGroup> groupId, String name, String description) {
        this.groupId = groupId;
        this.name = name;
        this.description = description;
    }

    public ID<POType.UserGroup> getGroupId() {
        return groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores the group, with the next id of LSW_USR_GRP_SEQ, and the users as its members.
     */
    public void save(Collection<ID<POType.User>> memberIds) {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        // Each call to save takes a new sequence value, so saving the same object twice inserts
        // two groups.
        BigDecimal id = jdbc.queryForObject("SELECT NEXT VALUE FOR LSW_USR_GRP_SEQ", BigDecimal.class);
        jdbc.update("INSERT INTO LSW_USR_GRP_XREF (GROUP_ID, GROUP_NAME, DESCRIPTION) VALUES (?, ?, ?)", id, name,
                description);
        // Adds one membership row per member id, in the collection's iteration order; an empty
        // collection leaves the group without members.
        for (ID<POType.User> userId : memberIds) {
            jdbc.update("INSERT INTO LSW_GROUP_MEM_XREF (GROUP_ID, USER_ID) VALUES (?, ?)", id,
                    ID.getBigDecimal(userId));
        }
        // Set only after every insert has returned, so a failing insert leaves groupId as it was.
        groupId = ID.get(POType.UserGroup, id);
    }
}
