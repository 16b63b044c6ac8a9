package com.alvilin.core;

import com.alvilin.client.persistence.common.Reference;
import com.alvilin.core.routing.Address;

import java.io.Serializable;

/**
 * One constraint of a dynamic group: its type (0 participant, 2 role), the library element it names,
 * its match type (0 exact user) and the address of what it names.
 */
public class DynamicGroupConstraint implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only 0 (participant) and 2 (role) are named by the class comment; other ints are accepted.
     */
    private final int constraintType;
    private final Reference<?> libraryElementRef;
    /**
     * 0 means exact user; any other int is stored unchanged.
     */
    private final int matchType;
    private final Address sendToAddress;

    /**
     * Nothing is checked: any type or match code, and a null reference or address, are stored as
     * given.
     */
    public DynamicGroupConstraint(int constraintType, Reference<?> libraryElementRef, int matchType,
            Address sendToAddress) {
        this.constraintType = constraintType;
        this.libraryElementRef = libraryElementRef;
        this.matchType = matchType;
        this.sendToAddress = sendToAddress;
    }

    public int getConstraintType() {
        return constraintType;
    }

    public Reference<?> getLibraryElementRef() {
        return libraryElementRef;
    }

    public int getMatchType() {
        return matchType;
    }

    public Address getSendToAddress() {
        return sendToAddress;
    }
}
