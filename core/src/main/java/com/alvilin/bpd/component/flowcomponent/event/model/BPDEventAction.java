package com.alvilin.bpd.component.flowcomponent.event.model;

/**
 * One action of an event; its type says whether the event is thrown or caught.
 */
public class BPDEventAction {
    private final int actionType;

    public BPDEventAction(int actionType) {
        this.actionType = actionType;
    }

    /** 1: the event is thrown; 2, 5, 11: the event is caught. */
    public int getActionType() {
        return actionType;
    }
}
