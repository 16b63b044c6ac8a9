package com.alvilin.server;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.userorg.UserOrgModule;

import java.math.BigDecimal;

/**
 * The user the server acts for (registry object SECURITY_CONTEXT); its id is the user's row of LSW_USR_XREF.
 */
public class SecurityContext {
    private final String currentUsername;

    public SecurityContext(String currentUsername) {
        this.currentUsername = currentUsername;
    }

    /**
     * The current user's id, null when no user of that name exists.
     */
    public BigDecimal getCurrentUserId() {
        // Looked up again on every call rather than cached, so a user created or removed after
        // construction is seen.
        return ID.getBigDecimal(UserOrgModule.getInstance().getRealIdFromPrincipalName(currentUsername));
    }

    public String getCurrentUsername() {
        return currentUsername;
    }
}
