package com.alvilin.client.delegate.common;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import org.jdom.Element;

/**
 * A UCA of a snapshot, read from its element (attributes name, schedEventName, schedType).
 */
public class UCATreeElement implements TWTreeElement<POType.UCA> {
    private final ID<POType.UCA> id;
    private final Element element;

    public UCATreeElement(ID<POType.UCA> id, Element element) {
        this.id = id;
        this.element = element;
    }

    public ID<POType.UCA> getId() {
        return id;
    }

    /**
     * Each getter returns null when its attribute is absent.
     */
    public String getName() {
        return element.getAttributeValue("name");
    }

    public String getSchedEventName() {
        return element.getAttributeValue("schedEventName");
    }

    /**
     * 2 = started by an event; any other value = scheduled.
     */
    public Integer getSchedType() {
        // Throws NumberFormatException when schedType is missing or is not an integer.
        return Integer.valueOf(element.getAttributeValue("schedType"));
    }
}
