// Stand-in for the Knox SDK class com.samsung.android.knox.lockscreen.LockscreenOverlay (the real one exists only on
// Samsung devices): keeps the lock-screen overlay images, transparency, text, wallpaper and emergency phone set
// through it. Methods returning int answer 0 on success.
package com.samsung.android.knox.lockscreen;

import android.widget.ImageView;

import java.io.File;

public class LockscreenOverlay {
    private static final int SUCCESS = 0;
    private static final int ERROR_BAD_PARAMETER = -1;

    private LSOImage[] images;
    private float alpha = 1f;
    private String lockScreenString;
    private String emergencyPhone;
    private LSOEmergencyPhoneInfo emergencyPhoneInfo;
    private String wallpaper;

    public static class LSOImage {
        private final int y1;
        private final String filePath;
        private final int y2;
        private final ImageView.ScaleType scaleType;

        public LSOImage(int y1, String filePath, int y2) {
            this(y1, filePath, y2, ImageView.ScaleType.FIT_CENTER);
        }

        public LSOImage(int y1, String filePath, int y2, ImageView.ScaleType scaleType) {
            this.y1 = y1;
            this.filePath = filePath;
            this.y2 = y2;
            this.scaleType = scaleType;
        }
    }

    public static class LSOEmergencyPhoneInfo {
        public int bottomPosition;
        public int gravity;
        public String icon;
        public String text;
        public int topPosition;
    }

    // The overlay can be set here; there is no lock by another administrator.
    public boolean canConfigure() {
        return true;
    }

    public synchronized boolean changeLockScreenString(String text) {
        lockScreenString = text;
        return true;
    }

    public synchronized int configure(LSOImage[] images) {
        if (images == null || images.length == 0) return ERROR_BAD_PARAMETER;
        for (LSOImage image : images) {
            if (image == null || image.filePath == null || !new File(image.filePath).isFile()) {
                return ERROR_BAD_PARAMETER;
            }
        }
        this.images = images.clone();
        return SUCCESS;
    }

    public synchronized float getAlpha() { return alpha; }
    public synchronized String getEmergencyPhone() { return emergencyPhone; }

    public synchronized LSOEmergencyPhoneInfo getEmergencyPhoneInfo() {
        return emergencyPhoneInfo != null ? emergencyPhoneInfo : new LSOEmergencyPhoneInfo();
    }

    public synchronized void removeEmergencyPhone() {
        emergencyPhone = null;
        emergencyPhoneInfo = null;
    }

    public synchronized void resetAll() {
        resetOverlay();
        resetWallpaper();
        removeEmergencyPhone();
        alpha = 1f;
        lockScreenString = null;
    }

    public synchronized void resetOverlay() {
        images = null;
    }

    public synchronized void resetWallpaper() {
        wallpaper = null;
    }

    public synchronized int setAlpha(float alpha) {
        if (alpha < 0f || alpha > 1f) return ERROR_BAD_PARAMETER;
        this.alpha = alpha;
        return SUCCESS;
    }

    public synchronized int setEmergencyPhone(String number) {
        if (number == null || number.isEmpty()) return ERROR_BAD_PARAMETER;
        emergencyPhone = number;
        return SUCCESS;
    }

    public synchronized int setEmergencyPhoneInfo(LSOEmergencyPhoneInfo info) {
        if (info == null) return ERROR_BAD_PARAMETER;
        emergencyPhoneInfo = info;
        return SUCCESS;
    }

    public synchronized int setWallpaper(String path) {
        if (path == null || !new File(path).isFile()) return ERROR_BAD_PARAMETER;
        wallpaper = path;
        return SUCCESS;
    }
}
