/*
 * Parses a recipient string once into a prefix and a name, and joins them back for toString.
 * Instances can be changed through set.
 */
package com.alvilin.core.routing;

import java.io.Serializable;

/**
 * The recipient of a task, written "USER:name" (or just the name) for a user, "ROLE:name" for a group or
 * role, and "PG:name" for a participant group.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String USER = "USER:";
    private static final String ROLE = "ROLE:";
    private static final String PARTICIPANT_GROUP = "PG:";

    private String prefix;
    private String name;

    /**
     * The forms are tried in order. None of them starts with another, so at most one matches. For
     * example, "ROLE:Managers" gives prefix ROLE: and name Managers, while "Managers" keeps the
     * USER: default with the whole text as the name.
     */
    public Address(String address) {
        prefix = USER;
        name = address;
        for (String form : new String[] { USER, ROLE, PARTICIPANT_GROUP }) {
            if (address.startsWith(form)) {
                prefix = form;
                name = address.substring(form.length());
            }
        }
    }

    public static Address toUser(String userName) {
        return new Address(USER + userName);
    }

    public boolean isToGroup() {
        return prefix.equals(ROLE);
    }

    public boolean isToParticipantGroup() {
        return prefix.equals(PARTICIPANT_GROUP);
    }

    public String getName() {
        return name;
    }

    public void set(Address address) {
        prefix = address.prefix;
        name = address.name;
    }

    /**
     * Returns a one-element array holding this same object, not a copy.
     */
    public Address[] toArray() {
        return new Address[] { this };
    }

    @Override
    public String toString() {
        return prefix + name;
    }
}
