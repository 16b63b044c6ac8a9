/*
 * Times named stretches of process-server work. A caller takes an id from begin, does the work,
 * and passes the id to end, which logs the elapsed microseconds at FINER. Each Period keeps its
 * open start times in a concurrent map keyed by id, so several threads can time the same Period at
 * once.
 */
package com.alvilin.instrumentation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timing instruments of the process server: each period between begin and end is logged at FINER.
 */
public final class ProcessServerInstrumentations {
    private static final Logger logger = Logger.getLogger(ProcessServerInstrumentations.class.getName());

    public static final Period prepareDeploymentPackage = new Period("prepareDeploymentPackage");
    public static final Period participantGroupCreation = new Period("participantGroupCreation");
    public static final Period exposingSnapshot = new Period("exposingSnapshot");
    public static final Period sendTrackingDefnition = new Period("sendTrackingDefnition");
    public static final Period importSnapshotContents = new Period("importSnapshotContents");
    public static final Period msgLoadAppInfo = new Period("msgLoadAppInfo");
    public static final Period msgGetIntermediateEventsPeriod = new Period("msgGetIntermediateEventsPeriod");
    public static final Period msgGetStartEventsPeriod = new Period("msgGetStartEventsPeriod");

    private ProcessServerInstrumentations() {
    }

    public static final class Period {
        private final String name;
        private final AtomicInteger nextPeriod = new AtomicInteger();
        private final Map<Integer, Object[]> open = new ConcurrentHashMap<Integer, Object[]>();

        private Period(String name) {
            this.name = name;
        }

        public int begin() {
            return begin(null);
        }

        public int begin(Object detail) {
            // Ids start at 1 and are unique within a Period, not across Periods.
            int period = nextPeriod.incrementAndGet();
            // The start time is recorded even when FINER is off, so a period still gets timed if
            // logging is switched on before its end.
            open.put(period, new Object[] { System.nanoTime(), detail });
            return period;
        }

        public void end(int period) {
            // An id that was already ended, or never issued, finds nothing and is ignored.
            Object[] started = open.remove(period);
            if (started != null && logger.isLoggable(Level.FINER)) {
                // For example, 2,500,000 ns elapsed gives 2500 us; the division truncates.
                long micros = (System.nanoTime() - (Long) started[0]) / 1000;
                logger.finer(name + (started[1] == null ? "" : " (" + started[1] + ")") + " took " + micros + " us");
            }
        }
    }
}
