/*
 * An immutable record of one object version: its id, its name and the object itself.
 */
package com.alvilin.server.ejb.persistence.versioning;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.ValidationError;
import com.alvilin.core.TWUUID;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * One version of an object in a snapshot's contents.
 */
public class POVersionSummary {
    private final ID<?> id;
    /**
     * Generated per instance, so two summaries made for the same object still have different ids.
     */
    private final TWUUID versionSummaryId = new TWUUID();
    private final String name;
    private final Object po;

    public POVersionSummary(ID<?> id, String name, Object po) {
        this.id = id;
        this.name = name;
        this.po = po;
    }

    @SuppressWarnings("rawtypes")
    public ID getId() {
        return id;
    }

    public TWUUID getVersionSummaryId() {
        return versionSummaryId;
    }

    public String getName() {
        return name;
    }

    public Object getPO() {
        return po;
    }

    /**
     * The errors the object's element records as &lt;validationError messageId="..."/&gt;.
     */
    public List<ValidationError> getValidationErrors() {
        List<ValidationError> errors = new ArrayList<ValidationError>();
        // Only a JDOM Element yields errors; any other object, or null, gives an empty list. Each
        // direct child named validationError becomes one error carrying its messageId attribute,
        // which is null when the attribute is missing.
        if (po instanceof Element) {
            for (Object error : ((Element) po).getChildren("validationError")) {
                errors.add(new ValidationError(((Element) error).getAttributeValue("messageId")));
            }
        }
        return errors;
    }
}
