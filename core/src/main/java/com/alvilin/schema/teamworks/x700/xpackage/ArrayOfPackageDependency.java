/*
 * Wraps the descriptor's optional dependencies element and turns each dependency child into a
 * PackageDependency. It returns an empty list when the element is null.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The dependencies of the descriptor; none when the element is absent.
 */
public class ArrayOfPackageDependency {
    private final Element element;

    ArrayOfPackageDependency(Element element) {
        this.element = element;
    }

    public List<PackageDependency> getDependencyList() {
        List<PackageDependency> result = new ArrayList<PackageDependency>();
        if (element != null) {
            // Only direct children named dependency are taken, in document order.
            for (Object child : element.getChildren("dependency")) {
                result.add(new PackageDependency((Element) child));
            }
        }
        return result;
    }
}
