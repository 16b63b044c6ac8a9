package com.alvilin.client.persistence.common;

/**
 * A validation error recorded on a version of an object: &lt;validationError messageId="..."/&gt; in its element.
 */
public class ValidationError {
    /**
     * Kept as given. Instances compare by identity, as equals is not overridden.
     */
    private final String messageId;

    public ValidationError(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
