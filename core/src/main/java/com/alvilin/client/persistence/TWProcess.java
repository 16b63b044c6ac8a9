package com.alvilin.client.persistence;

import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A service of a snapshot, the one a task runs: &lt;TWProcess id name type&gt; with its &lt;variable&gt;s and
 * &lt;item&gt;s.
 */
public class TWProcess {
    /** The kinds of service; getType() is the word of the element's type attribute. */
    public enum ServiceType {
        /**
         * getType() returns the constant's name, so renaming a constant changes the type word it
         * matches.
         */
        SCA;

        public String getType() {
            return name();
        }
    }

    /**
     * The context the reference resolved to, which can be another snapshot than the one the lookup
     * started from.
     */
    private final VersioningContext versioningContext;
    private final ID<POType.TWProcess> id;
    private final String processType;
    private final List<TWProcessVariable> processVariables = new ArrayList<TWProcessVariable>();
    private final List<TWProcessItem> processItems = new ArrayList<TWProcessItem>();

    TWProcess(VersioningContext versioningContext, ID<POType.TWProcess> id, Element process) {
        this.versioningContext = versioningContext;
        this.id = id;
        // JDOM gives null when the element has no type attribute.
        processType = process.getAttributeValue("type");
        // Variables and items are kept in the element's document order.
        for (Element variable : BPDXml.children(process, "variable")) {
            processVariables.add(new TWProcessVariable(variable));
        }
        for (Element item : BPDXml.children(process, "item")) {
            processItems.add(new TWProcessItem(item));
        }
    }

    /**
     * The variable with the id, or null.
     */
    public TWProcessVariable getParameterById(ID<POType.ProcessParameter> parameterId) {
        for (TWProcessVariable variable : processVariables) {
            // Variables without an id are skipped, so a null parameterId never matches.
            if (variable.getId() != null && variable.getId().equals(parameterId)) {
                return variable;
            }
        }
        return null;
    }

    public String getProcessType() {
        return processType;
    }

    public List<TWProcessVariable> getProcessVariables() {
        // Returns the list itself, so changes to it show in this process.
        return processVariables;
    }

    /**
     * The context of the snapshot that holds the service.
     */
    public VersioningContext getVersioningContext() {
        return versioningContext;
    }

    public ID<POType.TWProcess> getId() {
        return id;
    }

    public List<TWProcessItem> getProcessItems() {
        return processItems;
    }
}
