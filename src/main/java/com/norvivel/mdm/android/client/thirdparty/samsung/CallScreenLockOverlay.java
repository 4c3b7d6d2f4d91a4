/*
 * Applies a Samsung Knox lock screen overlay command, covering image overlays, wallpapers,
 * transparency and emergency phone details. All the work runs in the constructor right after the
 * base Call is set up, so building the object performs the change. It dispatches on the command
 * name against the LockscreenOverlay from KNOX3.enterprise(). Images are first downloaded from
 * argument URLs into private files under fixed names, and Knox receives their absolute paths. A
 * download failure therefore surfaces as an IOException from the constructor.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;

import com.samsung.android.knox.container.KnoxConfigurationType;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.norvivel.mdm.android.client.thirdparty.afw.DownloadHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

class CallScreenLockOverlay extends Call {

    public CallScreenLockOverlay(Payload parent, JSONObject command, String TAG, JSONObject arguments) throws IOException {
        super(parent, command, TAG, arguments);

        LockscreenOverlay lo = KNOX3.enterprise().getLockscreenOverlay();
        // Command names that match no branch are passed over without any Knox call.
        if (is("setAlpha")) {
            // alphaLevel is read as a double and narrowed to float before it reaches Knox; the
            // returned code goes to mustBeZero.
            mustBeZero(lo.setAlpha((float) getD("alphaLevel")));
        } else if (is("removeEmergencyPhone")) {
            lo.removeEmergencyPhone();
            setSuccess(null);
        } else if (is("configure")) {
            // configure() needs a list of LSOImage (screen real estate)
            File top = DownloadHelper.downloadToPrivateFile(getS("topUrl"), "lsotopurl.png");
            File bottom = DownloadHelper.downloadToPrivateFile(getS("bottomUrl"), "lsobottomurl.png");

            // The array holds exactly two images: index 0 is the top image and index 1 the bottom.
            // Each is built from its downloaded path and two integer arguments, and only the
            // bottom one sets a scale type, CENTER.
            LockscreenOverlay.LSOImage[] list = new LockscreenOverlay.LSOImage[2];
            list[0] = new LockscreenOverlay.LSOImage(getI("topImageY1"), top.getAbsolutePath(), getI("topImageY2"));
            list[1] = new LockscreenOverlay.LSOImage(getI("bottomImageY1"), bottom.getAbsolutePath(), getI("bottomImageY2"), ImageView.ScaleType.CENTER);
            mustBeZero(lo.configure(list));
            setSuccess(null);
        } else if (is("resetAll")) {
            lo.resetAll();
            setSuccess(null);
        } else if (is("resetOverlay")) {
            lo.resetOverlay();
            setSuccess(null);
        } else if (is("resetWallpaper")) {
            lo.resetWallpaper();
            setSuccess(null);
        } else if (is("setConfigurationWallpaper")) {
            File wallpaper = DownloadHelper.downloadToPrivateFile(getS("url"), "lw.png");
            List<KnoxConfigurationType> list = KnoxContainerManager.getConfigurationTypes();
            // Every Knox configuration type receives the same wallpaper path, and its value is
            // logged both before and after the change.
            for (KnoxConfigurationType type : list) {
                Log.i(TAG, "CONF " + type.getName() + ":" + type.getCustomHomeScreenWallpaper());
                type.setCustomHomeScreenWallpaper(wallpaper.getAbsolutePath());
                Log.i(TAG, "AFTER CONF " + type.getName() + ":" + type.getCustomHomeScreenWallpaper());
            }
            setSuccess(null);
        } else if (is("setEmergencyPhoneInfo")) {
            // Starts from the current emergency phone info, so any field not assigned here keeps
            // what getEmergencyPhoneInfo returned. The object is then written back with gravity
            // fixed at top, centred horizontally.
            com.samsung.android.knox.lockscreen.LockscreenOverlay.LSOEmergencyPhoneInfo info = lo.getEmergencyPhoneInfo();
            info.text = getS("text");
            info.icon = getS("icon");
            info.topPosition = getI("topPosition");
            info.bottomPosition = getI("bottomPosition");
            info.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            mustBeZero(lo.setEmergencyPhoneInfo(info));
        } else if (is("setEmergencyPhone")) {
            mustBeZero(lo.setEmergencyPhone(getS("emergencyPhoneNumber")));
        } else if (is("setWallpaper")) {
            File wallpaper = DownloadHelper.downloadToPrivateFile(getS("url"), "lsowallpaper.png");
            // Like setAlpha and the emergency phone branches, this one reports only through
            // mustBeZero and does not call setSuccess itself, unlike the reset and configure
            // branches.
            mustBeZero(lo.setWallpaper(wallpaper.getAbsolutePath()));
        }
    }
}
