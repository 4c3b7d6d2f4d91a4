/*
 * Prepares a Looper for the calling thread only when it has none, so repeated calls do no harm.
 */
package com.norvivel.mdm.android.client.base.listeners;

import android.os.Looper;

public class LooperHelper {
    public static void wake() {
        Looper currentLooper = Looper.myLooper();
        if (null == currentLooper) {
            Looper.prepare();
        }
    }
}
