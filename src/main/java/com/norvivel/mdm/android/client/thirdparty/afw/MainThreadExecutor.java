/*
 * Binds LooperExecutor to the process's main looper from Looper.getMainLooper().
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.os.Looper;

public class MainThreadExecutor extends LooperExecutor {
    public MainThreadExecutor() {
        super(Looper.getMainLooper());
    }
}
