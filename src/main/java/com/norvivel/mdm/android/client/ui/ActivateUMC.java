/*
 * Reads an activation code and a secret from the launching intent and, one second after each
 * resume, passes both to KME_Setup.run. When the code arrives as a JSON object, only its
 * "legacyActivation" field is kept.
 */
package com.norvivel.mdm.android.client.ui;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.samsung.KME_Setup;

import org.json.JSONObject;

public class ActivateUMC extends BaseActivity {

  private static final String TAG = Constants.TAG_PREFFIX + "AUMC";
  /**
   * May be replaced in onCreate by the legacyActivation value taken from a JSON payload.
   */
  private String activation;
  private String secret;

  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    AppLog.i(TAG, "onCreate");

		setContentView(R.layout.activate_umc);

    activation = getIntent().getStringExtra("activation");
    secret = getIntent().getStringExtra("secret");

    // Logs each extra with its type, masking the value of "secret".
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
        for (String key : bundle.keySet()) {
          Object value = bundle.get(key);
          AppLog.i(TAG, String.format("%s %s (%s)", key,
                  "secret".equals(key) ? "***" : value.toString(), value.getClass().getName()));
        }
    }

    String activationAsJson = activation;
    // For example, {"legacyActivation":"X"} becomes "X". If parsing fails or the field is missing,
    // the error is logged and the original text stays in activation.
    if(activationAsJson != null && activationAsJson.startsWith("{")) {
      JSONObject json = null;
      try {
        json = new JSONObject(activationAsJson);
        String legacyCode = json.getString("legacyActivation");
        activation = legacyCode;
      } catch (Throwable e) {
        AppLog.e(TAG, e.getMessage(), e);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so coming back to this screen runs setup again. Exceptions are logged
    // and shown to the user.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          // Uses the activation and secret as they stand after onCreate.
          KME_Setup.run(ActivateUMC.this, activation, secret);
        } catch (Exception e) {
          AppLog.e(TAG, e.getMessage(), e);
          Toast.makeText(ActivateUMC.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }

      }
    }, 1000);

  }

  /**
   * Same broadcast action name as ActivateSAFE.KNOX3_INTENT.
   */
  public static final String KNOX3_INTENT = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";

}
