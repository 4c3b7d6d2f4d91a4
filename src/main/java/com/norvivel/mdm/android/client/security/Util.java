package com.norvivel.mdm.android.client.security;

import android.os.Environment;

import java.io.File;

public class Util {

    /**
     * The root of the shared external storage (/storage/emulated/&lt;user&gt;), where files meant
     * for the user, the server's file commands and the public logs live.
     */
    public static File getPublicFolder() {
        return Environment.getExternalStorageDirectory();
    }
}
