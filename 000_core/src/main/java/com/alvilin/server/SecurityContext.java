package com.alvilin.server;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * The user the server acts for (registry object SECURITY_CONTEXT); its id is the user's row of LSW_USR_XREF.
 */
public class SecurityContext {
    private final SimpleJdbcTemplate jdbc;
    private final String currentUsername;

    public SecurityContext(SimpleJdbcTemplate jdbc, String currentUsername) {
        this.jdbc = jdbc;
        this.currentUsername = currentUsername;
    }

    /**
     * The current user's id, null when no user of that name exists.
     */
    public BigDecimal getCurrentUserId() {
        List<BigDecimal> ids = jdbc.getJdbcOperations().queryForList(
                "SELECT USER_ID FROM LSW_USR_XREF WHERE USER_NAME = ?", BigDecimal.class, currentUsername);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public String getCurrentUsername() {
        return currentUsername;
    }
}
