/*
 * A serializable pair of a user's typed id and login name. The name is exposed only through the
 * user address built from it.
 */
package com.alvilin.core;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.routing.Address;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ID<POType.User> userId;
    private final String userName;

    public UserInfo(ID<POType.User> userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public ID<POType.User> getUserId() {
        return userId;
    }

    /**
     * Builds a new Address on each call; for example, name "x" gives USER:x.
     */
    public Address getSendToAddress() {
        return Address.toUser(userName);
    }
}
