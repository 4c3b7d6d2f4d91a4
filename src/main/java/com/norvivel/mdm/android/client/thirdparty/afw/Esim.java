/*
 * Runs eSIM commands through EuiccManager as a Call: delete removes a subscription and download
 * fetches one from an activation code. execute registers a non-exported receiver under a unique
 * action and puts a JSON copy of the command parameters into the callback intent. It then passes a
 * PendingIntent to the platform and marks the payload as waiting asynchronously. When the result
 * broadcast arrives, the matching receiver updates local eSIM records through EsimHelper. After a
 * 5-second pause it queues an AsyncJobs result in the database, forces a server connection, and
 * unregisters itself.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.ui.EsimHelper;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Esim extends Call {

    /**
     * Base action; execute appends an underscore and the current time, and the receivers match
     * with startsWith so every suffixed action is accepted.
     */
    public static final String ACTION_DOWNLOAD_ESIM = "com.norvivel.mdm.android.client.thirdparty.afw.esim_download";
    private static final String ACTION_DELETE_ESIM = "com.norvivel.mdm.android.client.thirdparty.afw.esim_delete";
    private static final String DOWNLOADE_ESIM = "download_esim";
    private static final String DELETE_ESIM = "delete_esim";
    private static final String GET_MANAGED_ESIM = "get_managed_esim";
    private static final String TAG = Constants.TAG_PREFFIX + "ESIM";

    /**
     * Handles the download result broadcast; getResultCode returns the code the platform set when
     * it sent the PendingIntent.
     */
    private BroadcastReceiver mDownloadESIMReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Concatenating with an empty string turns a null action into the text null, so
                // the prefix check cannot throw.
                String action = "" + intent.getAction();
                if (!action.startsWith(ACTION_DOWNLOAD_ESIM)) {
                    return;
                }


                int resultCode = getResultCode();
                dumpIntent(intent);
                // payload is the JSON written by addFileCommand; if it is missing, the JSON
                // constructor throws and the outer catch logs the error, skipping the rest.
                final JSONObject req = new JSONObject(intent.getStringExtra("payload"));
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On success the platform extra holds the DownloadableSubscription, and
                        // EsimHelper.saveNewId receives it with the pre-download ids, file command
                        // id and reference id from the payload; errors in this block are ignored
                        // so the result is still reported.
                        if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                            Bundle b = intent.getExtras();
                            Object o = b.get("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_DOWNLOADABLE_SUBSCRIPTION");
                            DownloadableSubscription ds = (DownloadableSubscription) o;
                            logI("ds:" + ds.getConfirmationCode());
                            logI("ds:" + ds.getEncodedActivationCode());

                            EsimHelper.saveNewId(ds, JS.s(req, "existingSubscriptionIds"),
                                    JS.i(req, "fileCommandId") ,
                                    JS.s(req, "referenceId") );
                        }
                    }
                }catch (Throwable e){

                }
                int detailedCode = intent.getIntExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, -1);
                int errorCode = intent.getIntExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE, -1);

                logI("Download intent:" + intent.getStringExtra("payload"));
                logI("mDownloadESIMReceiver [START] => " + intent.getAction());
                logI("Download result: " + "resultCode: " + getResultText(getResultCode()) + " detailedCode: " + (getResultCode()) + " detailedCode: " + detailedCode + " errorCode: " + errorCode);

                logI("resolvable error:" + req.toString() );

                // A resolvable error is not reported as a job result; the intent and the request,
                // with the result code attached, are kept and saved as an ESIM policy.
                if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
                    req.put("resultCode", resultCode);
                    EsimHelper.keepResultIntent(req, intent);
                    PolicyHelper.savePolicy(Constants.PolicyType.ESIM, true, req);
                }
                else {
                    req.put("jobType", Constants.Collections.AsyncAction.DownloadESIM.name());
                    // return_code is 0 only for EMBEDDED_SUBSCRIPTION_RESULT_OK; any other code,
                    // including an unknown one, maps to 410008.
                    req.put("return_code", getResultCode() == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK ? 0 : 410008);
                    // Joins the result name and the detailed code: result 2 with detailed code 5
                    // gives EMBEDDED_SUBSCRIPTION_RESULT_ERROR 5.
                    req.put("message", getResultText(getResultCode()) + " " + detailedCode);

                    // The push and the forced connection run on a new thread after a 5-second
                    // sleep, which keeps the wait out of the receiver callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                                MDMWrapper.getInstance().getDB().push(Constants.Collections.AsyncJobs.toString(), req.toString(), 1);
                                MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnEsimCallBackReady, false);
                            } catch (Throwable e) {
                                AppLog.e(TAG, e.getMessage(), e);
                            }
                        }
                    }).start();
                }
                // Reached after either branch, so each registration handles a single broadcast.
                getContext().unregisterReceiver(mDownloadESIMReceiver);

            }catch(Throwable e){
                AppLog.e(TAG,e.getMessage(),e);
            }
            logI("mDownloadESIMReceiver [END]" );
        }
    };

    /**
     * Handles the delete result like downloads, but without a resolvable-error branch: the local
     * record is removed only on OK, while a job result is queued whenever the payload parses.
     */
    private BroadcastReceiver mDeleteESIMReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                logI("delete esim");
                String action = "" + intent.getAction();
                if (!action.startsWith(Esim.ACTION_DELETE_ESIM)) {
                    return;
                }
                int detailedCode = intent.getIntExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, -1);

                logI("delete intent:" + intent.getStringExtra("payload"));
                logI("mDeleteESIMReceiver [START] => " + intent.getAction());
                logI("Delete result: " + "resultCode: " + getResultText(getResultCode()) + " detailedCode: " + (getResultCode()) + " detailedCode: " + detailedCode);

                final JSONObject req = new JSONObject(intent.getStringExtra("payload"));
                if (getResultCode() == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                    // subscriptionId is the id that addFileCommand wrote into the payload when the
                    // deletion started.
                    EsimHelper.delete(JS.i(req, "subscriptionId"));
                }
                req.put("jobType", Constants.Collections.AsyncAction.DeleteESIM.name());
                req.put("return_code", getResultCode() == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK ? 0 : 410008);
                req.put("message", getResultText(getResultCode()) + " " + detailedCode);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            MDMWrapper.getInstance().getDB().push(Constants.Collections.AsyncJobs.toString(), req.toString(), 1);
                            MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnEsimCallBackReady, false);
                        } catch (Throwable e) {
                            AppLog.e(TAG, e.getMessage(), e);
                        }
                    }
                }).start();
                getContext().unregisterReceiver(mDeleteESIMReceiver);
            } catch (Throwable e) {
                AppLog.e(TAG, e.getMessage(), e);
            }
            logI("mDeleteESIMReceiver [END]");
        }
    };

    /**
     * Names the three EuiccManager result codes by value, 0 OK, 1 resolvable error and 2 error;
     * any other value gives Uknown: followed by the number, such as Uknown: 7.
     */
    public static String getResultText(int detailed) {
        if (detailed == 0) {
            return "EMBEDDED_SUBSCRIPTION_RESULT_OK";
        }
        if (detailed == 1) {
            return "EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR";
        }
        if (detailed == 2) {
            return "EMBEDDED_SUBSCRIPTION_RESULT_ERROR";
        }
        return "Uknown: " + detailed;
    }

    public Esim(Payload payload, JSONObject command, String function, JSONObject parameters) {
        super(payload, command, function, parameters);
    }

    private static void logI(String message) {
        AppLog.i(TAG, message);
    }

    @Override
    public Call execute() throws Exception {

        logI("Executing in Esim:" + getFunction());

        // EuiccManager is only available from Android P, so older versions fail with
        // NoSuchMethodError before the platform is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setFailure(ErrorTag.NoSuchMethodError);
            return this;
        }

        EuiccManager mgr = getContext().getSystemService(EuiccManager.class);

        if (isFunction("delete")) {

            // The time-suffixed action gives this call its own filter, so a broadcast sent for an
            // earlier command's action does not match it.
            String action = Esim.ACTION_DELETE_ESIM + "_" + System.currentTimeMillis();
            ContextCompat.registerReceiver(getContext(),
                    mDeleteESIMReceiver,
                    new IntentFilter(action),
                    ContextCompat.RECEIVER_NOT_EXPORTED);


            Intent intent = new Intent(action);
            intent.setPackage(getContext().getPackageName());
            // A missing or non-positive subId falls back to the first subscription that EsimHelper
            // finds.
            int subId = getI("subId");
            if (subId <= 0) {
                subId = EsimHelper.findFirstSubscriptionId(mgr);
            }
            // The payload is attached before the subId check, so it carries the fallback id that
            // the receiver later deletes locally.
            addFileCommand(intent, subId, "");
            // The request code is the millisecond count mod 10000, a value from 0 to 9999; a count
            // ending in 12345 gives 2345. FLAG_MUTABLE lets the platform add the result extras the
            // receiver reads.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(getContext(),
                            (int) (System.currentTimeMillis() % 10000),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent
                                    .FLAG_MUTABLE);

            // No subscription was found, so the receiver registered above is removed and the call
            // fails with NotFound.
            if (subId <= 0) {
                getContext().unregisterReceiver(mDeleteESIMReceiver);
                setFailure(ErrorTag.NotFound, null);
            } else {
                // Success here only means the request was handed off; the real outcome arrives
                // through mDeleteESIMReceiver.
                mgr.deleteSubscription(subId, pendingIntent);
                setStatus(Status.success);
                setMessage("Waiting for eSIM deletion");
                getPayload().setAsyncStatus(Payload.Async.ESIM_DELETION);
            }
            return this;
        } else if (isFunction("download")) {
            String action = Esim.ACTION_DOWNLOAD_ESIM + "_" + System.currentTimeMillis();
            ContextCompat.registerReceiver(getContext(),
                    mDownloadESIMReceiver,
                    new IntentFilter(action),
                    ContextCompat.RECEIVER_NOT_EXPORTED);


            // activationCode builds the subscription, and switchAfterDownload tells the platform
            // whether to switch to it once it is downloaded.
            DownloadableSubscription sub = DownloadableSubscription.forActivationCode(
                    getS("activationCode"));
            Intent intent = new Intent(action);
            intent.setPackage(getContext().getPackageName());
            // Downloads pass -1 as the subscription id, since none exists yet, together with the
            // referenceId from the parameters.
            addFileCommand(intent, -1, getS("referenceId"));
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(getContext(),
                            (int) (System.currentTimeMillis() % 10000),
                            intent,
                            PendingIntent.FLAG_MUTABLE
                                    | PendingIntent
                                    .FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT);
            mgr.downloadSubscription(sub, getB("switchAfterDownload"), pendingIntent);
            setStatus(Status.success);
            setMessage("Waiting for eSIM download");
            getPayload().setAsyncStatus(Payload.Async.ESIM_DOWNLOAD);
            return this;

        }
        setFailure(ErrorTag.NoSuchMethodError);
        return this;
    }

    /**
     * Builds the JSON carried by the callback intent; parsing the parameters' text makes a
     * separate object, so the keys added here leave getParameters() unchanged.
     */
    private void addFileCommand(Intent intent, int id, String referenceId) throws JSONException {
        JSONObject fileCommand = new JSONObject(getParameters().toString());

        fileCommand.put("subscriptionId", id); // For deletion purposes
        fileCommand.put("referenceId", referenceId);
        // Records the subscription ids present now; the download receiver passes them on to
        // EsimHelper.saveNewId.
        fileCommand.put("existingSubscriptionIds", EsimHelper.getExistingIds());
        fileCommand.put("fileCommandId", getPayload().getFileCommandId());
        fileCommand.put("currentAction", getPayload().getCurrentAction());
        // createdAt is 14 digits in the device's local time: four for the year, then two each for
        // month, day, hour, minute and second.
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String createdAtFormatted = timestamp.format(new Date());
        fileCommand.put("createdAt", createdAtFormatted);

        intent.putExtra("payload", fileCommand.toString());
        logI("Creating intent: " + fileCommand.toString());
    }


    /**
     * Logs each extra as [key=value]; an intent without extras logs nothing, and any error while
     * logging is swallowed.
     */
    public static void dumpIntent(Intent i) {

        try {
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                Iterator<String> it = bundle.keySet().iterator();
                logI("Dumping Intent start");
                while (it.hasNext()) {
                    String key = it.next();
                    logI("[" + key + "=" + bundle.get(key) + "]");
                }
                logI("Dumping Intent end");
            }
        } catch (Throwable e) {

        }
    }
}
