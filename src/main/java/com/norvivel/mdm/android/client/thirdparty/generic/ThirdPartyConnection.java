/*
 * Binds to a service in another app by package and class name and sends it JSON messages through a
 * Messenger. onStart asks for the bind, and the inner ServiceConnection callback later supplies
 * the Messenger and marks the connection bound. sendMessage delivers only between that callback
 * and onStop or a disconnect. onStop releases the binding only if bindService accepted it.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norvivel.android.shared.RemoteJSON;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import org.json.JSONObject;

class ThirdPartyConnection {
	
	private final static String TAG = Constants.TAG_PREFFIX+"ThirdPartyConn";
	
	private final Context parent;
	private final String appPackage;
	private final String className;
	private Messenger messenger = null;
	private ServiceConnection connection;
	
	/**
	 * isBound follows the service callbacks, while isBindRequested records what bindService
	 * returned. Right after onStart the first can still be false, so a sendMessage made at once is
	 * dropped with a warning.
	 */
	private boolean isBound = false;
	private boolean isBindRequested = false;

	public ThirdPartyConnection(Context parent, String appPackage, String className) {
		this.parent = parent;
		this.appPackage = appPackage;
		this.className = className;
		
		onCreate();
	}

	private void onCreate() {
		connection = new RemoteServiceConnection();
	}
	
	public void onStart() {
		try {
			AppLog.d(TAG, "Attempting:"+appPackage);
			if ( parent != null ) { 
				Intent intent = new Intent();
				intent.setClassName(appPackage, className);
				// bindService returns false when the target service cannot be found or bound, and
				// onStop then skips unbinding.
				isBindRequested = parent.bindService(intent, connection, Context.BIND_AUTO_CREATE);
				AppLog.d(TAG, "onStart:: Binding service");
			}
		}  catch (Exception e) {
			AppLog.w(TAG,e.getMessage());
		}
	}

	public void onStop() {
		if ( isBindRequested ) {
			parent.unbindService(connection);
			isBindRequested = false;
			isBound = false;
			AppLog.d(TAG, "onStop:: Unbinding service");
		}
	}
	
	/**
	 * Wraps the payload in an envelope whose answerTo block gives this app's package, the class
	 * name of its ThirdPartyService receiver and the given source, for replies to be addressed.
	 */
	public void sendMessage(final String payload, final String source) {
		if (isBound) {
			try {
				JSONObject message = new JSONObject();
				JSONObject answerTo = new JSONObject();
				message.put("payload", payload);
				message.put("answerTo", answerTo);
				answerTo.put("packageName", parent.getPackageName());
				answerTo.put("className", parent.getPackageName() + ".base.receivers.ThirdPartyService");
				answerTo.put("source", source);
				sendBasicMessage(message);
			} catch (Exception e) {
				AppLog.d(TAG, e.getLocalizedMessage());
			}
		} else {
			AppLog.w(TAG,"Not able to send, unbound");
		}
	}
	
	private void sendBasicMessage(JSONObject message) throws RemoteException {
		final Message msg = Message.obtain();
		AppLog.d(TAG,"Sending ["+message.toString()+"]");
		final Bundle bundle = new Bundle();
		// The JSON travels as its string form, inside a serializable RemoteJSON under the
		// "payload" bundle key.
		bundle.putSerializable("payload", new RemoteJSON(message.toString()));
		msg.setData(bundle);
		messenger.send(msg);
	}
	
	private class RemoteServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			messenger = new Messenger(service);
			isBound = true;
			AppLog.d(TAG, "Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Until the service reconnects, sendMessage drops messages.
			messenger = null;
			isBound = false;
			AppLog.d(TAG, "Disconnected");
		}
	}
}
