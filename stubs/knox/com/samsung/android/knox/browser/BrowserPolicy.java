// Stand-in for the Knox SDK class com.samsung.android.knox.browser.BrowserPolicy (the real one exists only on
// Samsung devices): keeps the browser settings and bookmarks set through it. Every setting starts allowed.
package com.samsung.android.knox.browser;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BrowserPolicy {
    private final Map<String, Boolean> settings = new HashMap<>();
    private final Map<Uri, String> bookmarks = new LinkedHashMap<>();
    private String httpProxy;

    public synchronized boolean addWebBookmarkBitmap(Uri url, String title, Bitmap icon) {
        if (url == null || title == null) return false;
        bookmarks.put(url, title);
        return true;
    }

    public synchronized boolean deleteWebBookmark(Uri url, String title) {
        if (url == null || title == null || !title.equals(bookmarks.get(url))) return false;
        bookmarks.remove(url);
        return true;
    }

    public synchronized String getHttpProxy() { return httpProxy; }

    public synchronized boolean getAutoFillSetting() { return get("autoFill"); }
    public synchronized boolean getCookiesSetting() { return get("cookies"); }
    public synchronized boolean getForceFraudWarningSetting() { return get("fraudWarning"); }
    public synchronized boolean getJavaScriptSetting() { return get("javaScript"); }
    public synchronized boolean getPopupsSetting() { return get("popups"); }
    public synchronized boolean setAutoFillSetting(boolean enable) { return set("autoFill", enable); }
    public synchronized boolean setCookiesSetting(boolean enable) { return set("cookies", enable); }
    public synchronized boolean setForceFraudWarningSetting(boolean enable) { return set("fraudWarning", enable); }
    public synchronized boolean setJavaScriptSetting(boolean enable) { return set("javaScript", enable); }
    public synchronized boolean setPopupsSetting(boolean enable) { return set("popups", enable); }

    private boolean get(String name) {
        Boolean value = settings.get(name);
        return value == null || value;
    }

    private boolean set(String name, boolean value) {
        settings.put(name, value);
        return true;
    }
}
