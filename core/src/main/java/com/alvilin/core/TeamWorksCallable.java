package com.alvilin.core;

/**
 * Work that returns a result and may throw E.
 */
public interface TeamWorksCallable<T, E extends Throwable> {
    /**
     * E lets callers declare one checked exception, or a RuntimeException when there is none.
     */
    T call() throws E;
}
