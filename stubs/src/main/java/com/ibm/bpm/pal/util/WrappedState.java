// Stand-in for IBM BPM's process-application library (PAL): a state as the PAL services hand it out.
package com.ibm.bpm.pal.util;

import com.ibm.bpm.pal.State;

public class WrappedState {
    private final State state;

    public WrappedState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
