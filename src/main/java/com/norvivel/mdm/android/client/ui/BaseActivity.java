/*
 * Base for activities that need the MDMWrapper singleton and its encrypted storage; getDB goes
 * through getW, which is synchronized on the activity.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;

import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

public abstract class BaseActivity  extends Activity {

    public ThreadSafeEncryptedNoSQLStorage getDB(){
        MDMWrapper w = getW();
        return w.getDB();
    }
    synchronized MDMWrapper getW() {
        return MDMWrapper.getInstance();
    }

}
