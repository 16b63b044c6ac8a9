/*
 * Keeps one eagerly created shared factory whose newInstance returns a new OfficeServicesDelegate
 * on every call.
 */
package com.alvilin.client.delegate;

public class OfficeServicesDelegateFactory {
    private static final OfficeServicesDelegateFactory instance = new OfficeServicesDelegateFactory();

    public static OfficeServicesDelegateFactory getInstance() {
        return instance;
    }

    public OfficeServicesDelegate newInstance() {
        return new OfficeServicesDelegate();
    }
}
