/*
 * Serializes a monitor event record into a JDOM element and writes it as one INFO message to a
 * dedicated logger. toXML walks the record in a fixed order: event id, time, sequence and session
 * ids, then one model element per model with its instance, then the ancestors, tracking point,
 * tracked fields and KPI values. The helpers add and child build the tree. add skips null values,
 * so absent data leaves no empty text elements.
 */
package com.alvilin.server.monitor;

import com.alvilin.core.XMLUtilities;
import com.alvilin.core.util.DateFormatRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * Hands monitor events to the monitor server, which is outside: each event's XML goes to the events logger.
 */
public final class MonitorEventEmitter {
    private static Logger eventLogger = Logger.getLogger("com.alvilin.server.monitor.events");

    private MonitorEventEmitter() {
    }

    public static void fireEvent(MonitorEventType type, MonitorEventRecord record) {
        // The check avoids building and stringifying the XML when INFO is disabled for this
        // logger.
        if (eventLogger.isLoggable(Level.INFO)) {
            eventLogger.info(XMLUtilities.getXMLAsString(toXML(type, record)));
        }
    }

    private static Element toXML(MonitorEventType type, MonitorEventRecord record) {
        // The enum constant's name becomes the type attribute.
        Element event = new Element("monitorEvent").setAttribute("type", type.name());
        add(event, "id", record.id);
        if (record.timeOfOccurance != null) {
            // The time is formatted in UTC with a literal Z suffix; for example, 14:05:07.123 UTC
            // ends in T14:05:07.123Z.
            add(event, "time", DateFormatRegistry.getInstance().getDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC")
                    .format(record.timeOfOccurance.getTime()));
        }
        add(event, "sequenceId", record.sequenceId);
        add(event, "sessionId", record.sessionId);
        // models, ancestors, trackedFields and kpiData are iterated without null checks, so the
        // record must supply them non-null. Each entry yields its own repeated element.
        for (MonitorEventRecord.ModelRecord model : record.models) {
            Element m = child(event, "model");
            add(m, "type", model.type);
            add(m, "id", model.id);
            add(m, "name", model.name);
            add(m, "version", model.version);
            Element instance = child(m, "instance");
            add(instance, "id", model.instance.id);
            add(instance, "started", model.instance.started);
            add(instance, "taskInstanceId", model.instance.taskInstanceId);
            // A model without a role gets no role element. Role is the only nested instance part
            // checked for null before it is dereferenced.
            if (model.instance.role != null) {
                add(instance, "role", model.instance.role.name);
            }
        }
        for (String ancestor : record.ancestors) {
            add(event, "ancestor", ancestor);
        }
        if (record.trackingPoint != null) {
            Element point = child(event, "trackingPoint");
            add(point, "flowObjectGuid", record.trackingPoint.flowObjectGuid);
            add(point, "post", record.trackingPoint.post);
        }
        for (MonitorEventRecord.TrackedFieldRecord field : record.trackedFields) {
            Element f = child(event, "field");
            add(f, "name", field.name);
            add(f, "type", field.type);
            add(f, "value", field.value);
        }
        for (MonitorEventRecord.KPIDataRecord kpi : record.kpiData) {
            Element k = child(event, "kpi");
            add(k, "metric", kpi.metric);
            add(k, "value", kpi.value);
        }
        return event;
    }

    /** Adds a child with the value as text, unless the value is null. */
    private static void add(Element parent, String name, Object value) {
        if (value != null) {
            parent.addContent(XMLUtilities.createElementWithText(name, String.valueOf(value)));
        }
    }

    /**
     * Unlike add, this always attaches the new element, even if nothing is added to it later.
     */
    private static Element child(Element parent, String name) {
        Element child = new Element(name);
        parent.addContent(child);
        return child;
    }
}
