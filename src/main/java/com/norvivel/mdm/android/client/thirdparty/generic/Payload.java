/*
 * Runs a batch of device-management actions from a JSON task document and collects one result
 * object per action. fromName picks the payload class from a vendor name, and execute walks the
 * "actions" array. Each action is sent through process to a Call subclass chosen by its "package"
 * field, and that Call's built result is appended to the array held inside getResults(). Failures
 * become result entries instead of stopping the batch. The payload keeps state that calls can
 * read: the current action and package, the last message, an async status and the latest non-zero
 * error code.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.app.Activity;
import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWPayload;
import com.norvivel.mdm.android.client.thirdparty.huawei.HuaweiPayload;
import com.norvivel.mdm.android.client.thirdparty.samsung.SafePayload;
import com.norvivel.mdm.android.client.thirdparty.zebra.ZebraPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payload {
	protected static final String TAG = Constants.TAG_PREFFIX + "PYLD";
	private final Context context;
	private final JSONObject tasks;
	private final JSONObject results;
	private final JSONArray action_results;
	private MDMWrapper wrapper;
	private JSONObject currentAction;
	private String currentPackage;
	private String mode;
	private String target;
	private String name;
	private Activity callingActivity;

	private int fileCommandId;

	/*
	 * Errors are kept simple: the latest non-zero error code set is used to
	 * determine the overall status of the command executed.
	 */
	private int errorCode = 0;
	private Async asyncStatus;
	private String lastMessage;

	public enum Async {
		ESIM_DOWNLOAD,
		KNOX_LICENSE_WAIT,
		WAIT_USER_APP_INSTALL,
		ESIM_DELETION
	}

	public final static String ESIM_ESIM_DOWNLOAD = "Waiting for eSIM download";
	public final static String ESIM_DELETION_MESSAGE = "Waiting for eSIM deletion";

	/**
	 * Puts action_results inside results at once, so every result that executeAsArray appends
	 * later shows up through getResults() without a second put.
	 */
	protected Payload(final Context context, final JSONObject tasks, final MDMWrapper wrapper) {
		this.setWrapper(wrapper);
		this.context = context;
		this.tasks = tasks;
		this.results = new JSONObject();
		this.action_results = new JSONArray();

		try {
			results.put("action_results", action_results);
		} catch (JSONException e) {
			this.setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
			e.printStackTrace();
		}
	}


	/**
	 * Maps a payload name to its implementation, and the three Samsung names share one class. Any
	 * other name, such as "unknown-mdm", matches no case and the method returns null, so callers
	 * must check the result before calling execute.
	 */
	public static Payload fromName(String payloadName, MDMWrapper wrapper, final JSONObject payload) {
		Payload policy = null;

		switch (payloadName) {
			/*
		 * Default implementation, not bound to a specific device vendor.
		 */
			case "generic-mdm": {
				policy = new Payload(wrapper.getAppContext(), payload,wrapper);
				policy.setName(payloadName);
				break;
			}

			case "samsung-mdm":
			case "samsung-knox":
			case "samsung-safe": {
				policy = new SafePayload(wrapper.getAppContext(), payload,wrapper);
				policy.setName(payloadName);
				break;
			}

			case "afw": {
				policy = new AFWPayload(wrapper.getAppContext(), payload,wrapper);
				policy.setName(payloadName);
				break;
			}

			case "zebra-mdm": {
				policy = new ZebraPayload(wrapper.getAppContext(), payload,wrapper);
				policy.setName(payloadName);
				break;
			}

			case "huawei-mdm": {
				policy = new HuaweiPayload(wrapper.getAppContext(), payload,wrapper);
				policy.setName(payloadName);
				break;
			}

		}

		return policy;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Zero is ignored, so a later success never clears an earlier failure: setting 5 then 0 leaves
	 * 5, while setting 5 then 7 leaves 7.
	 */
	public void setErrorCode(final int errorCode) {
		if (errorCode!=0) {
			this.errorCode = errorCode;
		}
	}

	public void execute() throws Exception {
		executeAsArray();
	}

	private void executeAsArray() throws Exception {
		// opt returns null when the key is absent, which leaves results with an empty
		// action_results array. A value under "actions" that is not an array throws
		// ClassCastException out of execute.
		final JSONArray array = (JSONArray) this.tasks.opt("actions");
		if (array==null) {
			return;
		}
		for (int i=0;i<array.length();i++) {
			// Each element must be a JSONObject. Otherwise the cast throws here, outside the try,
			// and the remaining actions are not run.
			final JSONObject action = (JSONObject) array.get(i);
			JSONObject result = null;

			try {
				result = executeSingleAction(action);
				action_results.put(result);
			} catch (Exception e) {
				// Reached when getString finds no "package" or "function", or when building the
				// result throws. The entry then carries the exception text, and the payload error
				// code is set to the unspecified value.
				result = new JSONObject();
				result.put("ref", action.optString("ref"));
				result.put("status", "error");
				result.put("message", e.toString());
				this.action_results.put(result);
				this.setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
			}

			if (Release.VERBOSE) {
				AppLog.d(TAG,getName()+" [++] INPUT "+action+" ==> "+result);
			}
		}
	}

	private JSONObject executeSingleAction(final JSONObject action) throws Exception {
		JSONObject parameters = null;
		setCurrentAction(action);
		Call call = null;

		// The action object is changed in place: it gets the payload name under documentName
		// unless it already has one, and the verbose log in executeAsArray prints the changed
		// object.
		if (!action.has("documentName")) {
			action.put("documentName",getName());
		}

		final JSONObject result = new JSONObject();
		final String ref = action.optString("ref");
		String clientPackage = action.getString("package");
		final String function = action.getString("function");

		result.put("ref", ref);

		// A missing "parameters" key, or a value that is not an object, yields an empty object, so
		// every Call receives non-null parameters.
		try {
			parameters = (JSONObject) action.get("parameters");
		} catch (Exception e) {
			parameters = new JSONObject();
		}

		// Every Throwable from process becomes a failed Call tagged by its kind. A class or method
		// that is missing at runtime therefore becomes an error result instead of ending the
		// batch.
		try {
			call = process(result, clientPackage, function, parameters);
		} catch (NoClassDefFoundError e) {
			call = new Call(this, result, function, parameters);
			call.setFailure(Call.ErrorTag.NoClassDefFoundError, e.toString());
		} catch (NoSuchMethodError e) {
			call = new Call(this, result, function, parameters);
			call.setFailure(Call.ErrorTag.NoSuchMethodError, e.toString());
		} catch (Exception e) {
			show(e);
			call = new Call(this, result, function, parameters);
			call.setFailure(Call.ErrorTag.Exception, e.toString());
		} catch (Throwable e) {
			// Make sure that catch any failure
			show(e);
			call = new Call(this, result, function, parameters);
			/* a bad failure... */
			call.setFailure(Call.ErrorTag.SevereException, e.toString());
		}

        // process returns null when no branch matches the package, so a package named "Foo" gives
        // a result tagged InvalidPackage.
        if (call==null) {
            call = new Call(this,result,function,parameters);
            call.setFailure(Call.ErrorTag.InvalidPackage);
        }

        // Overwritten on every action, so after execute it holds the message of the last action
        // that reached this point.
        this.setLastMessage(call.getMessage());

        return call.buildResult();
	}

	private void show(Throwable e) {
		AppLog.e(TAG,e.getMessage(),e);
	}

	/**
	 * Package names are compared without regard to case, so "policymanagement" reaches
	 * CallPolicyManagement. Because the method is protected, subclasses can override it to handle
	 * further packages. The package is recorded before dispatch so that calls can read it through
	 * getCurrentPackage.
	 */
	protected Call process(final JSONObject result, final String clientPackage, String function,
			JSONObject parameters) throws Exception {

		setCurrentPackage(clientPackage);
		AppLog.i(TAG,"At Payload [" + clientPackage + "]");

		if (clientPackage.equalsIgnoreCase("PolicyManagement")) {
			return new CallPolicyManagement(this,result, function, parameters).execute();
		} else if (clientPackage.equalsIgnoreCase("ConnectivityPolicy")) {
			return new CallConnectivityPolicy(this,result,function,parameters).execute();
		} else if (clientPackage.equalsIgnoreCase("ThirdPartyApp")) {
			return new CallThirdPartyApp(this,result,function,parameters).execute();
		} else if (clientPackage.equalsIgnoreCase("ManagedUsers")) {
			return new CallManagedUsers(this,result,function,parameters).execute();
		}
		
		return null;
	}

	/***
	 * Getters and Setters
	 ***/
	public JSONObject getResults() {
		return results;
	}

	public Context getContext() {
		return this.context;
	}

	public MDMWrapper getWrapper() {
		return wrapper;
	}

	private void setWrapper(MDMWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JSONObject getCurrentAction() {
		return currentAction;
	}

	private void setCurrentAction(JSONObject currentAction) {
		this.currentAction = currentAction;
	}

	public String getCurrentPackage() {
		return currentPackage;
	}

	protected void setCurrentPackage(String currentPackage) {
		this.currentPackage = currentPackage;
	}

	public int getFileCommandId() {
		return fileCommandId;
	}

	public void setFileCommandId(int fileCommandId) {
		this.fileCommandId = fileCommandId;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public Activity getCallingActivity() {
		return callingActivity;
	}

	public void setCallingActivity(Activity callingActivity) {
		this.callingActivity = callingActivity;
	}

	public void setAsyncStatus(Async asyncStatus) {
		this.asyncStatus = asyncStatus;
	}

	public Async getAsyncStatus() {
		return this.asyncStatus;
	}

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessage() {
        return lastMessage;
    }
}
