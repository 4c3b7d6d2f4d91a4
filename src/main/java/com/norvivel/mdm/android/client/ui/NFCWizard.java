/*
 * First step of the NFC provisioning flow: collects the Wi-Fi network settings for the device
 * being provisioned. readValues prefills SSID, password and security type from the stored
 * AFW_NFC_Provisioning JSON. The continue button saves the entered values as AFW_NFC_Wizard JSON
 * before opening NFCProvisioning, and NFCBump later reads that JSON for its Wi-Fi properties.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.qr.Helper;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCWizard extends Activity
	implements View.OnClickListener {

	/**
	 * txtUrl is the SSID field: its text is saved as wifi_ssid.
	 */
	private EditText txtUrl, txtPwd;
    private Button btnOk;
    private  ProgressBar progress_bar;

    private static final String TAG = Constants.TAG_PREFFIX + "NFCWZ";
    private Spinner staticSpinner;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.nfc_wizard);

      btnOk = (Button) findViewById(R.id.b_continue);
      btnOk.setOnClickListener(this);

      txtUrl = (EditText) findViewById(R.id.edit_url);
      txtPwd = (EditText) findViewById(R.id.edit_password);

      ((TextView) findViewById(R.id.status)).setText("");

      progress_bar = (ProgressBar)findViewById(R.id.progressBar1);
      progress_bar.setVisibility(View.GONE);
      
      staticSpinner = (Spinner) findViewById(R.id.wifi_security_type);

      ArrayAdapter<CharSequence> staticAdapter = ArrayAdapter
      .createFromResource(this, R.array.security_type_array,
                  android.R.layout.simple_spinner_item);
      staticAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      staticSpinner.setAdapter(staticAdapter);


      readValues();
    }

    /**
     * A missing key yields the default {} and leaves the fields empty; only malformed JSON
     * disables the continue button.
     */
    private void readValues() {
    	btnOk.setEnabled(true);
        
    	String nfcProvisioningJSONString = MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_Provisioning.toString(), "{}");

    	JSONObject nfcProvisioningJSON = null;
        try {
        	nfcProvisioningJSON = new JSONObject(nfcProvisioningJSONString);
		} catch (JSONException e) {	
			AppToast.makeText(16 , this , "Error:" + e.getMessage());
			btnOk.setEnabled(false);
			return;
		}
        
        // Matching is case-insensitive and maps public, wep and wpa to spinner positions 0, 1 and
        // 2, so these positions must follow the order of the security_type_array resource; any
        // other value keeps the spinner's default selection.
        String securityType = nfcProvisioningJSON.optString("WIFI_SECURITY_TYPE","");
        
        if (securityType.equalsIgnoreCase("public"))
        	staticSpinner.setSelection(0);    
        if (securityType.equalsIgnoreCase("wep"))
        	staticSpinner.setSelection(1);    
        if (securityType.equalsIgnoreCase("wpa"))
        	staticSpinner.setSelection(2);
           
        txtUrl.setText(nfcProvisioningJSON.optString("WIFI_SSID" , ""));
        txtPwd.setText(nfcProvisioningJSON.optString("WIFI_PASSWORD" , ""));       
    }

    @Override public final void onClick(View v) {
    	try {
    		switch (v.getId()) {
    		case R.id.b_continue:

    			// An empty SSID makes the button do nothing, while the password may be empty.
    			if (txtUrl.getText().length() <= 0)
    				return;

                Helper.hideKeyboard(this);

    			JSONObject j = new JSONObject();
    			
				// The Editable values and the selected spinner item are stored as objects;
				// toString below writes each one through its text form, and NFCBump later sends
				// the security type text as it is.
				j.put("wifi_ssid", txtUrl.getText());
				j.put("wifi_password", txtPwd.getText());
				j.put("wifi_security_type", staticSpinner.getSelectedItem());
				
				MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_Wizard.toString(), j.toString());
	            progress_bar.setVisibility(View.VISIBLE);
	            
	        	Intent iSendEmail = new Intent(this, NFCProvisioning.class);
	        	startActivity(iSendEmail);
        	}
    	}
    	catch(Throwable t){
    		// Any failure, including a JSON error, is only logged, and no activity starts then.
    		AppLog.e(TAG, t.getMessage(), t);
    	}
    }



}
