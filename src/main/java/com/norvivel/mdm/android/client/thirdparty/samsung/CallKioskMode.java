/*
 * Runs kiosk and device-customisation commands by function name. Kiosk, task manager, system bar
 * and hardware key commands use the Knox kiosk from KNOX3. Volume, widget and start-up settings
 * use the CustomDeviceManager's system and pro-kiosk managers, whose status codes must be zero,
 * while the kiosk calls return booleans checked with mustBeTrue. Disabling kiosk mode removes the
 * native kiosk and then, on Samsung devices, the Knox kiosk, recording the deactivated status
 * after each.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.util.Log;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.thirdparty.norvivel.COSU;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallKioskMode extends Call {

    public CallKioskMode(final Payload oPayload, final JSONObject oResult, final String function, final JSONObject oParameters) {
        super(oPayload, oResult, function, oParameters);
    }

    @Override
    public Call execute() {
        // The two enable forms differ only in whether a kiosk package is passed, and neither sets
        // a result here.
        if (is("enableKioskModeOnly")) {
            KNOX3.getKiosk().enableKioskMode();
        } else if (is("enableKioskMode")) {
            KNOX3.getKiosk().enableKioskMode(getS("kioskPackage"));
        } else {
            if (is("setVolumePanelEnabledState")) {
                mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setVolumePanelEnabledState(getB("enabled")));
            } else if (is("setVolumeControlStream")) {
                mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setVolumeControlStream(getI("type")));
            } else if (is("setAudioVolume")) {
                mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setAudioVolume(getI("type"), getI("level")));
            } else if (is("setVolumeKeyAppState")) {
                mustBeZero(CustomDeviceManager.getInstance().getProKioskManager().setVolumeKeyAppState(getB("state")));
            } else if (is("disableKioskMode")) {
                // native kiosk first
                try {
                    // The native and Knox removals sit in separate try blocks, so an error in the
                    // first still lets the second run. Success is set afterwards either way.
                    AppLog.i(TAG, "Removing native kiosk [BEGIN]");
                    COSU.remove(optS("kioskPackage"));
                    Log.d(TAG, "### DisableKioskMode: removed kiosk");
                    MDMWrapper.getInstance().setKioskStatus("DeactivatedFromUI");
                    AppLog.i(TAG, "Removing native kiosk [END]");
                } catch (Throwable ex) {
                    AppLog.e(TAG, "Removing native kiosk [ERROR]", ex);
                }
                // then the Knox kiosk
                try {
                    // The Knox kiosk is touched only on Samsung devices. After disabling it,
                    // SAFE.restorePreviousKiosk is called with the payload's context before the
                    // status is recorded.
                    if (KNOX.isSamsungDevice()) {
                        AppLog.i(TAG, "Removing knox  kiosk [BEGIN]");
                        KNOX3.getKiosk().disableKioskMode();
                        SAFE.restorePreviousKiosk(getPayload().getContext());

                        Log.d(TAG, "### DisableKioskMode: removed kiosk");
                        MDMWrapper.getInstance().setKioskStatus("DeactivatedFromUI");
                        AppLog.i(TAG, "Removing knox kiosk [END]");
                    }
                } catch (Throwable ex) {
                    AppLog.e(TAG, "Removing knox kiosk [ERROR]", ex);
                }
                setSuccess(null);
            } else if (is("disableKioskModeSimple")) {
                // This variant has no error handling: an exception from disableKioskMode leaves
                // execute before the status is recorded or success is set.
                KNOX3.getKiosk().disableKioskMode();
                Log.d(TAG, "### DisableKioskMode: removed kiosk");
                MDMWrapper.getInstance().setKioskStatus("DeactivatedFromUI");
                setSuccess(null);
            } else if (is("set1")) {

            } else if (is("setRecentLongPressActivity")) {
                mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setRecentLongPressActivity(getS("packageName")));
            } else if (is("setForceAutoStartUpState")) {
                // The boolean parameter is passed as 1 for true and 0 for false.
                mustBeZero(CustomDeviceManager.getInstance().getSystemManager().setForceAutoStartUpState(getB("on") ? 1 : 0));
            } else if (is("removeWidget")) {
                Log.i(TAG, "HELLO");
                // The widget identifier is the package and provider joined by "/"; for example,
                // package "p" and provider "q" give "p/q".
                CustomDeviceManager cdm = CustomDeviceManager.getInstance();
                List<AppWidgetProviderInfo> widgetLst = AppWidgetManager.getInstance(getContext()).getInstalledProviders();
                SystemManager sm = cdm.getSystemManager();
                // index counts only providers that have a configuration activity, so the logged
                // numbers skip all other providers.
                int index = 0;
                // Every installed provider's widget that has a configuration activity is logged as
                // "package, class". Only the requested widget is removed afterwards.
                for (AppWidgetProviderInfo item : widgetLst) {
                    if (item.configure == null) continue;
                    Log.w(TAG, "onViewCreated, widget " + (index++) + ": " + item.configure.getPackageName() + ", " + item.configure.getClassName());
                }
                // The result of this final removal decides success or failure.
                mustBeZero(sm.removeWidget(getS("package") + "/" + getS("provider")));

            } else if (is("allowTaskManager")) {
                mustBeTrue(KNOX3.getKiosk().allowTaskManager(getB("allow")));
            } else if (is("hideSystemBar")) {
                mustBeTrue(KNOX3.getKiosk().hideSystemBar(getB("hide")));
            } else if (is("allowHardwareKeys")) {
                // hwKeyId is a comma-separated list of integers: "24,25" becomes [24, 25]. Any
                // token that is not a plain integer, including one with spaces, makes parseInt
                // throw NumberFormatException out of execute.
                String s = getS("hwKeyId");
                String[] ss = s.split(",");
                if (ss.length > 0) {
                    List<Integer> ar = new ArrayList<Integer>();
                    for (String cc : ss) {
                        ar.add(Integer.parseInt(cc));
                    }
                    // Success is set only when allowHardwareKeys returns null; a non-null list
                    // leaves the result untouched.
                    List<Integer> kioskError = KNOX3.getKiosk().allowHardwareKeys(ar, getB("allow"));
                    if (kioskError == null) setSuccess(null);
                }
            } else {
                // Unknown function names set an UnknownFunction failure and the
                // operation-not-supported error code.
                setFailure(ErrorTag.UnknownFunction);
                getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
            }
        }
        return this;
    }
}
