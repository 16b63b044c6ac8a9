package com.alvilin.schema.teamworks.x700.xpackage;

import org.jdom.Element;

/**
 * An element of the package descriptor with an id, a name and a description.
 */
abstract class NamedPackageElement extends PackageElement {
    NamedPackageElement(Element element) {
        super(element);
    }

    /**
     * Id and name are not required; both are null when absent.
     */
    public String getId() {
        return get("id");
    }

    public String getName() {
        return get("name");
    }

    public boolean isSetDescription() {
        return isSet("description");
    }

    public String getDescription() {
        return get("description");
    }
}
