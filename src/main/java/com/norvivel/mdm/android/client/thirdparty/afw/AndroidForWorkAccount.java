/*
 * Decides whether work account setup can be skipped and, when asked, removes the work accounts set
 * up through the DPC support library. skip scans the device accounts for a name containing
 * gserviceaccount.com and reads a stored status string. Only the two together make it return true.
 * removeEMMAccounts runs the library removal on its own thread and polls a shared two-slot array
 * until the callback writes to it or the wait ends. On success the callback records the outcome in
 * stored flags.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

public class AndroidForWorkAccount {
    private static final String TAG = Constants.TAG_PREFFIX + "AFWA";

    /**
     * Returns false when the status is missing or does not start with success, or when no matching
     * account exists. With a matching account, no success status and remove_account set, removal
     * runs first and blocks this thread through removeEMMAccounts' wait. Any Throwable is
     * swallowed and also gives false.
     */
    public static boolean skip(CallBasicFunctions functions, boolean remove_account){

        try {

            boolean skip = false;
            AccountManager accountManager = AccountManager.get(ApplicationContext.getContext());
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                AppLog.i(TAG, "account " + account.name);
                // One match is enough, so the scan stops at the first account containing the
                // domain.
                if (account.name.contains("gserviceaccount.com")) {
                    skip = true;
                    break;
                }
            }
            String status_ = MDMWrapper.loadString(functions.getContext(),Constants.Flags.AFW_AccountSupport.toString());

            if (status_ != null && status_.startsWith("success") && skip){
                return true;
            } else {
                if (skip && remove_account) {
                    AppLog.i(TAG, "Removing accounts");
                    removeEMMAccounts(ApplicationContext.getContext());
                }
            }

        } catch (Throwable th){

        }

        return false;
    }

    private static void   removeEMMAccounts(Context ctx) throws InterruptedException {

        AppLog.i(TAG, "removeEMMAccounts [BEGIN]");
        ComponentName token = MDMDeviceAdminReceiver.getComponentName(ctx);
        final ComponentName component = token;
        ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(ctx, token);
        managedConfigurationsSupport.enableManagedConfigurations();
        try{
            // status[0] becomes 1 on success or 2 on failure, with status[1] holding the error
            // text. It stays null until a callback fires, which is what the poll below waits for.
            Object []status = new Object[2];
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    AndroidForWorkAccountSupport afwSupport =
                            new AndroidForWorkAccountSupport(ctx, component);

                    // Remove Android for Work accounts setup by the DPC.
                    afwSupport.removeAllAndroidForWorkAccounts(
                            new WorkAccountsRemovedCallback() {
                                @Override
                                public void onSuccess() {
                                    AppLog.i(TAG, "succesful remove");
                                    status[0] = 1;
                                    MDMWrapper.getInstance().setFlag(Constants.Flags.AFW_AccountRemoved.name());
                                    MDMWrapper.storeString(ctx,
                                            Constants.Flags.AFW_AccountSupport.toString(),
                                            "failure|account_removed");

                                    MDMWrapper.removeString(Constants.Flags.AFW_AccountSupport.toString());
                                }
                                @Override
                                public void onFailure(WorkAccountsRemovedCallback.Error error) {
                                    status[0] = 2;
                                    status[1] = error.toString();
                                    AppLog.i(TAG, "failed remove "+error.toString());
                                }
                            });
                }
            });
            th.start();
            // The loop keeps going while either the ten-second deadline or the twenty-pass count
            // remains. Without an answer it therefore sleeps about twenty one-second steps. A
            // callback ends it at the next check, up to a second after it arrives.
            long until = System.currentTimeMillis() + 10000;
            AppLog.i(TAG,"Waiting for an answer");
            int times = 0;
            while( System.currentTimeMillis() < until || times < 20){
                times++;
                Thread.sleep(1000);
                if ( status[0] != null)
                    break;
            }
            // A null slot here means no callback arrived in time; the removal thread is not
            // stopped and can still finish afterwards.
            if ( status[0] == null){
                AppLog.i(TAG,"Timeout");
            } else if((""+status[0]).equals("1")) {
                AppLog.i(TAG,"OK");
            } else {
                AppLog.i(TAG,"ERROR "+status[1]);
            }

            AppLog.i(TAG, "removeEMMAccounts [SUCCESS]");

        } catch ( Throwable th ){
            AppLog.e(TAG, "removeEMMAccounts [ERROR] "+th.getMessage(),th);
        }
        AppLog.i(TAG, "removeEMMAccounts [END]");
    }
}
