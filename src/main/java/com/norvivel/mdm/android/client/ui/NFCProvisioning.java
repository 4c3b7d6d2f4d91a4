/*
 * Second step of the NFC provisioning flow: checks that the stored provisioning and wizard
 * settings parse as JSON, then scans a QR code when the user continues. A scanned QR is accepted
 * only if it is JSON containing the device-admin package download location. It is then saved as
 * AFW_NFC_QRActivation and NFCBump is opened, which reads it back. Any other result is dropped
 * silently or only logged.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dm.zbar.android.scanner.ZBarConstants;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import net.sourceforge.zbar.Symbol;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCProvisioning extends BaseActivity
        implements View.OnClickListener {

	private static final String TAG = Constants.TAG_PREFFIX + "NFC2";
	/**
	 * onActivityResult checks the result code and the scan type but not this request code.
	 */
	private static final int ZBAR_SCANNER_REQUEST = 102;

	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nfc_provisioning);

        String qrActivation = MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_Provisioning.toString(), null); 
        String wizard = (MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_Wizard.toString(), null));
        
        
		((Button) findViewById(R.id.b_continue)).setOnClickListener(this);
        try {
        	// A missing value is parsed as an empty string, which throws JSONException, so missing
        	// and malformed settings both only produce a toast and the screen stays usable.
        	new JSONObject(qrActivation == null ? "" : qrActivation);
        	new JSONObject(wizard == null ? "" : wizard);
		} catch (JSONException e) {
			AppToast.makeText(17 , this , "Error:" + e.getMessage());
		}
        
	}
	
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_continue:
			Intent intent = new Intent(this, ZBarScannerActivity.class);
			intent.putExtra("SCAN_MODES" , new int[]{ Symbol.QRCODE } );
		    startActivityForResult(intent, ZBAR_SCANNER_REQUEST);			
			break;
		}
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			try{
				// A result whose type is not QRCODE returns without any action.
				int scanFormat = data.getIntExtra(ZBarConstants.SCAN_RESULT_TYPE, 0);
				if (scanFormat != Symbol.QRCODE)
					return;
				
				String raw = data.getStringExtra(ZBarConstants.SCAN_RESULT);
				
				// Non-JSON content throws and is only logged by the catch below; JSON without the
				// download location key is ignored.
				JSONObject o = new JSONObject(raw);
				if (o.has("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION") == false)
					return;

				if (MDMWrapper.VERBOSE) {
                    AppLog.i(TAG, "=======> decoded QR is " + raw);
                }
				AppLog.i(TAG, raw);
				
				// Saved before NFCBump starts, since NFCBump reads this key in its onCreate and
				// stops with a toast if it is missing.
				MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_QRActivation.toString(), raw);
				
				startActivity(new Intent(this , NFCBump.class));

			}
			catch(Exception e){			    
			    AppLog.w(TAG, e.getMessage());
			}

		}
	}

}
