package com.alvilin.utility.db;

import com.alvilin.core.TeamWorksException;

import java.sql.Connection;
import java.sql.SQLException;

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
        Connection c;
        try {
            c = factory.getConnection();
        } catch (SQLException e) {
            throw new TeamWorksException(e.getMessage(), e);
        }
        try {
            c.setAutoCommit(false);
            Object result = function.execute(c);
            c.commit();
            c.close();
            return result;
        } catch (SQLException e) {
            rollbackAndClose(c, e);
            throw new TeamWorksException(e.getMessage(), e);
        } catch (Throwable t) {
            rollbackAndClose(c, t);
            throw t;
        }
    }

    private static void rollbackAndClose(Connection c, Throwable failure) {
        try {
            c.rollback();
        } catch (SQLException e) {
            failure.addSuppressed(e);
        }
        try {
            c.close();
        } catch (SQLException e) {
            failure.addSuppressed(e);
        }
    }
}
