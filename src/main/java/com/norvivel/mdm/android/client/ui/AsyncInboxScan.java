/*
 * Finds the client activation string in the background and hands it to
 * EnrollmentActivity.provision. A stored KME value wins. Without one, and only below Android Q,
 * the inbox is imported once and the combined messages are searched. The task picks the newest
 * type 1 message whose body carries a parenthesised Base64 payload and has no marker file, then
 * creates that marker. doInBackground returns 0 when a value was chosen and 1 otherwise.
 * onPostExecute provisions from that value, else from a valid activation.qr file, else with no
 * payload.
 */
package com.norvivel.mdm.android.client.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.messaging.sms.SMSManager;
import com.norvivel.mdm.android.client.base.messaging.sms.SMSMessage;
import com.norvivel.mdm.android.client.base.receivers.LongSMS;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.main.MDMMessageParser;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/* package */ class AsyncInboxScan extends AsyncTask<String, String, Long> {

    /**
     * Supplies the context for loading the KME value and receives the provision call when the scan
     * ends.
     */
    private final EnrollmentActivity deactivated;
    /**
     * Set in doInBackground and read in onPostExecute; on the QR path it is replaced by the file
     * contents.
     */
    private String clientActivation;

    private static final String TAG = Constants.TAG_PREFFIX + "SYBX";


    public AsyncInboxScan(EnrollmentActivity deactivatedClientActivity) {
        deactivated = deactivatedClientActivity;
    }

    @Override
    protected Long doInBackground(String... params) {
        try {
            Log.i(TAG, "Version:" + Build.VERSION.SDK_INT);
            String useKME = MDMWrapper.loadString(deactivated, Constants.Flags.KMEActivation.toString());
            // From Android Q on, the inbox is not scanned. Without a KME value the task returns 1
            // at once, so onPostExecute falls back to the QR file or to no payload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && useKME == null) {
                Log.w(TAG, "No rights to access inbox");
                return 1L;
            }
            Log.i(TAG, "Delay to check KME");
            Thread.sleep(600);
            if (useKME != null) {
                Log.i(TAG, "Using KME");
                clientActivation = useKME;
                AppLog.i(TAG, "using activation:" + clientActivation);
                return 0L;
            } else {
                // Runs before combining, so the one-time inbox import is stored first.
                incorporateOldMessages();
                Thread.sleep(600);
                ArrayList<JSONCursor> list = new ArrayList<>();
                MDMMessageParser.combineMessages(list, MDMWrapper.getInstance());
                Log.i(TAG, list.size() + " combined messages");
                JSONCursor candidate = null;
                File toDeleteifSMSWasFound = null;
                for (JSONCursor message : list) {
                    if (Release.VERBOSE) Log.i(TAG, "Processing message:" + message.toString(1));
                    if (message.optInt("type") == 1) {
                        String body = message.optString("body", "");
                        // Takes the text between the first '(' and the last ')'. For example,
                        // "code (ABCD) end" gives coded "ABCD" and candidate "(ABCD)". A body with
                        // no '(' or no ')' after it is skipped.
                        int start = body.indexOf('(');
                        int end = body.lastIndexOf(')');

                        if (start < 0) {
                            Log.w(TAG, "invalid start");
                            continue;
                        }
                        if (end <= start) {
                            Log.w(TAG, "invalid end");
                            continue;
                        }
                        String coded = body.substring(start + 1, end);
                        // The decode only checks that the payload is valid Base64; the result is
                        // discarded and the coded form is kept.
                        try {
                            new String(Base64.decode(coded));
                        } catch (Throwable th) {
                            Log.w(TAG, "invalid coded:" + th.getMessage());
                            continue;
                        }
                        String candidateActivationCoded = "(" + coded + ")";
                        String hash = message.optString("hash", "");
                        // A marker file named after the message hash shows that this SMS was
                        // already used, so such messages are skipped.
                        File toDeleteFile = new File(Util.getPublicFolder().getPath() + "/" + ".mdm_" + hash);
                        if (toDeleteFile.exists()) {
                            Log.w(TAG, "hash already exists:" + toDeleteFile.getAbsolutePath());
                            continue;
                        }
                        if (candidate == null) {
                            clientActivation = candidateActivationCoded;
                            Log.i(TAG, "selected as first");
                            candidate = message;
                            toDeleteifSMSWasFound = toDeleteFile;
                        } else {
                            // Keeps the largest received_at; on a tie the message seen first stays
                            // selected.
                            if (message.optInt("received_at") > candidate.optInt("received_at")) {
                                clientActivation = candidateActivationCoded;
                                Log.i(TAG, "selected as more recent:" + message.optInt("received_at") + " vs" + candidate.optInt("received_at"));
                                candidate = message;
                                toDeleteifSMSWasFound = toDeleteFile;
                            }
                        }
                    }
                }

                if (candidate == null) {
                    Log.w(TAG, "no activation SMS");
                    return 1L;
                }

                // Only the chosen message is marked, so later scans skip it. If creation fails,
                // this is logged and the activation is still used.
                if (toDeleteifSMSWasFound.createNewFile() == false) {
                    Log.w(TAG, "file was not created");
                }
                if (Release.VERBOSE) Log.i(TAG, "Processing message:" + clientActivation);
                return 0L;
            }
        } catch (Throwable th) {
            Log.e(TAG, "===> async box scan:"+th, th);
            return 1L;
        }

    }


    private void incorporateOldMessages() throws Exception {
        String sms_flag = Constants.Flags.SMSInboxScan.toString();
        // A negative flag means the import has not run yet. The flag is set before reading the
        // inbox, so if reading or storing throws, the import is not retried.
        if (MDMWrapper.getInstance().getFlag(sms_flag) < 0) {
            MDMWrapper.getInstance().setFlag(sms_flag);
            SMSManager smsM = new SMSManager(ApplicationContext.getContext());
            SMSMessage[] messages = smsM.find();
            Log.i(TAG, "incorporating old messages, just one time: " + messages.length);
            LinkedList<LongSMS> longSMSList = MDMWrapper.processNewSMS(messages, null);
            MDMWrapper.storeMessages(ApplicationContext.getContext(), longSMSList, false);
        } else {
            Log.i(TAG, "skipping incorporating old messages");
        }
    }


    @Override
    protected void onPostExecute(Long result) {
        Log.i(TAG, "on post execute:" + result);
        // The origin is reported as SMS even when the value came from the KME flag.
        if (result == 0L && clientActivation != null) {
            Log.i(TAG, "using SMS client activation:" + result);
                try {
                    deactivated.provision(clientActivation, ActivationPayload.Origin.SMS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
        }

        // Fallback when nothing was selected. The QR file is provisioned only if PayloadValidator
        // accepts it; an invalid file ends here without any provision call.
        String fileContents = FileTools.readFileContents("activation.qr");
        if ( fileContents != null){
            try{
                clientActivation = fileContents;
                final boolean valid = PayloadValidator.valid( deactivated, fileContents, ActivationPayload.Origin.QR);
                if (valid) {
                    deactivated.provision(clientActivation, ActivationPayload.Origin.QR);
                }
            } catch(IOException io){
                io.printStackTrace();
            }
            return;
        }

        // With neither source, provision gets a null payload and a null origin.
        try {
            deactivated.provision(null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
