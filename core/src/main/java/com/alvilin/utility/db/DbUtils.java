/*
 * Holds database helpers. One runs a callback on a single connection inside a manual transaction.
 * Two others write and read serialized task data through the registry's JDBC template, keyed by
 * task id. The table name is concatenated into the SQL, so callers must pass a fixed table that
 * has TASK_ID and DATA columns.
 */
package com.alvilin.utility.db;

import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.RegistryConstants;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.util.SerializationUtils;

public final class DbUtils {
    private DbUtils() {
    }

    public interface ConnectionExecuteFunction {
        Object execute(Connection c) throws SQLException, TeamWorksException;
    }

    /**
     * Runs the function on one connection in one transaction: committed when it returns, rolled back when it fails.
     */
    public static Object executeInTransaction(SpringConnectionFactory factory, ConnectionExecuteFunction function)
            throws TeamWorksException {
        // Try-with-resources closes the connection on every path, after the commit or the
        // rollback.
        try (Connection c = factory.getConnection()) {
            // Turning auto-commit off is what lets the commit and rollback below cover all of the
            // function's statements together.
            c.setAutoCommit(false);
            try {
                Object result = function.execute(c);
                c.commit();
                return result;
            } catch (Throwable t) {
                try {
                    c.rollback();
                } catch (SQLException e) {
                    // A failed rollback is attached to the original failure instead of replacing
                    // it, so the caller still sees why the function failed.
                    t.addSuppressed(e);
                }
                // Java's precise rethrow lets this Throwable be rethrown as the function's
                // declared SQLException or TeamWorksException, or as an unchecked type.
                throw t;
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped here, while TeamWorksException and unchecked failures
            // pass through unchanged.
            throw new TeamWorksException(e.getMessage(), e);
        }
    }

    /**
     * Stores the data of a task serialized in the table (TASK_ID, DATA): a new row, or replacing the task's row.
     */
    public static void saveTaskData(String table, BigDecimal taskId, Object data, boolean isNew) throws TeamWorksException {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        byte[] bytes = DAOHelper.serializeObject(data);
        if (isNew) {
            jdbc.update("INSERT INTO " + table + " (TASK_ID, DATA) VALUES (?, ?)", taskId, bytes);
        } else if (jdbc.update("UPDATE " + table + " SET DATA = ? WHERE TASK_ID = ?", bytes, taskId) == 0) {
            throw new TeamWorksException("Task " + taskId + " has no data in " + table);
        }
    }

    /**
     * The data of the task in the table, or null.
     */
    public static Object findTaskData(String table, BigDecimal taskId) {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        List<byte[]> data = jdbc.getJdbcOperations()
                .queryForList("SELECT DATA FROM " + table + " WHERE TASK_ID = ?", byte[].class, taskId);
        // If several rows share the task id, only the first one returned is deserialized.
        return data.isEmpty() ? null : SerializationUtils.deserialize(data.get(0));
    }
}
