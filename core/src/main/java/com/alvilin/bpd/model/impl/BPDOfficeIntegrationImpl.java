/*
 * Holds the SharePoint settings read once from a diagram's officeIntegration element: the enabled
 * and parent-site flags, URL, site names, templates and description, a locale id, and the user
 * name and password attributes. Every field is final and set only in the constructor. Getters
 * return the stored values unchanged.
 */
package com.alvilin.bpd.model.impl;

import org.jdom.Element;

public class BPDOfficeIntegrationImpl {
    private final boolean sharePointIntegrationEnabled;
    private final String sharePointURL;
    private final boolean sharePointParentSiteDisabled;
    private final String sharePointParentSiteName;
    private final String sharePointParentSiteTemplate;
    private final String sharePointWorkspaceSiteTemplate;
    private final String sharePointWorkspaceSiteName;
    private final String sharePointWorkspaceSiteDescription;
    private final int sharePointLCID;
    private final String sharePointUserName;
    private final String sharePointPassword;

    public BPDOfficeIntegrationImpl(Element office) {
        // The flags go through BPDXml.bool and are stored as primitives, unlike the Boolean flags
        // of lanes and pools.
        sharePointIntegrationEnabled = BPDXml.bool(office, "enabled");
        // String settings come straight from JDOM attributes, so an absent attribute leaves that
        // setting null.
        sharePointURL = office.getAttributeValue("url");
        sharePointParentSiteDisabled = BPDXml.bool(office, "parentSiteDisabled");
        sharePointParentSiteName = office.getAttributeValue("parentSiteName");
        sharePointParentSiteTemplate = office.getAttributeValue("parentSiteTemplate");
        sharePointWorkspaceSiteTemplate = office.getAttributeValue("workspaceSiteTemplate");
        sharePointWorkspaceSiteName = office.getAttributeValue("workspaceSiteName");
        sharePointWorkspaceSiteDescription = office.getAttributeValue("workspaceSiteDescription");
        // 1033 is passed as the default for the lcid attribute.
        sharePointLCID = BPDXml.integer(office, "lcid", 1033);
        sharePointUserName = office.getAttributeValue("userName");
        sharePointPassword = office.getAttributeValue("password");
    }

    public boolean isSharePointIntegrationEnabled() {
        return sharePointIntegrationEnabled;
    }

    public String getSharePointURL() {
        return sharePointURL;
    }

    public boolean isSharePointParentSiteDisabled() {
        return sharePointParentSiteDisabled;
    }

    public String getSharePointParentSiteName() {
        return sharePointParentSiteName;
    }

    public String getSharePointParentSiteTemplate() {
        return sharePointParentSiteTemplate;
    }

    public String getSharePointWorkspaceSiteTemplate() {
        return sharePointWorkspaceSiteTemplate;
    }

    public String getSharePointWorkspaceSiteName() {
        return sharePointWorkspaceSiteName;
    }

    public String getSharePointWorkspaceSiteDescription() {
        return sharePointWorkspaceSiteDescription;
    }

    public int getSharePointLCID() {
        return sharePointLCID;
    }

    public String getSharePointUserName() {
        return sharePointUserName;
    }

    public String getSharePointPassword() {
        return sharePointPassword;
    }
}
