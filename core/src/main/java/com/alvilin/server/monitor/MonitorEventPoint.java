package com.alvilin.server.monitor;

import com.alvilin.bpd.runtime.engine.BPDExecutionContext;

/** A kind of monitor event of one instance: enabled while the instance emits monitor events. */
public class MonitorEventPoint {
    private final MonitorEventType type;
    private final BPDExecutionContext context;

    public MonitorEventPoint(MonitorEventType type, BPDExecutionContext context) {
        this.type = type;
        this.context = context;
    }

    /**
     * Depends only on the instance, not on the type, so all points of one instance turn on or off
     * together.
     */
    public boolean isEnabled() {
        return context.isMonitorEventEmissionEnabled();
    }

    /**
     * Fires whether or not isEnabled holds.
     */
    public void fire(MonitorEventRecord record) {
        MonitorEventEmitter.fireEvent(type, record);
    }
}
