package com.alvilin.client.delegate;

/**
 * Holds one shared factory, reached through getInstance, whose newInstance builds a new
 * TaskServicesDelegate on every call.
 */
public class TaskServicesDelegateFactory {
    private static final TaskServicesDelegateFactory instance = new TaskServicesDelegateFactory();

    public static TaskServicesDelegateFactory getInstance() {
        return instance;
    }

    public TaskServicesDelegate newInstance() {
        return new TaskServicesDelegate();
    }
}
