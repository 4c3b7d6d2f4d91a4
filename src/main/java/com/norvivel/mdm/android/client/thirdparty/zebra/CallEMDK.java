/*
 * Applies a Zebra EMDK profile in two calls that share static state: "configure" stores the
 * profile name, XML and flag, and a later "start" opens the EMDK manager and processes that stored
 * profile with the SET flag. The outcome is written asynchronously to the policies collection
 * under the Zebra callback key and mirrored in LAST_ERROR, so "configure" has to run before
 * "start". "stop" only reports success, and any other operation fails as unsupported. parseXML
 * turns an EMDK result document into a short status message.
 */
package com.norvivel.mdm.android.client.thirdparty.zebra;

import android.content.ComponentName;
import android.text.TextUtils;
import android.util.Xml;

import com.huawei.android.app.admin.DeviceApplicationManager;
import com.huawei.android.app.admin.DevicePackageManager;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.filecommands.DelayedInstallationHelper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallEMDK extends Call {
	private EMDKManager emdkManager = null;
	private static int fileCmomandId;
	/**
	 * Cleared to an empty string when a start begins, set to null when the profile succeeds, and
	 * otherwise left holding an error text from the callback.
	 */
	public static String LAST_ERROR = "";

	public CallEMDK(final Payload payload, final JSONObject data,
			final String operation, final JSONObject args) {
		super(payload, data, operation, args);
	}
	/**
	 * Static so that values from a "configure" call remain available to the separate Call instance
	 * that handles "start".
	 */
	static String profileName;
	static String xmlContent;
	static String flag;
	/**
	 * Returns the message for the first parm-error or characteristic-error element; for example
	 * parm-error name="A" desc="B" yields "Profile update failed. (Name: A, Error Description:
	 * B)". With no such element the result is "Profile update success.", and a parser exception
	 * yields its message.
	 */
	public String parseXML(String xml) {
		String returnDataAll = "";
			String lDescription = "";
			String lParmErrorDescription = "";
			String lParmErrorName = "";
			String lCharErrorDescription = "";
			String lCharErrorType = "";

		try {
			XmlPullParser pullParser = null;
			int eventType = -1;
			
				 pullParser = Xml.newPullParser(); // Get XML pull parser

				pullParser.setInput(new StringReader(xml));
				eventType = pullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					// getName is null for non-tag events, but it is dereferenced only inside the
					// START_TAG case.
					String name = pullParser.getName();
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (name.equals("parm-error")) {
							lParmErrorName = pullParser.getAttributeValue(null,
									"name");
							lParmErrorDescription = pullParser
									.getAttributeValue(null, "desc");
							String message = " (Name: " + lParmErrorName
									+ ", Error Description: "
									+ lParmErrorDescription + ")";
							return "Profile update failed." + message;
						} else if (name.equals("characteristic-error")) {
							lCharErrorType = pullParser.getAttributeValue(null,
									"type");
							lCharErrorDescription = pullParser
									.getAttributeValue(null, "desc");
							String message = " (Type: " + lCharErrorType
									+ ", Error Description: "
									+ lCharErrorDescription + ")";
							return "Profile update failed." + message;
						}
						break;
					}
					eventType = pullParser.next();
					// The description fields are filled only just before returning, so while the
					// loop continues this branch keeps choosing the success text.
					if (TextUtils.isEmpty(lParmErrorDescription)
							&& TextUtils.isEmpty(lCharErrorDescription)
							&& TextUtils.isEmpty(lDescription)) {
						returnDataAll = "Profile update success.";
					} else {
						returnDataAll = "Profile update failed." + lDescription;
					}
				}
			} catch (XmlPullParserException e) {

				returnDataAll = e.getMessage();
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return returnDataAll;

	}

	@Override
	public Call execute() throws Exception {

		ComponentName compName = new ComponentName(getContext(),
				MDMDeviceAdminReceiver.class);
		DeviceApplicationManager dam = new DeviceApplicationManager();
		DevicePackageManager dpm = new DevicePackageManager();
		DelayedInstallationHelper.Target target = DelayedInstallationHelper.Target.Device;

		int fileCommandId = getPayload().getFileCommandId();

		if (is("configure")) {
			profileName = getS("name");

			xmlContent = getS("xmlContent");

			flag = getS("flag");
			fileCmomandId = getPayload().getFileCommandId();
			setSuccess(null);

		
		} else if (is("start")) {
			LAST_ERROR = "";
			// The listener is invoked once the EMDK manager is available, which can be after
			// execute has returned.
			EMDKManager.getEMDKManager(getContext(), new EMDKManager.EMDKListener() {
				@Override
				public void onOpened(EMDKManager d) {
					EMDKManager emDK = d;
					try {
						emdkManager = d;
						ProfileManager profileManager = (ProfileManager) emdkManager
								.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);
						String[] modData = new String[1];
						modData[0] = xmlContent;
						AppLog.i(TAG, "xml:" + xmlContent);
						AppLog.i(TAG, "name:" + profileName);

						AppLog.i(TAG, "flag:" + flag);
						AppLog.i(TAG, "process profile [START]");
						EMDKResults results = profileManager.processProfile(
								profileName, ProfileManager.PROFILE_FLAG.SET, modData);
						AppLog.i(TAG, "process profile [END] ");
						if (results == null) {
							AppLog.i(TAG, "process profile [NULL] ");
						} else {
							AppLog.i(TAG,
									"process profile:"
											+ results.statusCode
											+ ":"
											+ results.extendedStatusCode
											+ ":"
											+ results.getStatusString());
						}
						JSONCursor cursor = new JSONCursor();
						// Tags the stored result with the file command id of this payload.
						cursor.put("fileCommandId", getPayload()
								.getFileCommandId());
						// Return code 0 marks success; any other status stores the
						// unspecified-error code and puts the status string after "another_error:"
						// in LAST_ERROR.
						if (results.statusCode == EMDKResults.STATUS_CODE.SUCCESS) {
							cursor.put("return_code", 0);
							CallEMDK.LAST_ERROR = null;
						} else {
							CallEMDK.LAST_ERROR = "another_error:" + results.getStatusString();
							cursor.put("return_code",
									MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
						}
						MDMWrapper
								.getInstance()
								.getDB()
								.upsert(Constants.Collections.Policies.toString(),
										Constants.Keys.ZebraCallback.toString(), cursor);
					} catch (Throwable e) {
						AppLog.e(TAG, "onOpened error", e);
						CallEMDK.LAST_ERROR = e.getMessage();
					} finally {
						// The manager is released in every outcome, including when processing
						// throws; a failure to release also overwrites LAST_ERROR.
						if (emDK != null) {
							try {
								emDK.release();

							} catch (Throwable e1) {
								AppLog.e(TAG, "onOpened error", e1);
								CallEMDK.LAST_ERROR = e1.getMessage();
							}
						}
					}
				}

				public void onClosed() {
				}

			});
			// Success here only means the EMDK request was issued; the profile result arrives
			// later through the database record.
			setSuccess(null);
		} else if (is("stop")) {
			setSuccess(null);

		} else {
			// Unrecognized operations are marked as an unknown function, with the not-supported
			// error code set on the payload.
			setFailure(ErrorTag.UnknownFunction);
			this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
		}
		return this;
	}
}
