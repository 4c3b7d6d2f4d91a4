/*
 * Collects a username and password and posts them, with the device's identity, to a server URL
 * taken from the launching intent. The server's numeric result is turned into a toast. onCreate
 * prefills the username from stored enrollment data; onClick validates both fields and starts
 * createProfileTask with the intent's "params" JSON, the username and the password, in that order.
 * The task runs the HTTP request off the UI thread and returns 0 on success or an error code. Its
 * onPostExecute either clears the create-profile policy, forces a connection and leaves the
 * screen, or re-enables the button and shows the matching message.
 */
package com.norvivel.mdm.android.client.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.web.HttpErrorException;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateProfileActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = Constants.TAG_PREFFIX + "CreateProfile";
    /**
     * Disabled while a request is in flight and re-enabled only on failure, so a second tap cannot
     * start a parallel request.
     */
    private Button btnOk;
    private ProgressBar progress_bar;
    private EditText txtUsername;
    private EditText txtPassword;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_create_profile);

        btnOk = (Button) findViewById(R.id.b_continue);
        btnOk.setOnClickListener(this);

        progress_bar = (ProgressBar) findViewById(R.id.progressBar1);

        txtUsername = (EditText) findViewById(R.id.edit_username);
        txtPassword = (EditText) findViewById(R.id.edit_password);

        // Loads the string stored under the Enrollment flag; the username field is then prefilled
        // from the value looked up under "activation" and then "username".
        JSONObject info = JS.parse(MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString()));

        JSONObject activation = JS.doc(info, "activation");
        String username = JS.s(activation, "username");
        txtUsername.setText(username);
        // Writes the whole enrollment record to the log with four-space indentation; toString(4)
        // declares JSONException, which is only printed here.
        try {
            Log.w(TAG, info.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.b_continue) {
            String username = txtUsername.getText().toString();
            String password = txtPassword.getText().toString();

            // The "params" extra is passed on unparsed; doInBackground parses it, and a missing or
            // malformed value shows up there as error code 5, not here.
            String p = getIntent().getStringExtra("params");
            // The task starts and the button is disabled only when both fields are non-empty;
            // otherwise the field error set by checkDataEntered is shown and nothing is sent.
            if (checkDataEntered(username, password)) {

                new createProfileTask().execute(p, username, password);
                btnOk.setEnabled(false);
            }

        }
    }

    /**
     * Checks the username before the password and returns at the first failure, so at most one
     * field shows an error per tap: with both fields empty, only the username is marked.
     */
    private Boolean checkDataEntered(String username, String password) {

        if (isEmpty(username)) {
            txtUsername.setError("Username is required");
            return false;
        }

        if (isEmpty(password)) {
            txtPassword.setError("Password is required");
            return false;
        }
        return true;
    }

    /**
     * TextUtils.isEmpty is true for null or a zero-length string, so a value made only of spaces
     * counts as entered.
     */
    private boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Non-static inner task so it can reach the activity's views and getString; its result is the
     * server error code, with 0 meaning success.
     */
    public class createProfileTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // Do things like show a progress bar
            progress_bar.setVisibility(View.VISIBLE);
        }

        /**
         * Arguments are expected as params JSON, username, password. The params must contain
         * "post_url" and "Authorization"; getString throws on either missing key, and the outer
         * catch then leaves the default 5.
         */
        @Override
        protected Integer doInBackground(String... arg0) {

            // stays 5 (invalid request) when the request itself fails
            int errorCode = 5;
            // Stays null until openConnection succeeds, so finally disconnects only a connection
            // that was actually opened.
            HttpURLConnection connection = null;
            try {
                JSONObject params = new JSONObject(arg0[0]);
                String cmd = params.getString("post_url");
                String header = params.getString("Authorization");

                URL url = new URL(cmd);

                JSONObject postData = new JSONObject();
                postData.put("userName", arg0[1]);
                postData.put("password", arg0[2]);
                postData.put("clientver", URLEncoder.encode(ApplicationContext.getContext().getString(R.string.app_version)));
                postData.put("action", "assignDevice");
                String post_data = postData.toString();

                connection = (HttpURLConnection) url.openConnection();
                System.setProperty("http.keepAlive", "false");
                connection.setRequestProperty("User-Agent", "MDMClient/0.2A");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                MDMDeviceInfo di = new MDMDeviceInfo(ApplicationContext.getContext());
                String serialNo = MDMWrapper.getInstance().getDB().getString(Constants.Keys.SerialNumber.toString(), "unknown");
                // The Authorization header joins four space-separated parts: a fixed leading word,
                // the stored serial number ("unknown" when none is stored), the Authorization
                // value from params, and the device IMEI.
                connection.setRequestProperty("Authorization", "7PMDM " + serialNo + " " + header + " " + di.getIMEI());
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);

                // Both limits are in milliseconds, so connecting and each read can block up to 60
                // seconds before an exception ends the attempt with code 5.
                connection.setReadTimeout(60000);
                connection.setConnectTimeout(60000);

                OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());

                os.write(post_data);
                os.flush();
                os.close();

                int ret = connection.getResponseCode();
                AppLog.i(TAG, "Response code:" + ret);
                // Any status outside 200–299, such as 401 or 500, is thrown as HttpErrorException
                // and lands in the outer catch, so the task returns 5 without reading a body.
                if (ret < 200 || ret > 299) {
                    throw new HttpErrorException(ret);
                }
                InputStream stream = new BufferedInputStream(connection.getInputStream());
                String response = convertInputStreamToString(stream);
                stream.close();
                AppLog.i(TAG, "Response:" + response);

                // Parse failures stay local: an unreadable body, or a non-success status without
                // an integer errorCode, leaves errorCode at 5, while a body {"status":"SUCCESS"}
                // gives 0 because the comparison ignores case.
                try {
                    JSONObject result = new JSONObject(response);
                    String status = result.optString("status", "");
                    if (status.equalsIgnoreCase("success")) {
                        errorCode = 0;
                    } else {
                        errorCode = result.getInt("errorCode");
                    }

                } catch (Throwable tr) {
                    AppLog.w(TAG, tr.getMessage());
                }

                // Failure results are held back for one second before returning; success returns
                // at once.
                if (errorCode != 0) {
                    Thread.sleep(1000);
                }

            } catch (Exception e) {
                AppLog.e(TAG, "Create Profile Failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return errorCode;

        }

        @Override
        protected void onPostExecute(Integer result) {
            progress_bar.setEnabled(false);
            progress_bar.setVisibility(View.GONE);
            String message = "";

            // Success switches the create-profile policy off and deletes its stored entry, forces
            // a connection tagged as manual, then closes the screen through onBackPressed; the
            // button stays disabled.
            if (result == 0) {
                // disable
                PolicyHelper.setPolicy(Constants.PolicyType.CREATE_PROFILE, false);
                ThreadSafeEncryptedNoSQLStorage.getInstance().remove(Constants.Keys.CreateProfilePolicy.toString());

                message = getString(R.string.message_create_profile_ok);
                AppToast.makeText(30, CreateProfileActivity.this, message);

                MainActionHelper.forceConnection(CreateProfileActivity.this, PeriodicScheduler.Source.OnManualConnection);
                CreateProfileActivity.this.onBackPressed();

            } else {
                // Failure re-enables the button for a retry. The internal-server-error text is the
                // fallback for any code without a case, such as 4 or a negative value; codes 1, 2,
                // 3, 5, 6 and 7 replace it with their own message.
                btnOk.setEnabled(true);
                message = getString(R.string.message_create_profile_error_internal_server_error);
                switch (result) {
                    case 1: {
                        message = getString(R.string.message_create_profile_error_device_assignment_failed);
                        break;
                    }
                    case 3: {
                        message = getString(R.string.message_create_profile_error_incorrect_password);
                        break;
                    }
                    case 2: {
                        message = getString(R.string.message_create_profile_error_user_not_found);
                        break;
                    }
                    case 7: {
                        message = getString(R.string.message_create_profile_error_account_is_locked);
                        break;
                    }
                    case 6: {
                        message = getString(R.string.message_create_profile_error_device_not_found);
                        break;
                    }
                    case 5: {
                        message = getString(R.string.message_create_profile_error_invalid_request);
                        break;
                    }
                }

                AppToast.makeText(31, CreateProfileActivity.this, message);
            }
        }
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so a body sent as the
     * lines '{', '"a":1' and '}' comes back as '{"a":1}', which still parses as JSON. An
     * IOException mid-read returns whatever was read so far.
     */
    private String convertInputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }

}
