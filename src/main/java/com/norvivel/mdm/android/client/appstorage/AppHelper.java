package com.norvivel.mdm.android.client.appstorage;

import com.norvivel.mdm.android.client.appstorage.entity.App;

public class AppHelper
{
    public static String fixMarketUrl(String href) {
        if (href == null) return "";
        String prefix = "https://play.google.com/store/apps/details?id=";
        if (href.startsWith(prefix))
        {
            href = href.replace(prefix, "market://details?id=");
        } else if (href.startsWith("http://play.google.com/store/apps/details?id=")) {
            href = href.replace("http://play.google.com/store/apps/details?id=", "market://details?id=");
        }
        return href;
    }

    /**
     * Returns true for any app, including null.
     */
    public static boolean shouldShowDetailActivity(App appItem) {
        return true;
    }
}
