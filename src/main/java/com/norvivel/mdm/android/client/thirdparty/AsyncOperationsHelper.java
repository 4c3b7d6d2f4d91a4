package com.norvivel.mdm.android.client.thirdparty;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;

/**
 * Records the outcome of asynchronous operations (licence activations) in the AsyncOperations
 * collection, one row per outcome, until a connection to the server succeeds; the state those
 * operations leave behind (SAFE_CONFIGURATION, Knox state) has then been reported.
 */
public class AsyncOperationsHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "AOH";
    private static final String COLLECTION = "AsyncOperations";

    public static void notifySuccess(AsyncOperation.Type type) {
        record(new AsyncOperation(type, true, 0));
    }

    public static void notifyError(AsyncOperation.Type type, int errorCode) {
        record(new AsyncOperation(type, false, errorCode));
    }

    public static void onSuccessfullConnection() {
        MDM.DB().truncate(COLLECTION);
    }

    private static void record(AsyncOperation operation) {
        try {
            String row = operation.toJSON().toString();
            AppLog.i(TAG, "async operation: " + row);
            MDM.DB().push(COLLECTION, row, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }
}
