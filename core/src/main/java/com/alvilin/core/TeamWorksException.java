/*
 * The core's checked error, optionally tagged with an error code that toString appends.
 * asTeamWorksException turns any throwable into one without wrapping twice.
 */
package com.alvilin.core;

import com.alvilin.client.LocaleUtils;
import com.alvilin.server.core.Messages;

public class TeamWorksException extends Exception {
    private static final long serialVersionUID = 1L;

    private String errorCodeString;

    public TeamWorksException(String message) {
        super(message);
    }

    public TeamWorksException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The text is looked up by key in the current user's locale, with args filled in. No cause is
     * kept.
     */
    public TeamWorksException(String messageKey, Object[] args) {
        super(Messages.getMessage(messageKey, LocaleUtils.getCurrentUserLocale(), args));
    }

    public static TeamWorksException asTeamWorksException(Throwable t) {
        if (t instanceof TeamWorksException) {
            return (TeamWorksException) t;
        }
        // Unwraps one level: a runtime wrapper whose cause is a checked core exception gives back
        // that inner exception itself.
        if (t instanceof TeamWorksRuntimeException && t.getCause() instanceof TeamWorksException) {
            return (TeamWorksException) t.getCause();
        }
        return new TeamWorksException(t.getMessage(), t);
    }

    public void setErrorCodeString(String errorCodeString) {
        this.errorCodeString = errorCodeString;
    }

    @Override
    public String toString() {
        // For example, code "E42" turns "ClassName: message" into "ClassName: message [E42]".
        return errorCodeString == null ? super.toString() : super.toString() + " [" + errorCodeString + "]";
    }
}
