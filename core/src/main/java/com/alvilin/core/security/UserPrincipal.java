package com.alvilin.core.security;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.Principal;

/**
 * A user of the server: the id and name of a row of LSW_USR_XREF.
 */
public class UserPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final BigDecimal userId;
    private final String userName;

    /**
     * getName reports only the user name, not the id.
     */
    public UserPrincipal(BigDecimal userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getName() {
        return userName;
    }
}
