package com.alvilin.bpd.component.flowcomponent.activity.worker.notification;

import com.alvilin.bpd.runtime.engine.BPDToken;

import java.io.Serializable;

/**
 * Accepts the notification that the task created for the token is completed.
 */
public class TaskActivityCompletedNotificationFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The token is kept as given; the constructor does not check it for null.
     */
    private final BPDToken token;

    public TaskActivityCompletedNotificationFilter(BPDToken token) {
        this.token = token;
    }

    public BPDToken getToken() {
        return token;
    }
}
