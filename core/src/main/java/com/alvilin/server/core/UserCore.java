/*
 * Fetches a user's information from the security delegate, wrapping the raw numeric id as a
 * user-typed ID.
 */
package com.alvilin.server.core;

import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.UserInfo;

import java.math.BigDecimal;

public final class UserCore {
    private UserCore() {
    }

    public static UserInfo getUserInfoObject(BigDecimal userId) {
        // A new delegate is obtained on every call, and the second argument is passed as null.
        return SecurityDelegateFactory.getInstance().newInstance().getUserInformation(ID.get(POType.User, userId), null);
    }
}
