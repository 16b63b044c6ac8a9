// Stand-in for IBM's first-failure data capture (FFDC) entry point: writes the incident to java.util.logging.
package com.ibm.ffdc;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Manager {
    public static final Manager Ffdc = new Manager();

    private static final Logger logger = Logger.getLogger("com.ibm.ffdc");

    private Manager() {
    }

    public void log(Throwable t, Object caller, String sourceId, String probeId) {
        log(t, caller, sourceId, probeId, null);
    }

    public void log(Throwable t, Object caller, String sourceId, String probeId, Object[] data) {
        logger.log(Level.WARNING, "FFDC incident " + sourceId + ":" + probeId + " in " + caller + ": " + t
                + (data == null ? "" : " data " + Arrays.toString(data)));
    }
}
