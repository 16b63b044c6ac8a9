/*
 * A project of the descriptor: a shortName and three boolean flags. Each flag reads false when
 * absent, and the matching isSet method tells an absent flag from a written false.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import org.jdom.Element;

public class Project extends NamedPackageElement {
    Project(Element element) {
        super(element);
    }

    public String getShortName() {
        // Null when the attribute is absent.
        return get("shortName");
    }

    public boolean isSetIsToolkit() {
        return isSet("isToolkit");
    }

    public boolean getIsToolkit() {
        return flag("isToolkit");
    }

    public boolean isSetIsHidden() {
        return isSet("isHidden");
    }

    public boolean getIsHidden() {
        return flag("isHidden");
    }

    public boolean isSetIsSystem() {
        return isSet("isSystem");
    }

    public boolean getIsSystem() {
        return flag("isSystem");
    }
}
