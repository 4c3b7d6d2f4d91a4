/*
 * Runs one remote call that manages secondary users through DevicePolicyManager, acting as the
 * device admin component; the call's function name selects the branch. The caller identifies users
 * by their UserManager serial number. Each single-user branch scans the secondary users for the
 * serial equal to the "userId" parameter and fails with NotFound if none matches. The username of
 * a created user is stored under "SEC_USER_NAME_" plus the serial, and both remove branches delete
 * that entry.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondaryUserCall extends Call {
    public SecondaryUserCall(Payload payload, JSONObject aCallJson, String signature, JSONObject body){
        super(payload, aCallJson, signature, body);
    }
    /**
     * The outcome is recorded on this call object through setSuccess, setFailure or mustBeTrue,
     * and the object itself is returned. Unknown function names record NoSuchMethodError.
     */
    @Override
    public Call execute() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cn = MDMDeviceAdminReceiver.getComponentName(getContext());
        if (isFunction("setLogoutEnabled")) {
            dpm.setLogoutEnabled(cn,getB("enabled"));
            return setSuccess(null);
        }else if (isFunction("stopAllSecondaryUsers")){
            List<UserHandle> secondaryUsers = dpm.getSecondaryUsers(cn);
            // The status returned by each stopUser is not checked, so success is recorded whatever
            // the individual results are.
            for(UserHandle ux : secondaryUsers) {
                dpm.stopUser(cn, ux);
            }
            return setSuccess(null);
        }else if (isFunction("logoutUser")) {
            dpm.logoutUser(cn);
            return setSuccess(null);
        }else if (isFunction("removeUser")){
            UserManager um = getContext().getSystemService(UserManager.class);
            List<UserHandle> secondaryUsers = dpm.getSecondaryUsers(cn);
            for(UserHandle ux : secondaryUsers){
                long serialNumber = um.getSerialNumberForUser(ux);
                long userId = getL("userId");
                // Example: userId 12 matches the user whose serial is 12. Its stored name entry is
                // deleted before removeUser is attempted, and the boolean result goes to
                // mustBeTrue.
                if (serialNumber == userId){
                     MDM.DB().remove("SEC_USER_NAME_" + serialNumber);
                    boolean result = dpm.removeUser(cn, ux);
                    mustBeTrue(result);
                    return this;
                }
            }
            return setFailure(ErrorTag.NotFound);
        }else if (isFunction("stopUser")){
            UserManager um = getContext().getSystemService(UserManager.class);
            List<UserHandle> secondaryUsers = dpm.getSecondaryUsers(cn);
            for(UserHandle ux : secondaryUsers) {
                long serialNumber = um.getSerialNumberForUser(ux);
                long userId = getL("userId");
                if (serialNumber == userId) {
                    int s = dpm.stopUser(cn, ux);
                    // stopUser returns a status code, and only USER_OPERATION_SUCCESS counts as
                    // true.
                    boolean result = (s == UserManager.USER_OPERATION_SUCCESS);
                    mustBeTrue(result);
                    return this;
                }
            }
            return setFailure(ErrorTag.NotFound);
        }else if (isFunction("switchUser")){
            UserManager um = getContext().getSystemService(UserManager.class);
            List<UserHandle> secondaryUsers = dpm.getSecondaryUsers(cn);
            for(UserHandle ux : secondaryUsers) {
                long serialNumber = um.getSerialNumberForUser(ux);
                long userId = getL("userId");
                if (serialNumber == userId) {
                    boolean result = dpm.switchUser(cn, ux);
                    mustBeTrue(result);
                    return this;
                }
            }
            return setFailure(ErrorTag.NotFound);
        }else if (isFunction("removeAllSecondaryUsers")){
            UserManager um = getContext().getSystemService(UserManager.class);
            List<UserHandle> secondaryUsers = dpm.getSecondaryUsers(cn);
            for(UserHandle ux : secondaryUsers) {
                long serialNumber = um.getSerialNumberForUser(ux);
                MDM.DB().remove("SEC_USER_NAME_" + serialNumber);
                // The removeUser result is not checked here, so the call reports success even if a
                // removal returns false.
                dpm.removeUser(cn, ux);
            }
            return setSuccess(null);
        }else if (isFunction("getSecondaryUsers")){
            UserManager um = getContext().getSystemService(UserManager.class);
            List<UserHandle> secondaryUsers = dpm.getSecondaryUsers(cn);
            // The result is a JSON array of serials, for example [{"id":10},{"id":11}], or "[]"
            // when there are no secondary users.
            JSONArray ar = new JSONArray();
            for(UserHandle ux : secondaryUsers) {
                long serialNumber = um.getSerialNumberForUser(ux);
                JSONObject uh = new JSONObject();
                uh.put("id", serialNumber);
                ar.put(uh);
            }
            return setSuccess(ar.toString());
        }else if (isFunction("createManagedUser")){
            try {
                Set<String> flags = dpm.getAffiliationIds(cn);
                // The affiliation set must be non-empty, because its first element goes into the
                // bundle below. The id stored under AffiliationId is reused, or a random UUID is
                // created and persisted, so later calls keep the same id.
                if (flags.isEmpty()) {
                    String uid = MDM.DB().getString(Constants.Keys.AffiliationId.name(), null);
                    if (uid==null) {
                        uid = UUID.randomUUID().toString();
                        MDM.DB().setString(Constants.Keys.AffiliationId.name(), uid);
                    }
                    flags.add(uid);
                    dpm.setAffiliationIds(cn, flags);
                }
                // These extras are handed to the new user on creation: the activation payload, the
                // primary user id and the affiliation id.
                PersistableBundle pb = new PersistableBundle();
                pb.putString("ENROLLMENT_PAYLOAD",getS("base64Activation"));
                pb.putString("PRIMARY_USER_ID",getS("primaryUserId"));
                pb.putString("AFFILIATION_ID_KEY",flags.iterator().next());

                String s1 = getS("startUserSessionMessage");
                String s2 = getS("stopUserSessionMessage");

                dpm.setStartUserSessionMessage(cn,s1);
                dpm.setEndUserSessionMessage(cn,s2);

                // Each bit comes from its boolean parameter. For example, ephemeral and
                // skipSetupWizard both true with leaveAllAppsEnabled false gives 0x03.
                int flag = 0x00;
                if (getB("ephemeral")) flag|=0x02;
                if (getB("leaveAllAppsEnabled")) flag|=0x10;
                if (getB("skipSetupWizard")) flag|=0x01;

                UserHandle u = dpm.createAndManageUser(cn, getS("username"), cn, pb, flag);
                dpm.setLogoutEnabled(cn,getB("logoutEnabled"));

                UserManager um = getContext().getSystemService(UserManager.class);
                // The returned serial becomes the "userId" that the other branches match against,
                // and it keys the stored username.
                long serialNumber = um.getSerialNumberForUser(u);

                MDM.DB().setString("SEC_USER_NAME_" + serialNumber, getS("username"));
                return setSuccess(""+serialNumber);
            }catch(UserManager.UserOperationException t){
                setFailure(ErrorTag.InvalidParameters, t.toString());
            }
        }else{
            setFailure(ErrorTag.NoSuchMethodError);
        }

        return this;
    }

}
