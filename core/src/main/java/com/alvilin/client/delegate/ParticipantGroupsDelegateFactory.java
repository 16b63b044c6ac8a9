/*
 * Holds one shared factory, reached through getInstance, whose newInstance hands out a new
 * ParticipantGroupsDelegate on every call.
 */
package com.alvilin.client.delegate;

public class ParticipantGroupsDelegateFactory {
    private static final ParticipantGroupsDelegateFactory instance = new ParticipantGroupsDelegateFactory();

    public static ParticipantGroupsDelegateFactory getInstance() {
        return instance;
    }

    public ParticipantGroupsDelegate newInstance() {
        return new ParticipantGroupsDelegate();
    }
}
