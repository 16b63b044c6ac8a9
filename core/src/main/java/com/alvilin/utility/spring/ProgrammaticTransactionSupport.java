package com.alvilin.utility.spring;

import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;

import org.springframework.dao.ConcurrencyFailureException;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class ProgrammaticTransactionSupport {
    /** The SQL state of a serialization failure or deadlock. */
    private static final String SERIALIZATION_FAILURE = "40001";

    private ProgrammaticTransactionSupport() {
    }

    /**
     * Whether the failure, or one of its causes, is a lost race with another transaction (worth a retry).
     */
    public static boolean isConcurrencyFailure(Throwable t) {
        // Walks the cause chain. A throwable that names itself as its cause ends the walk instead
        // of looping on it.
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof ConcurrencyFailureException || cause instanceof SQLTransactionRollbackException
                    || cause instanceof SQLException && SERIALIZATION_FAILURE.equals(((SQLException) cause).getSQLState())) {
                return true;
            }
        }
        // A null argument also ends here, as false.
        return false;
    }
}
