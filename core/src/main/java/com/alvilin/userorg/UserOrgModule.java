package com.alvilin.userorg;

import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.UserInfo;

public class UserOrgModule {
    /**
     * One shared instance, created when the class loads.
     */
    private static final UserOrgModule instance = new UserOrgModule();

    public static UserOrgModule getInstance() {
        return instance;
    }

    /**
     * The id of the user with the principal (user) name, or null for an unknown user.
     */
    public ID<POType.User> getRealIdFromPrincipalName(String principalName) {
        // Asks a new security delegate on every call. An unknown user returns null instead of
        // throwing.
        UserInfo user = SecurityDelegateFactory.getInstance().newInstance().getUserInformation(null, principalName);
        return user == null ? null : user.getUserId();
    }
}
