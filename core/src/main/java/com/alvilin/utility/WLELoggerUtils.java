/*
 * Logs localized messages by key. The warning and error methods pass their level to one private
 * helper, which builds a LogRecord carrying the logger's bundle, parameters and throwable, so the
 * key is translated only when the record is formatted.
 */
package com.alvilin.utility;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class WLELoggerUtils {
    private WLELoggerUtils() {
    }

    public static void logWarning(Logger logger, String messageKey, Object[] params, Throwable t) {
        log(logger, Level.WARNING, messageKey, params, t);
    }

    public static void logError(Logger logger, String messageKey, Object[] params, Throwable t) {
        log(logger, Level.SEVERE, messageKey, params, t);
    }

    /**
     * The text of the key in the logger's bundle.
     */
    public static String getMessage(Logger logger, String messageKey) {
        // An unknown key throws MissingResourceException, and a logger without a bundle makes this
        // a NullPointerException.
        return logger.getResourceBundle().getString(messageKey);
    }

    private static void log(Logger logger, Level level, String messageKey, Object[] params, Throwable t) {
        // Checking the level first means no record is built for a level the logger would drop.
        if (logger.isLoggable(level)) {
            LogRecord record = new LogRecord(level, messageKey);
            record.setLoggerName(logger.getName());
            record.setResourceBundle(logger.getResourceBundle());
            record.setResourceBundleName(logger.getResourceBundleName());
            record.setParameters(params);
            record.setThrown(t);
            logger.log(record);
        }
    }
}
