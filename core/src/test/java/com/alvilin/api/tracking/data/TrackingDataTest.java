/*
 * Builds a one-path tracking graph running from data through system, task, group and point to
 * field. It checks that the graph survives Java serialization and that Castor marshals it to the
 * expected nested XML.
 */
package com.alvilin.api.tracking.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.core.XMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;

import org.exolab.castor.xml.Marshaller;
import org.jdom.input.DOMBuilder;
import org.junit.Test;
import org.w3c.dom.Document;

public class TrackingDataTest {
    @Test
    public void theGraphSurvivesSerializationAndMarshals() throws Exception {
        TrackingData data = new TrackingData();
        SystemData system = new SystemData();
        data.addSystemData(system);
        Task task = new Task();
        system.addTask(task);
        // Timestamp(1000) is 1000 ms after the epoch, which the expected XML shows as 1970-01-01
        // 00:00:01.0.
        task.setEndTime(new Timestamp(1000));
        Group group = new Group();
        task.addGroup(group);
        Point point = new Point();
        group.addPoint(point);
        Field field = new Field();
        point.addField(field);
        field.setValue("42");

        // The graph is round-tripped through DAOHelper's bytes and a plain ObjectInputStream, then
        // followed at index 0 on each level down to the field value.
        TrackingData copy = (TrackingData) new ObjectInputStream(new ByteArrayInputStream(DAOHelper.serializeObject(data))).readObject();
        assertEquals("42", copy.getSystemData().get(0).getTask().get(0).getGroup().get(0).getPoint().get(0).getField().get(0).getValue());

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        new Marshaller(doc).marshal(data);
        // The contains check pins the element names and their nesting order, so the test fails if
        // the marshalled shape changes even when the values stay the same.
        assertTrue(XMLUtilities.getXMLAsString(new DOMBuilder().build(doc), false, true, false).contains(
                "<task><end-time>1970-01-01 00:00:01.0</end-time><group><point><field><value>42</value></field></point></group></task>"));
    }
}
