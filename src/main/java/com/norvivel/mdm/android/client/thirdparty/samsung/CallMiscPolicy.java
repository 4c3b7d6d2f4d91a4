/*
 * Runs one miscellaneous device command through KNOX3: adding or clearing clipboard text, adding
 * or deleting a browser bookmark, or changing the lock screen string. Each branch passes the
 * policy's boolean result to mustBeTrue. There is no try block here, so any exception from KNOX3
 * or a policy reaches the code that called execute.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.net.Uri;

import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallMiscPolicy extends Call {
    public CallMiscPolicy(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        if (is("addClipboardTextData")) {
            final String text = this.getS("clip");
            boolean res = KNOX3.enterprise().getDeviceSecurityPolicy().addClipboardTextData(text);
            mustBeTrue(res);
        } else if (is("addWebBookmark")) {
            // The bookmark is added through the bitmap variant with a null bitmap; the uri and
            // title come straight from the payload strings.
            boolean res = KNOX3.enterprise().getBrowserPolicy().addWebBookmarkBitmap(
                    Uri.parse(this.getS("uri")),
                    getS("title"),
                    null);
            mustBeTrue(res);
        } else if (is("changeLockScreenString")) {
            boolean res = KNOX3.enterprise().getLockscreenOverlay().changeLockScreenString(getS("statement"));
            mustBeTrue(res);
        } else if (is("clearClipboardData")) {
            boolean res =
                    KNOX3.enterprise().getDeviceSecurityPolicy().clearClipboardData();
            mustBeTrue(res);
        } else if (is("deleteWebBookmark")) {
            boolean res = KNOX3.enterprise().getBrowserPolicy().deleteWebBookmark(
                    Uri.parse(this.getS("uri")),
                    this.getS("title")
            );
            mustBeTrue(res);
        }
        return this;
    }
}
