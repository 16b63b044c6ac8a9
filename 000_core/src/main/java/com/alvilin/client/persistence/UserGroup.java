package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.io.Serializable;

/**
 * A group of users (a role or a participant group); a group made with UserGroup() is not stored.
 */
public class UserGroup implements Serializable {
    private static final long serialVersionUID = 1L;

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
}
