/*
 * Reads the root element of package.xml. getTarget wraps the required target element, whose
 * project, branch and snapshot children are also required. getDependencies wraps the optional
 * dependencies element.
 */
package com.alvilin.schema.teamworks.x700.xpackage;

import org.jdom.Element;

/**
 * The descriptor package.xml of a deployment package: its target (project, branch, snapshot) and dependencies.
 */
public class PackageDescriptor extends PackageElement {
    public PackageDescriptor(Element root) {
        super(root);
    }

    public Target getTarget() {
        return new Target(child("target"));
    }

    public ArrayOfPackageDependency getDependencies() {
        // Uses getChild rather than child, so a missing dependencies element gives an empty list
        // instead of an exception.
        return new ArrayOfPackageDependency(element.getChild("dependencies"));
    }

    public static class Target extends PackageElement {
        Target(Element element) {
            super(element);
        }

        public Project getProject() {
            return new Project(child("project"));
        }

        public Branch getBranch() {
            return new Branch(child("branch"));
        }

        public Snapshot getSnapshot() {
            return new Snapshot(child("snapshot"));
        }
    }
}
