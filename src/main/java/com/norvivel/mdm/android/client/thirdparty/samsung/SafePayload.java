/*
 * Turns Samsung Knox management actions into executed calls for one payload. The constructor first
 * lets the base Payload set up, then gathers a KNOXTransparency snapshot from the wrapper's
 * database and context. Handlers receive the payload and can read that snapshot later through
 * getTransparency. Each process call records the target class as the current package and gives
 * KnoxCompatibilityLayer the first chance to handle it. Otherwise it matches the class name,
 * ignoring case, against a fixed table and runs the matching handler's execute. A null result
 * means nothing here claimed the action.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.CallThirdPartyApp;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class SafePayload extends Payload {

    /**
     * Set once in the constructor and never replaced afterwards, so every process call on this
     * payload sees the same snapshot.
     */
    private KNOXTransparency transparency;


    public SafePayload(final Context context, final JSONObject items, final MDMWrapper mdm) {
        super(context, items, mdm);
        // Runs after super() because it reads the database and context through getWrapper() and
        // getContext() from the base class.
        setTransparency(KNOXTransparency.gather(getWrapper().getDB(), getContext()));
    }

    /**
     * Handlers built by process get this payload as their first argument, and this getter is how
     * they can reach the shared snapshot.
     */
    public KNOXTransparency getTransparency() {
        return transparency;
    }

    private void setTransparency(KNOXTransparency transparency) {
        this.transparency = transparency;
    }

    @Override
    public Call process(
            final JSONObject action,
            final String classObject,
            final String methodName,
            final JSONObject parameters)
            throws Exception {
        // Stored before any dispatch, so the current package already names this action's class
        // while either the compatibility layer or a handler below is running.
        setCurrentPackage(classObject);
        // A non-null result from the compatibility layer returns at once. A class it handles
        // therefore never reaches the table below, even if that class also appears there.
        Call call = KnoxCompatibilityLayer.process(this, action, classObject, methodName, parameters);
        if (call != null) {
            return call;
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.ExchangeAccountPolicy")) {
            return new CallExchangeAccountPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.kioskmode.KioskMode")) {
            return new CallKioskMode(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("ThirdPartyApp")) {
            return new CallThirdPartyApp(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.ApplicationPolicy")) {
            // The timestamp is written through MDMWrapper.getInstance() rather than this payload's
            // wrapper. It is written before execute runs, so the change time is recorded even if
            // the handler then throws.
            MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());
            return new CallApplicationPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.ApplicationPermissionControlPolicy")) {
            return new CallApplicationPermissionControlPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.SecurityPolicy")) {
            return new CallSecurityPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.WifiPolicy")) {
            return new CallWifiPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("com.sec.enterprise.knox.billing.EnterpriseBillingPolicy")) {
            return new CallBillingPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("com.sec.enterprise.knox.container.RCPPolicy")) {
            return new CallRCPPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.lso.LockscreenOverlay")) {
            return new CallScreenLockOverlay(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.PhoneRestrictionPolicy")) {
            return new CallPhoneRestrictionPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("LogManager")) {
            return new CallLogManager(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("AuditLog")) {
            return new CallAuditLog(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.VpnPolicy")) {
            return new CallVpnPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.RoamingPolicy")) {
            return new CallRoamingPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.MiscPolicy")) {
            return new CallMiscPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.BrowserPolicy")) {
            return new CallBrowserPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.LocationPolicy")) {
            return new CallLocationPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.ApnSettingsPolicy")) {
            return new CallApnSettingsPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.PasswordPolicy")) {
            return new CallPasswordPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.DeviceInventory")) {
            return new CallDeviceInventory(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.NtpInfo")) {
            return new CallKnoxTimeProtocol(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.RestrictionPolicy")) {
            return new CallRestrictionPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.FirewallPolicy") || classObject.equalsIgnoreCase("com.sec.enterprise.firewall")) {
            return new CallFirewallPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.EmailPolicy")) {
            return new CallEmailPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.debug")) {
            return new CallDebugPolicy(this, action, methodName, parameters).execute();
        } else if (classObject.equalsIgnoreCase("android.app.enterprise.BluetoothPolicy")) {
            return new CallBluetoothPolicy(this, action, methodName, parameters).execute();
        } else {
            // Null reports that neither the compatibility layer nor the table recognised
            // classObject. Any exception from a handler's execute propagates out of process
            // instead.
            return null;
        }
    }
}
