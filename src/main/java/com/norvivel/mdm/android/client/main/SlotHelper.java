/*
 * Adds SIM-related identifiers to an outgoing HTTP request. IMEIs for slots 0 and 1 are added only
 * outside a work profile, while the EID and the eSIM value are always attempted. Each lookup has
 * its own catch, so one failing identifier does not stop the rest. The outer catch covers building
 * MDMDeviceInfo itself.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

public class SlotHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "SLOT";

    public static void addParameters(HTTPURLParameter http) {

        try {

            MDMDeviceInfo mdmDeviceInfo = new MDMDeviceInfo(
                    ApplicationContext.getContext());

            // In a work profile, both IMEI lookups are skipped entirely rather than attempted.
            if (!AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                try {
                    String imei1 = mdmDeviceInfo.getImeiBySlot(0);
                    if (imei1 != null) {
                        http.addParameter("imei1", imei1);
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, e.getMessage(), e);
                }
                try {
                    String imei2 = mdmDeviceInfo.getImeiBySlot(1);
                    if (imei2 != null) {
                        http.addParameter("imei2", imei2);
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, e.getMessage(), e);
                }
            }

            try {
                String eid = mdmDeviceInfo.getEid();


                // A null EID leaves the parameter out instead of sending an empty value.
                if (eid != null) {

                    http.addParameter("eid", eid);

                }
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }


            try {
                // Unlike the other identifiers, the eSIM value is added without a null check.
                http.addParameter("esim", mdmDeviceInfo.getESim());
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }

        } catch (Throwable e) {

            AppLog.w(TAG, e.getMessage(), e);
        }


    }

}
