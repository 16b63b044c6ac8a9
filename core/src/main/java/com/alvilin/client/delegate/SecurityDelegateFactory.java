/*
 * Shared factory whose newInstance builds a new SecurityDelegate, and each one fetches the JDBC
 * template from the registry.
 */
package com.alvilin.client.delegate;

public class SecurityDelegateFactory {
    private static final SecurityDelegateFactory instance = new SecurityDelegateFactory();

    public static SecurityDelegateFactory getInstance() {
        return instance;
    }

    public SecurityDelegate newInstance() {
        return new SecurityDelegate();
    }
}
