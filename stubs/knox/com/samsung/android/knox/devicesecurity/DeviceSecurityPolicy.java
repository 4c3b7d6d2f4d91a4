// Stand-in for the Knox SDK class com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy (the real one exists
// only on Samsung devices): keeps the encryption requirements and clipboard text set through it. Internal storage
// encryption is read from the DevicePolicyManager. A wipe cannot be done on the host, so it is recorded.
package com.samsung.android.knox.devicesecurity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DeviceSecurityPolicy {
    private static final int WIPE_ALL_FLAGS = 3;

    private final Context context;
    private final List<Integer> wipeRequests = new ArrayList<>();
    private String clipboardText;
    private boolean requireDeviceEncryption;
    private boolean requireStorageCardEncryption;
    private boolean externalStorageEncrypted;
    private boolean internalStorageEncryption;

    public DeviceSecurityPolicy(Context context) {
        this.context = context;
    }

    public synchronized boolean addClipboardTextData(String text) {
        if (text == null) return false;
        clipboardText = text;
        return true;
    }

    public synchronized boolean clearClipboardData() {
        clipboardText = null;
        return true;
    }

    public synchronized boolean getRequireDeviceEncryption(ComponentName admin) { return requireDeviceEncryption; }
    public synchronized boolean getRequireStorageCardEncryption(ComponentName admin) { return requireStorageCardEncryption; }
    public synchronized boolean isExternalStorageEncrypted() { return externalStorageEncrypted; }
    public synchronized void setExternalStorageEncryption(boolean enable) { externalStorageEncrypted = enable; }
    public synchronized void setInternalStorageEncryption(boolean enable) { internalStorageEncryption = enable; }
    public synchronized void setRequireDeviceEncryption(ComponentName admin, boolean require) { requireDeviceEncryption = require; }
    public synchronized void setRequireStorageCardEncryption(ComponentName admin, boolean require) { requireStorageCardEncryption = require; }

    public boolean isInternalStorageEncrypted() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int status = dpm == null ? DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED : dpm.getStorageEncryptionStatus();
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    // flags: 1 internal memory, 2 external memory, 3 both.
    public synchronized boolean wipeDevice(int flags) {
        if (flags <= 0 || (flags & ~WIPE_ALL_FLAGS) != 0) {
            return false;
        }
        wipeRequests.add(flags);
        return true;
    }
}
