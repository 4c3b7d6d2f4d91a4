/*
 * Package-private pass-through over MDMDeviceInfo that exposes only the five values the feedback
 * messages read. Each getter delegates directly with no caching.
 */
package com.norvivel.mdm.android.client.util.sms.feedbacks;

import com.norvivel.mdm.android.client.main.MDMDeviceInfo;

class SystemInfo {

    private final MDMDeviceInfo info;

    /**
     * There is no null check here, so a null info fails only when a getter is called.
     */
    public SystemInfo(MDMDeviceInfo info)
    {
        this.info = info;
    }

    public final String getIMEI()
    {
        return info.getIMEI();
    }

    public final String getIMSI()
    {
        return info.getIMSI();
    }

    public final String getMobileCountryCode() {
        return info.getMobileCountryCode();
    }

    public final String getMobileNetworkCode() {
        return info.getMobileNetworkCode();
    }

    public final String getCellInfo() {
        return info.getCellInfo();
    }

}
