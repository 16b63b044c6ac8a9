/*
 * Keys for Registry lookups; DynamicGroupHelper fetches its SimpleJdbcTemplate under
 * JDBC_TEMPLATE.
 */
package com.alvilin.server;

public final class RegistryConstants {
    public static final String JDBC_TEMPLATE = "jdbcTemplate";
    public static final String SECURITY_CONTEXT = "securityContext";

    private RegistryConstants() {
    }
}
