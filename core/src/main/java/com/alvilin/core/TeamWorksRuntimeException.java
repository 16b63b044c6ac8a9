/*
 * The core's unchecked error. The static factory is the only way to attach a cause.
 */
package com.alvilin.core;

public class TeamWorksRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TeamWorksRuntimeException(String message) {
        super(message);
    }

    private TeamWorksRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the same object when it already has this type, so repeated calls never nest
     * wrappers.
     */
    public static TeamWorksRuntimeException asTeamWorksRuntimeException(Throwable t) {
        if (t instanceof TeamWorksRuntimeException) {
            return (TeamWorksRuntimeException) t;
        }
        return new TeamWorksRuntimeException(t.getMessage(), t);
    }
}
