/*
 * Builds an Android managed-provisioning record from stored settings and offers it over NFC push
 * to a device being set up. onCreate reads three JSON strings from the DB (the scanned QR
 * activation, the provisioning defaults and the Wi-Fi wizard values) and merges them into a
 * Properties set. The set is serialized once into buffer, and createNdefMessage wraps that buffer
 * in a MIME record each time the system asks for a push message. If a stored string is missing or
 * invalid, or serializing fails, onCreate shows a toast and returns before the callback is
 * registered, so nothing is offered.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCBump extends Activity
        implements 
        View.OnClickListener,
        NfcAdapter.CreateNdefMessageCallback {

	private static final String TAG = Constants.TAG_PREFFIX + "NFC";
	/**
	 * Serialized provisioning properties, set once in onCreate and sent as the payload of each
	 * NDEF message.
	 */
	private byte[] buffer;


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.nfc_bump);

        Button btn = (Button) findViewById(R.id.b_cancel);
        btn.setOnClickListener(this);

        // qrActivation holds the AFW_NFC_Provisioning value, and wizard holds the
        // AFW_NFC_QRActivation value written by NFCProvisioning after a scan.
        String qrActivation = MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_Provisioning.toString(), null); 
        String wizard = (MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_QRActivation.toString(), null));
        JSONObject qrActivationJson = null, qrInternalExtras = null, nfcProvisioningJSON = null, nfcWizardJSON = null;
        // A missing (null) or malformed value throws here and ends onCreate with a toast. The QR's
        // admin extras bundle must also be present as a JSON object, because optString gives an
        // empty string for a missing key, and parsing that fails.
        try {
        	qrActivationJson = new JSONObject(wizard);
			qrInternalExtras = new JSONObject(qrActivationJson.optString("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"));
			nfcProvisioningJSON = new JSONObject(qrActivation);
			nfcWizardJSON = new JSONObject(MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_Wizard.toString(), null));
		} catch (JSONException | NullPointerException e) {			
			AppToast.makeText(27 , this ,  "Error:" + e.getMessage());
			return;
		}
        	
        
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final Properties properties = new Properties();
		
        // The package name is fixed; download location and checksum come from the QR with empty
        // strings when absent, and the two flags below default to true.
        setKeyValue(properties, "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", "com.norvivel.mdm.android.client");
        setKeyValue(properties, "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION",  qrActivationJson.optString("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION" ,""));
        setKeyValue(properties, "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM", qrActivationJson.optString("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM" , ""));
        setKeyValue(properties, "android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED", qrActivationJson.optString("android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED" , "true"));
        
		setKeyValue(properties, "android.app.extra.ADD_EXPLANATION", nfcProvisioningJSON.optString("DD_EXPLANATION", ""));
        
        setKeyValue(properties, "android.app.extra.PROVISIONING_SKIP_ENCRYPTION", qrActivationJson.optString("android.app.extra.PROVISIONING_SKIP_ENCRYPTION", "true"));        


		// The admin extras bundle is sent as the text of a second Properties set holding only
		// activation from the QR's extras; if storing it fails, the error is only logged and
		// whatever text was written so far is used.
		Properties bprops = new Properties();
		bprops.setProperty("activation", qrInternalExtras.optString("activation"));

		StringWriter sw = new StringWriter();

		try {
			bprops.store(sw, "admin extras bundle");
		} catch (IOException e) {
			AppLog.e(TAG, "storeExtraBundle[ERROR]", e);
		}

        setKeyValue(properties, "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", sw.toString());   

        // The SSID is wrapped in double quotes, so an SSID of office is sent as "office"; the
        // security type defaults to WPA.
        setKeyValue(properties, "android.app.extra.PROVISIONING_WIFI_SSID", "\"" + nfcWizardJSON.optString("wifi_ssid" ,"") + "\"");
        setKeyValue(properties, "android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE", nfcWizardJSON.optString("wifi_security_type" ,"WPA"));
        // Set directly rather than through setKeyValue, so the Wi-Fi password is not written to
        // the debug log.
        properties.setProperty("android.app.extra.PROVISIONING_WIFI_PASSWORD", nfcWizardJSON.optString("wifi_password" ,""));

		// Local time is the current epoch milliseconds when the activity is created, not when the
		// record is pushed.
		if (!properties.contains("android.app.extra.PROVISIONING_LOCAL_TIME"))
			setKeyValue(properties, "android.app.extra.PROVISIONING_LOCAL_TIME", String.valueOf(System.currentTimeMillis()));
		
		// Locale and time zone fall back to en_GB and Europe/Madrid when the provisioning defaults
		// lack LOCALE or TIME_ZONE.
		setKeyValue(properties, "android.app.extra.PROVISIONING_LOCALE", nfcProvisioningJSON.optString("LOCALE", "en_GB"));
		setKeyValue(properties, "android.app.extra.PROVISIONING_TIME_ZONE", nfcProvisioningJSON.optString("TIME_ZONE", "Europe/Madrid"));

		try {
			// store writes the comment and a date as # lines ahead of the key=value lines, and
			// those lines become part of the pushed payload.
			properties.store(baos, "NFC Provisioning Sample");
			buffer = baos.toByteArray();
		} catch (IOException e) {
			AppToast.makeText(28 , this , "Error:" +  e.getMessage());
			return;
		}
		

		// A device without NFC gets a null adapter; then no callback is registered and nothing is
		// pushed.
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter != null) {
			AppLog.d(TAG, "setNdefPushMessageCallback[STARTED]");			
			mNfcAdapter.setNdefPushMessageCallback(this, this);
		}
	}

	@Override
	public final void onClick(View v) {
		if (v.getId() == R.id.b_cancel) {
			super.onBackPressed();
		}
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		AppLog.d(TAG, "createNdefMessage[START]");

		try {			
			NdefRecord record = NdefRecord.createMime(
					"application/com.android.managedprovisioning",
					buffer);
			AppLog.d(TAG, "createNdefMessage[OK]");
			return new NdefMessage(new NdefRecord[] { record });

		} catch (Exception e) {
			
			AppLog.e(TAG, "createNdefMessage[ERROR]", e);
			AppToast.makeText(29 , this , "Error:" + e.getMessage());
			e.printStackTrace();
			AppLog.d(TAG, "createNdefMessage[END]");
			return null;
		}
	}
	
	private void setKeyValue(final Properties properties, final String key, final String value) {
		properties.setProperty(key, value);
		AppLog.d(TAG, "set [" + key + "]=[" + value + "]");
	}
}
