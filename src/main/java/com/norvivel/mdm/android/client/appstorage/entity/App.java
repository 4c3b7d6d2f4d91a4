package com.norvivel.mdm.android.client.appstorage.entity;

import com.norvivel.mdm.android.client.base.tools.StringHelper;

import java.io.Serializable;

/**
 * One application of the app-storage catalogue, filled by ParseXML from the tags of an
 * application element. check() works out which install routes the entry offers:
 * MDM (the server is asked to install it, mdm_url), Play (a market link or market=true/1),
 * APK (a plain link opened in the browser), direct (download_url, downloaded by the client) and
 * legacy (an older entry with only a plain link, which the client downloads itself).
 */
public class App implements Serializable {

    private static final long serialVersionUID = 1L;

    public String appID;
    public String title;
    public String headerContent;
    public String subText;
    public String subText2;
    public String category;
    public String href;
    public String mdmUrl;
    public String downloadUrl;
    public String appIsInMarket;
    public String iconBitmapB64;

    private boolean hasMDM;
    private boolean hasPlay;
    private boolean hasAPK;
    private boolean hasDirect;
    private boolean hasLegacy;

    public App() {
    }

    public void check() {
        hasMDM = !StringHelper.isEmpty(mdmUrl);
        hasDirect = !StringHelper.isEmpty(downloadUrl);
        boolean hasLink = !StringHelper.isEmpty(href);
        boolean inMarket = "true".equalsIgnoreCase(appIsInMarket) || "1".equals(appIsInMarket);
        hasPlay = hasLink && (inMarket || href.startsWith("market://"));
        hasAPK = hasLink && !hasPlay;
        hasLegacy = hasAPK && !hasMDM && !hasDirect;
    }

    /**
     * An entry is shown when it has a title and at least one install route.
     */
    public boolean isValid() {
        return !StringHelper.isEmpty(title) && (hasMDM || hasPlay || hasAPK || hasDirect);
    }

    /**
     * The file the client downloads itself: download_url, or the plain link of a legacy entry.
     */
    public String getDirectUrl() {
        if (hasDirect) {
            return downloadUrl;
        }
        return hasLegacy ? href : null;
    }

    public boolean isHasAPK() {
        return hasAPK;
    }

    public boolean isHasDirect() {
        return hasDirect;
    }

    public boolean isHasLegacy() {
        return hasLegacy;
    }

    public boolean isHasMDM() {
        return hasMDM;
    }

    public boolean isHasPlay() {
        return hasPlay;
    }
}
