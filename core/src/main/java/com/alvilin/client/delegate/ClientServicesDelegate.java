package com.alvilin.client.delegate;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.logger.WLELoggerConstants;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientServicesDelegate {
    /**
     * Messages go through the WLEPIIMessages resource bundle of the WLE logger.
     */
    private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");

    /**
     * Hands the snapshot's tracking definition (its BPDs, whose tracking groups the performance server tracks)
     * to the performance server. That server is outside this one, so the hand-off is recorded in the log.
     */
    public void sendTrackingDefinitions(VersioningContext context, String trackingId) throws TeamWorksException {
        // Only the BPD names are collected, in the order the snapshot context gives them; the log
        // line is the whole hand-off.
        List<String> bpdNames = new ArrayList<String>();
        for (POVersionSummary bpd : VersionedAccess.get().getSnapshotContext(context.getSnapshotId())
                .getPOVersionSummaries(POType.BPD)) {
            bpdNames.add(bpd.getName());
        }
        // {0}, {1} and {2} take the tracking id, the context and the name list, in that order.
        logger.log(Level.INFO, "Tracking definition {0} of {1} for the performance server: the tracking groups of the BPDs {2}",
                new Object[] { trackingId, context, bpdNames });
    }
}
