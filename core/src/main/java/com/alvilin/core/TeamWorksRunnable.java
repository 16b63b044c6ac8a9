/*
 * Work with no result that may fail with the core's checked exception.
 */
package com.alvilin.core;

public interface TeamWorksRunnable {
    void run() throws TeamWorksException;
}
