/*
 * Plain mutable holder that groups an app name, a download id, a file and a key so they can be
 * passed around as one object; each field stays null or 0 until its setter is called.
 */
package com.norvivel.mdm.android.client.ui;

import java.io.File;

public class RunnablePayload {
    private String appname;
    private long downloadId;
    private File file;
    private String key;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
