package com.norvivel.mdm.android.client.thirdparty.afw;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs submitted work on the thread of the given looper.
 */
public class LooperExecutor implements Executor {

    private final Handler handler;

    public LooperExecutor(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
