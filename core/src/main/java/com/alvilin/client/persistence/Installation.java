package com.alvilin.client.persistence;

import java.math.BigDecimal;

/**
 * The installation of a snapshot on this process server and how far it got.
 */
public class Installation {
    private BigDecimal status;

    Installation(InstallationStatus status) {
        setStatus(status);
    }

    public BigDecimal getStatus() {
        return status;
    }

    public void setStatus(InstallationStatus status) {
        // Stores the numeric code, for example 2 for InstalledSuccessfully, so getStatus returns a
        // BigDecimal rather than the enum.
        this.status = BigDecimal.valueOf(status.getStatusCode());
    }
}
