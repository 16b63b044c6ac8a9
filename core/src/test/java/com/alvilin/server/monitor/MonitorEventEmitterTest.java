/*
 * Captures the message that MonitorEventEmitter.fireEvent logs to the
 * com.alvilin.server.monitor.events logger and parses it as XML, checking the event type, the time
 * and a model's role.
 */
package com.alvilin.server.monitor;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Calendar;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class MonitorEventEmitterTest {
    /**
     * Set by the handler to the message of the last record it receives; the test parses it.
     */
    private String logged;

    @Test
    public void writesTheEventsXmlToTheEventsLogger() throws Exception {
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged = record.getMessage();
            }
            public void flush() {
            }
            public void close() {
            }
        };
        MonitorEventRecord record = new MonitorEventRecord();
        record.timeOfOccurance = Calendar.getInstance();
        // 1000 ms after the epoch, which the event prints in UTC as 1970-01-01T00:00:01.000Z.
        record.timeOfOccurance.setTimeInMillis(1000);
        MonitorEventRecord.ModelRecord step = new MonitorEventRecord.ModelRecord();
        // The test relies on a new ModelRecord already holding an instance, so only its role is
        // created.
        step.instance.role = new MonitorEventRecord.RoleRecord();
        step.instance.role.name = "tw_admin";
        record.models.add(step);

        Logger events = Logger.getLogger("com.alvilin.server.monitor.events");
        events.addHandler(handler);
        MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_READY, record);
        // Removed before parsing, so later logging on this shared logger no longer reaches the
        // handler.
        events.removeHandler(handler);
        Element event = new SAXBuilder().build(new StringReader(logged)).getRootElement();
        assertEquals("ACTIVITY_READY", event.getAttributeValue("type"));
        assertEquals("1970-01-01T00:00:01.000Z", event.getChildText("time"));
        assertEquals("tw_admin", event.getChild("model").getChild("instance").getChildText("role"));
    }
}
