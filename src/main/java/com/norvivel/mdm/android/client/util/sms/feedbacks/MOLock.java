/*
 * Captures IMEI and IMSI once, at construction, through SystemInfo and formats them with the lock
 * code as "MDM LOCK: imei,imsi,code". Later device changes do not alter the text.
 */
package com.norvivel.mdm.android.client.util.sms.feedbacks;

import com.norvivel.mdm.android.client.main.MDMDeviceInfo;

public class MOLock implements IMOMessage {

    private final String imei;
    private final String imsi;
    private final String lockCode;
    public MOLock(MDMDeviceInfo info, String lockCode) {
        SystemInfo systemInfo = new SystemInfo(info);
        this.imei =  systemInfo.getIMEI();
        this.imsi = systemInfo.getIMSI();
        this.lockCode = lockCode;
    }

    @Override
    public final String getText()
    {
        return "MDM LOCK: "+this.imei+","+this.imsi+","+lockCode;
    }
}
