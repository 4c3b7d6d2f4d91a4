/*
 * Persists the code of the most recent connection attempt in encrypted storage under one fixed key
 * and reads it back as an enum value. Null results and CONNECTION_NOT_NECESSARY are not stored, so
 * the previous real result survives a skipped connection.
 */
package com.norvivel.mdm.android.client.daemon;

import com.norvivel.mdm.android.client.base.ConnectionReturnCode;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

public class ConnectionStatusHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "CSH";
    public static void storeLastConnectionResult(ConnectionReturnCode rc){
        if (rc == null){
            return;
        }
        if (rc.getCode() == ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY) {
            return;
        }
        try {
            safeStore(rc);
        } catch (Throwable any) {
            AppLog.w(TAG, any.getMessage());
        }
    }

    private static void safeStore(ConnectionReturnCode rc) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.ConnectionStatusHelper.toString(), rc.getCode().toString());
    }
    public static ConnectionReturnCode.Code getLastConnectionResult(){
        ConnectionReturnCode.Code code = null;
        String stored = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.ConnectionStatusHelper.toString(), null);
        if (stored!=null){
            try {
                // valueOf throws for a stored name that matches no enum constant. That case is
                // logged and returns null, the same as when nothing was stored.
                code = ConnectionReturnCode.Code.valueOf(stored);
            } catch (Throwable any){
                AppLog.w(TAG,"invalid code:"+stored);
            }
        }
        return  code;
    }
}
