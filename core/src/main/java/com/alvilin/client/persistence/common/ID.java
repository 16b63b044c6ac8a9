/*
 * A typed id value: the type is a registered POType instance, and the value is kept as a string
 * whether it came from a number or a UUID. Static helpers convert to and from the "Type.value"
 * form, BigDecimal and plain strings, and pass null through.
 */
package com.alvilin.client.persistence.common;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The id of a persistent object: its type and its value. The external string form is "Type.value".
 */
public final class ID<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final POType<?> type;
    private final String value;

    private ID(POType<?> type, String value) {
        this.type = type;
        this.value = value;
    }

    POType<?> getType() {
        return type;
    }

    public static <T extends POType<T>> ID<T> get(T type, String value) {
        return value == null ? null : new ID<T>(type, value);
    }

    public static <T extends POType<T>> ID<T> get(T type, BigDecimal value) {
        // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is stored as "1000"
        // and matches an id read back as 1000.
        return value == null ? null : new ID<T>(type, value.toPlainString());
    }

    public static ID<?> fromExternalString(String externalString) {
        // Splits at the first dot, so "BPD.a.b" gives type BPD and value "a.b"; an unknown type
        // name throws IllegalArgumentException from POType.forName.
        int dot = externalString.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Not an external id: " + externalString);
        }
        return new ID<Object>(POType.forName(externalString.substring(0, dot)), externalString.substring(dot + 1));
    }

    public static String toExternalString(ID<?> id) {
        return id == null ? null : id.type.getName() + "." + id.value;
    }

    public static BigDecimal getBigDecimal(ID<?> id) {
        // Throws NumberFormatException when the value is not numeric, as with a UUID value.
        return id == null ? null : new BigDecimal(id.value);
    }

    public static String getUUID(ID<?> id) {
        return id == null ? null : id.value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ID)) {
            return false;
        }
        ID<?> other = (ID<?>) o;
        // Types are compared by identity, which survives serialization because POType.readResolve
        // returns the registered instance.
        return type == other.type && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return 31 * type.getName().hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return toExternalString(this);
    }
}
