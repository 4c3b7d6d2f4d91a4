package com.norvivel.mdm.android.client.base.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

/**
 * Handler behind AppRestrictionsProxy's Messenger. A bound app sends what = MSG_GET_RESTRICTIONS
 * with "packageName" in the data (its own package when absent); the reply, sent to replyTo with
 * the same what, carries that package's managed configuration, as set by the admin component,
 * under "restrictions" and the package under "packageName".
 */
public class AppRestrictionsProxyHandler extends Handler {

    private static final String TAG = Constants.TAG_PREFFIX + "ARPH";
    private static final int MSG_GET_RESTRICTIONS = 1;

    private final Context context;
    private final ComponentName admin;

    public AppRestrictionsProxyHandler(Context context, ComponentName admin) {
        super(Looper.getMainLooper());
        this.context = context;
        this.admin = admin;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_GET_RESTRICTIONS || msg.replyTo == null) {
            AppLog.w(TAG, "ignored message " + msg.what);
            return;
        }
        try {
            String packageName = msg.getData().getString("packageName");
            String[] own = context.getPackageManager().getPackagesForUid(msg.sendingUid);
            if (packageName == null) {
                packageName = (own != null && own.length > 0) ? own[0] : null;
            } else if (own == null || !Arrays.asList(own).contains(packageName)) {
                AppLog.w(TAG, "package not owned by sender uid " + msg.sendingUid);
                return;
            }
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Bundle data = new Bundle();
            data.putString("packageName", packageName);
            data.putBundle("restrictions", packageName == null ? new Bundle()
                    : dpm.getApplicationRestrictions(admin, packageName));
            Message reply = Message.obtain(null, MSG_GET_RESTRICTIONS);
            reply.setData(data);
            msg.replyTo.send(reply);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }
}
