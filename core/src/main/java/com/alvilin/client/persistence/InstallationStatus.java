/*
 * Installation stages, each with the code that Installation stores as a BigDecimal: 1, 2 and 3.
 */
package com.alvilin.client.persistence;

public enum InstallationStatus {
    Installing(1),
    InstalledSuccessfully(2),
    Failed(3);

    private final int statusCode;

    InstallationStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
