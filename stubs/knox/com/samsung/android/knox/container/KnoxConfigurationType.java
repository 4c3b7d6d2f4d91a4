// Stand-in for the Knox SDK class com.samsung.android.knox.container.KnoxConfigurationType (the real one exists only
// on Samsung devices): a named container configuration with its home screen wallpaper.
package com.samsung.android.knox.container;

public class KnoxConfigurationType {
    private final String name;
    private String customHomeScreenWallpaper;

    KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized String getCustomHomeScreenWallpaper() {
        return customHomeScreenWallpaper;
    }

    public synchronized void setCustomHomeScreenWallpaper(String path) {
        customHomeScreenWallpaper = path;
    }
}
