/*
 * Holds one logger name as a constant; the class has no instances.
 */
package com.alvilin.logger;

public final class WLELoggerConstants {
    public static final String WLE_LOGGER = "com.alvilin.wle";

    private WLELoggerConstants() {
    }
}
