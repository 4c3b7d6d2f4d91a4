/*
 * Tells whether an activation URL differs from the one last stored and, if so, stores the new one.
 * With nothing stored yet, the empty default makes any non-empty URL a change. A repeat call with
 * the same URL returns false.
 */
package com.norvivel.mdm.android.client.ui;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

public class ActivationHelper {

  private static final String TAG = Constants.TAG_PREFFIX + "AH";

  public static boolean hasActivationChanged(String activationUrl) {
    ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
    String oldURL = db.getString(Constants.Keys.ActivationURL.toString(),"");
    if(!oldURL.equals(activationUrl)) {
      AppLog.i(TAG, "New activation URL detected");
      db.setString(Constants.Keys.ActivationURL.toString(),activationUrl);
      return true;
    }
    return false;
  }
}
