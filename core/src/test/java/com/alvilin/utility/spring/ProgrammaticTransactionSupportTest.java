/*
 * Checks that isConcurrencyFailure finds a concurrency failure beneath wrapping exceptions,
 * whether it is given by an SQL state, by a JDBC exception type or by Spring's lock exception, and
 * that it rejects another SQL state.
 */
package com.alvilin.utility.spring;

import static com.alvilin.utility.spring.ProgrammaticTransactionSupport.isConcurrencyFailure;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;

import org.junit.Test;
import org.springframework.dao.CannotAcquireLockException;

public class ProgrammaticTransactionSupportTest {
    @Test
    public void recognizesANestedConcurrencyFailureAndNotAnotherError() {
        // The SQL state sits two wrappers deep, so the check has to follow the cause chain.
        assertTrue(isConcurrencyFailure(new Exception(new RuntimeException(new SQLException("a", "40001")))));
        assertTrue(isConcurrencyFailure(new Exception(new SQLTransactionRollbackException())));
        assertTrue(isConcurrencyFailure(new Exception(new CannotAcquireLockException("a"))));
        assertFalse(isConcurrencyFailure(new Exception(new RuntimeException(new SQLException("a", "23505")))));
    }
}
