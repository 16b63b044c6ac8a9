/*
 * Wraps a random UUID string as a serializable value whose equality goes by its text, and mints
 * typed persistence IDs from it.
 */
package com.alvilin.core;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.io.Serializable;
import java.util.UUID;

public final class TWUUID implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String value;

    public TWUUID() {
        this.value = UUID.randomUUID().toString();
    }

    public static <T extends POType<T>> ID<T> newID(T type) {
        // Each call makes a new UUID; the ID carries its string form.
        return ID.get(type, new TWUUID().toString());
    }

    @Override
    public boolean equals(Object o) {
        // Only the text is compared, so two separately built instances are equal only if their
        // UUIDs match.
        return o instanceof TWUUID && value.equals(((TWUUID) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
