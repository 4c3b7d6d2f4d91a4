/*
 * Routes a payload request by its major key, compared case-insensitively, to one of four call
 * handlers and returns the call that handler executes, or null for any other key. The major key is
 * recorded as the current package before dispatch, so it is set even when no handler matches.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.content.Context;

import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class AFWPayload extends Payload {

    public AFWPayload(Context ctx, JSONObject request, MDMWrapper mdm) {
        super(ctx, request, mdm);
    }

    @Override
    public Call process(JSONObject json, String majorKey, String minorKey, JSONObject parameters) throws Exception {
        setCurrentPackage(majorKey);
        if ( majorKey.equalsIgnoreCase( "afw.basic.functions"))
            return new CallBasicFunctions(this, json, minorKey, parameters).execute();

        if ( majorKey.equalsIgnoreCase( "secondary.user.management") )
            return new SecondaryUserCall(this, json, minorKey, parameters).execute();

        if ( majorKey.equalsIgnoreCase( "esim" ) )
            return new Esim(this, json, minorKey, parameters).execute();

        if ( majorKey.equalsIgnoreCase( "cope") )
            return new CallCompanyOwnedPersonallyEnabledFunctions(this, json, minorKey, parameters).execute();

        return null;
    }
}
