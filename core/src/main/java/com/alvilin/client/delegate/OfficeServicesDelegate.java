/*
 * A plain stand-in for the SharePoint server, which is outside and not rebuilt: each call is recorded as an
 * INFO log line; no site or discussion is made there, the instance only gets the URL of its workspace site.
 */
package com.alvilin.client.delegate;

import com.alvilin.client.persistence.BPDInstanceFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;
import com.alvilin.logger.WLELoggerConstants;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OfficeServicesDelegate {
    private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");

    /**
     * The instance's site is the workspace site under the url, inside the parent site unless that is disabled.
     */
    public void createProcessInstanceSharePointSite(String user, String password, BigDecimal instanceId, String url,
            boolean parentSiteDisabled, String parentSiteName, String parentSiteTemplate, String workspaceSiteTemplate,
            String workspaceSiteName, String workspaceSiteDescription, int lcid) throws TeamWorksException {
        // With url "u", parent "p" and workspace "w", this gives "u/p/w", or "u/w" when the parent
        // site is disabled. No slash is trimmed, so a url ending in "/" gives "//".
        String siteUrl = url + (parentSiteDisabled ? "" : "/" + parentSiteName) + "/" + workspaceSiteName;
        logger.logp(Level.INFO, getClass().getName(), "createProcessInstanceSharePointSite", "Site " + siteUrl
                + " (" + workspaceSiteTemplate + ", lcid " + lcid + ") for instance " + instanceId + " as " + user);
        // Storing this URL on the instance is the only lasting effect of the call.
        BPDInstanceFactory.getInstance().findByPrimaryKey(ID.get(POType.BPDInstance, instanceId))
                .setSharepointSiteUrl(siteUrl);
    }

    public void startSharePointDiscussionThread(String user, String password, BigDecimal instanceId, BigDecimal taskId,
            String inviteeList, String forumName, String threadTitle, String threadDescription) {
        // Only a log line is written; no state changes.
        logger.logp(Level.INFO, getClass().getName(), "startSharePointDiscussionThread", "Thread \"" + threadTitle
                + "\" in forum " + forumName + " for task " + taskId + ", inviting " + inviteeList + ", as " + user);
    }
}
