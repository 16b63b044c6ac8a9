/*
 * Extends the service task with four discussion-thread settings, each read once as a plain
 * attribute string.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import org.jdom.Element;

/**
 * A task done with a service that also opens a discussion thread on the instance's SharePoint site.
 */
public class BPDSharePoint2007CollaborationTaskActivity extends BPDTaskActivityImpl {
    private final String inviteeList;
    private final String forumName;
    private final String threadTitle;
    private final String threadDescription;

    public BPDSharePoint2007CollaborationTaskActivity(Element task) {
        // The superclass reads the shared task attributes first and keeps the attached reference
        // typed as a service.
        super(task);
        // Each of these four values is null when its attribute is absent, and none is parsed or
        // split here.
        inviteeList = task.getAttributeValue("inviteeList");
        forumName = task.getAttributeValue("forumName");
        threadTitle = task.getAttributeValue("threadTitle");
        threadDescription = task.getAttributeValue("threadDescription");
    }

    public String getInviteeList() {
        return inviteeList;
    }

    public String getForumName() {
        return forumName;
    }

    public String getThreadTitle() {
        return threadTitle;
    }

    public String getThreadDescription() {
        return threadDescription;
    }
}
