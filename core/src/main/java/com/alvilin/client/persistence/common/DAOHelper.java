/*
 * Converts values for database columns: objects to Java-serialized bytes and flag strings to
 * booleans.
 */
package com.alvilin.client.persistence.common;

import com.alvilin.core.TeamWorksRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class DAOHelper {
    private DAOHelper() {
    }

    /**
     * The object and everything it references must be serializable; an IOException such as
     * NotSerializableException comes back wrapped as a TeamWorksRuntimeException.
     */
    public static byte[] serializeObject(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
    }

    /**
     * A database flag column: "T" is true.
     */
    public static boolean charToBoolean(String value) {
        // Written this way round so that null, "F" and lower-case "t" all give false.
        return "T".equals(value);
    }
}
