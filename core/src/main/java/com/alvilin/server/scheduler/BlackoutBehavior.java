package com.alvilin.server.scheduler;

/**
 * What the scheduler does with a task whose time falls in a blackout period.
 */
public enum BlackoutBehavior {
    /**
     * This is the only constant, so any behavior that is set is this one.
     */
    EXECUTE_ONE_AFTER_BLACKOUT
}
