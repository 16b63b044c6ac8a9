/*
 * A snapshot of the descriptor: an optional acronym, and an optional originalCreationDate parsed
 * from xsd:dateTime into a Calendar.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import com.alvilin.core.TeamWorksRuntimeException;

import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.jdom.Element;

public class Snapshot extends NamedPackageElement {
    Snapshot(Element element) {
        super(element);
    }

    public boolean isSetAcronym() {
        return isSet("acronym");
    }

    public String getAcronym() {
        return get("acronym");
    }

    /**
     * The xsd:dateTime of the attribute originalCreationDate, null when it is absent.
     */
    public Calendar getOriginalCreationDate() {
        String date = get("originalCreationDate");
        if (date == null) {
            return null;
        }
        try {
            // A new DatatypeFactory is made on each call. A string that is not a valid
            // xsd:dateTime makes newXMLGregorianCalendar throw IllegalArgumentException, which is
            // not caught here.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(date).toGregorianCalendar();
        } catch (DatatypeConfigurationException e) {
            // Only a missing DatatypeFactory implementation lands here, and it is rethrown
            // unchecked.
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
    }
}
