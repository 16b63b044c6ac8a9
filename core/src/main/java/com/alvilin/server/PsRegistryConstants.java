/*
 * Two string names, one for a message routing cache and one for a task router DAO; the class has
 * no instances.
 */
package com.alvilin.server;

public final class PsRegistryConstants {
    public static final String MESSAGE_ROUTING_CACHE = "messageRoutingCache";
    public static final String DAO_TASK_ROUTER = "taskRouterDAO";

    private PsRegistryConstants() {
    }
}
