/*
 * Opens JDBC connections from the same data source that the registry's JDBC template uses, so work
 * done on them reaches the template's database.
 */
package com.alvilin.utility.db;

import com.alvilin.core.Registry;
import com.alvilin.server.RegistryConstants;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Connections from the data source of the registry's JDBC template.
 */
public class SpringConnectionFactory {
    private final DataSource dataSource;

    public SpringConnectionFactory() {
        SimpleJdbcTemplate template = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        // The data source is looked up once, at construction, so the registry must already hold
        // the template by then, and its operations must be a JdbcTemplate.
        dataSource = ((JdbcTemplate) template.getJdbcOperations()).getDataSource();
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
