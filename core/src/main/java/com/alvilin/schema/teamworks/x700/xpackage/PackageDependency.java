/*
 * One dependency of a package: id and rank attributes, plus required snapshot and project
 * children.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import org.jdom.Element;

public class PackageDependency extends PackageElement {
    PackageDependency(Element element) {
        super(element);
    }

    public String getId() {
        return get("id");
    }

    /**
     * The rank, null when the dependency has none.
     */
    public String getRank() {
        return get("rank");
    }

    public Snapshot getSnapshot() {
        // Throws TeamWorksRuntimeException when the child element is absent.
        return new Snapshot(child("snapshot"));
    }

    public Project getProject() {
        return new Project(child("project"));
    }
}
