// Stand-in for IBM BPM's FFDC filter: hands the incident on to the FFDC manager stand-in.
package com.ibm.bpm.ffdc;

import com.ibm.ffdc.Manager;

public final class FFDCFilter {
    private FFDCFilter() {
    }

    public static void processException(Throwable t, String sourceId, String probeId, Object callerThis) {
        Manager.Ffdc.log(t, callerThis, sourceId, probeId);
    }
}
