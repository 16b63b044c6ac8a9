/*
 * A task done with a form: it reads the shared task attributes, adds the "dataSource" attribute,
 * and types the attached reference as a form.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import org.jdom.Element;

public class BPDInfoPathFormTaskActivity extends AbstractBPDTaskActivity {
    private final String dataSource;

    public BPDInfoPathFormTaskActivity(Element task) {
        super(task);
        // Null if the element has no "dataSource" attribute.
        dataSource = task.getAttributeValue("dataSource");
    }

    @Override
    public Reference<POType.InfoPathForm> getAttachedActivityId() {
        return POType.InfoPathForm.cast(super.getAttachedActivityId());
    }

    /** The variable the form is filled from and its output is assigned to. */
    public String getDataSource() {
        return dataSource;
    }
}
