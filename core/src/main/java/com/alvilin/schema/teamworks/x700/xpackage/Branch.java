/*
 * A target's branch: an id, a name and a description, plus an acronym attribute that may be
 * absent.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import org.jdom.Element;

public class Branch extends NamedPackageElement {
    Branch(Element element) {
        super(element);
    }

    public boolean isSetAcronym() {
        return isSet("acronym");
    }

    public String getAcronym() {
        return get("acronym");
    }
}
