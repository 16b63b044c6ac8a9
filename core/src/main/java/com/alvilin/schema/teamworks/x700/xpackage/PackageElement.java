/*
 * Base of the descriptor wrappers: reads the attributes and children of one JDOM element. A
 * missing attribute reads as null, and a missing required child throws.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import com.alvilin.core.TeamWorksRuntimeException;

import org.jdom.Element;

/**
 * An element of the package descriptor; an attribute that is absent is not set.
 */
abstract class PackageElement {
    /**
     * Package-visible so that subclasses can look up optional children themselves.
     */
    final Element element;

    PackageElement(Element element) {
        this.element = element;
    }

    String get(String attribute) {
        return element.getAttributeValue(attribute);
    }

    boolean isSet(String attribute) {
        return element.getAttribute(attribute) != null;
    }

    boolean flag(String attribute) {
        // True only for "true" in any letter case; an absent attribute or any other value reads as
        // false.
        return Boolean.parseBoolean(get(attribute));
    }

    Element child(String name) {
        Element child = element.getChild(name);
        if (child == null) {
            throw new TeamWorksRuntimeException("The package descriptor's <" + element.getName() + "> has no <" + name + ">");
        }
        return child;
    }
}
