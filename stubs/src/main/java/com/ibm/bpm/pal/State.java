// Stand-in for IBM BPM's process-application library (PAL): the state of a process application snapshot.
package com.ibm.bpm.pal;

public enum State {
    Active,
    Inactive
}
