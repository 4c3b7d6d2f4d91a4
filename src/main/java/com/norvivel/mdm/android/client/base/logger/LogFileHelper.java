/*
 * Returns the given file unchanged; callers get back exactly what they pass in.
 */
package com.norvivel.mdm.android.client.base.logger;

import java.io.File;

public class LogFileHelper {
    public static File getOutput(File input) {
        return input;
    }
}
