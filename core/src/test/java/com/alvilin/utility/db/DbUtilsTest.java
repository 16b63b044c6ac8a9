/*
 * Runs an insert through DbUtils.executeInTransaction twice, once succeeding and once followed by
 * a failing statement. It counts the rows left behind to tell a commit from a rollback.
 */
package com.alvilin.utility.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.RegistryConstants;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DbUtilsTest {
    private final SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);

    /**
     * Returns how many test rows outlived the transaction; the delete also clears them, so each
     * call starts from none.
     */
    private int insertAndDelete(final boolean fail) {
        try {
            DbUtils.executeInTransaction(new SpringConnectionFactory(), new DbUtils.ConnectionExecuteFunction() {
                @Override
                public Object execute(Connection c) throws SQLException {
                    c.createStatement().executeUpdate("INSERT INTO LSW_PERF_DATA_TRANSFER (SYNC_ID, DATA) VALUES ('dbutils', X'01')");
                    // With fail set, a second statement against a missing table throws
                    // SQLException after the first insert has run.
                    return fail ? c.createStatement().executeUpdate("INSERT INTO NO_SUCH_TABLE VALUES (1)") : null;
                }
            });
        } catch (TeamWorksException e) {
            // executeInTransaction reports the failure as a TeamWorksException whose cause is the
            // SQLException.
            assertTrue(e.getCause() instanceof SQLException);
        }
        return jdbc.update("DELETE FROM LSW_PERF_DATA_TRANSFER WHERE SYNC_ID = 'dbutils'");
    }

    @Test
    public void commitsTheWorkAndRollsItBackOnFailure() {
        assertEquals(1, insertAndDelete(false));
        // Zero rows means the first insert was rolled back together with the failing statement.
        assertEquals(0, insertAndDelete(true));
    }
}
