/*
 * Adds inventory parameters from SecurePIMHelper and then KioskHelper to one parameter set; an
 * encoding failure from either propagates to the caller.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.receivers.KioskHelper;
import com.norvivel.mdm.android.client.base.receivers.SecurePIMHelper;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;

import java.io.UnsupportedEncodingException;

class IntegrationsHelper {

    static public void add(HTTPURLParameter p) throws UnsupportedEncodingException {
        SecurePIMHelper.addToInventory(p);
        KioskHelper.addToInventory(p);
    }

}
