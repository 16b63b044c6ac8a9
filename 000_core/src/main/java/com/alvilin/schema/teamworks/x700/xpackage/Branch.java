package com.alvilin.schema.teamworks.x700.xpackage;

import org.jdom.Element;

public class Branch extends PackageElement {
    Branch(Element element) {
        super(element);
    }

    public String getId() {
        return get("id");
    }

    public String getName() {
        return get("name");
    }

    public boolean isSetAcronym() {
        return isSet("acronym");
    }

    public String getAcronym() {
        return get("acronym");
    }

    public boolean isSetDescription() {
        return isSet("description");
    }

    public String getDescription() {
        return get("description");
    }
}
