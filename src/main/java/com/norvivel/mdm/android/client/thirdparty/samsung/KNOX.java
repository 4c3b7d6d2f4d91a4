/*
 * Tracks the Knox container lifecycle as a KnoxStatus that is stored in encrypted storage as
 * "state|details". checkPeriodicOperation reads that state and the time it was last written,
 * applies timeouts, and moves the state forward by using the raw container status codes.
 * gatherParameters reports the Knox version, the license state and the container state to the
 * server as HTTP parameters. The remaining methods are thin wrappers around KNOX3 calls, and each
 * one turns a Throwable into false or a default value, because the Knox classes may be missing.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.norvivel.mdm.android.client.accespoints.StringUtility;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.ContainerPasswordPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.util.List;

public class KNOX {

    /**
     * Stored by name, so renaming a constant makes old stored values fail valueOf, and
     * getKnoxState then reads them as NotInitiated.
     */
    public enum KnoxStatus{
        WaitingForLicenseConfirmation,
        NotInitiated,
        ErrorActivatingLicense,
        CreatingContainer,
        ErrorCreatingContainer,
        TimeoutActivatingLicense,
        TryingToActivate,
        ContainerReady,
        ErrorActivatingContainer,
        ExceptionActivatingContainer,
        TimeoutActivatingContainer,
        Erased,
        ExceptionAccessingContainer,
        ErrorInvalidState,
        LicenseAccepted,
        ErrorNotSupported,
        ContainerLocked
    }

    public enum LicenseActivationState {
        NotInitiated
    }

    private static final String TAG = Constants.TAG_PREFFIX +   "KNOX" ;

    private static final String KNOX_INSTALLATION = "KnoxInstallation";

    /**
     * Both timeouts are in seconds: 86400 (one day) for license confirmation and 7200 (two hours)
     * for container creation.
     */
    private static final int TIMEOUT_LICENSE_ACTIVATION = 24 * 3600;
    private static final int TIMEOUT_CREATING_CONTAINER = 2 * 3600 ;

    public static EnterpriseDeviceManager getEnteprisePolicy(Context aContext){
        return KNOX3.enterprise();
    }

    public static boolean isAppInstalledInContainer(String aUid){
        return KnoxCompatibilityLayer.getApplicationPolicy(null, ApplicationContext.getContext()).getApplicationName(aUid) != null;
    }

    /**
     * A null aDetails is stored as the text "null", for example "TryingToActivate|null". Only the
     * part before "|" is read back.
     */
    public static void setKnoxState(KnoxStatus aState, String aDetails) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(KNOX_INSTALLATION, aState.toString() + "|" + aDetails);
        AppLog.d(TAG, "setKnoxState("+aState+","+aDetails+")");
    }

    /**
     * Has a side effect: it refreshes lastKnoxInstallationTime from the stored object's update
     * time. It returns NotInitiated when nothing is stored or the stored name does not parse.
     */
    public static KnoxStatus getKnoxState() {
        NoSQLObject lSt = ThreadSafeEncryptedNoSQLStorage.getInstance().getObject(KNOX_INSTALLATION);
        if (lSt == null) {
            return KnoxStatus.NotInitiated;
        }
        try {
            lastKnoxInstallationTime = lSt.getUpdatedAt();
            String[] lParts = StringUtility.split(lSt.getValue(), "|");
            return KnoxStatus.valueOf(lParts[0]);
        }catch(Exception e){
            AppLog.e(TAG, e.getMessage(), e);
            return KnoxStatus.NotInitiated;
        }
    }

    /**
     * Set only by getKnoxState, so any timeout check must call getKnoxState first to get the time
     * for the current state.
     */
    private static long lastKnoxInstallationTime;

    /**
     * Expected to run periodically. Each call moves the state at most one step, and any Throwable,
     * including a missing Knox library, is only logged.
     */
    public static void checkPeriodicOperation(MDMWrapper aWrapper) {
        try {
            KnoxStatus lCurrentState = getKnoxState();
            // Current time in seconds, compared against the timeout constants. For example,
            // entering WaitingForLicenseConfirmation and checking 90000 seconds later exceeds
            // 86400 and times out.
            Long lNow = System.currentTimeMillis() / 1000;
            switch (lCurrentState) {
                case WaitingForLicenseConfirmation:
                    if (lNow - lastKnoxInstallationTime > TIMEOUT_LICENSE_ACTIVATION) {
                        AppLog.w(TAG, "Timeout for activating license");
                        setKnoxState(KnoxStatus.TimeoutActivatingLicense, null);
                    }
                    break;
                case CreatingContainer:
                    if (lNow - lastKnoxInstallationTime > TIMEOUT_CREATING_CONTAINER) {
                        AppLog.w(TAG, "Timeout for activating license");
                        setKnoxState(KnoxStatus.TimeoutActivatingLicense, null);
                    } else {
                        // Within the two-hour window, the container status is polled again on
                        // every run until a terminal state is written.
                        checkIfContainerIsReady(aWrapper);
                    }
                    break;
                case TryingToActivate:
                    if (lNow - lastKnoxInstallationTime > TIMEOUT_CREATING_CONTAINER) {
                        AppLog.w(TAG, "Timeout for activating license");
                        setKnoxState(KnoxStatus.TimeoutActivatingContainer, null);
                    }
                    break;
                // Any state without its own case, including terminal and error states, falls
                // through to re-checking the live container.
                default:
                    checkInternalContainerState(aWrapper);
                    break;
            }
        }catch(Throwable e) {
            /**
             * If there is no Knox, we get a throwable
             */
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * Brings the stored state in line with the live container. Work profiles and device owners are
     * skipped. A device with no container counts as LicenseAccepted. Status codes other than those
     * in the switch leave the state unchanged.
     */
    private static void checkInternalContainerState(MDMWrapper aWrapper){
        if(AFWHelper.isWorkProfile(aWrapper.getAppContext())){
            // there is no Knox in the work profile, therefore exiting
            return;
        }
        if(AFWHelper.isDeviceOwner(aWrapper.getAppContext())){
            // will not work
            return;
        }

        KnoxStatus prevStatus = getKnoxState();

        // The state is written only when it differs, so repeated runs do not rewrite the same
        // value.
        if( !KNOX3.hasKnoxContainer() ){
            if(prevStatus != KnoxStatus.LicenseAccepted){
                setKnoxState(KnoxStatus.LicenseAccepted, null);
            }
            return;
        }
        try {
            int lStatus;
            KnoxContainerManager lContainer = KNOX3.container();
            if(lContainer == null){
                setKnoxState(KnoxStatus.ExceptionAccessingContainer, "no_access");
                return;
            }
            lStatus = lContainer.getStatus();
            AppLog.i(TAG, "prevStatus=" + prevStatus +
                    ",internalStatus=" + lStatus);
            // raw container status codes as returned by KnoxContainerManager.getStatus()
            switch (lStatus) {
                case 95:
                    // Both branches end in ContainerLocked, unless it is already stored; the
                    // warning is logged only on the transition from ContainerReady.
                    if(prevStatus == KnoxStatus.ContainerReady) {
                        setKnoxState(KnoxStatus.ContainerLocked, null);
                        AppLog.w(TAG, "Container is locked.");
                    } else {
                        if(prevStatus != KnoxStatus.ContainerLocked) {
                            setKnoxState(KnoxStatus.ContainerLocked, null);
                        }
                    }
                    break;
                case 90:
                case 91:
                    if(prevStatus != KnoxStatus.ContainerReady) {
                        setKnoxState(KnoxStatus.ContainerReady, null);
                        AppLog.w(TAG, "Container is now ready again");
                    }
                    break;
                case 93:
                case 96:
                    // The raw code is kept as details so the exact invalid state can be seen
                    // later.
                    setKnoxState(KnoxStatus.ErrorInvalidState, ""+lStatus);
                    break;
                case -1:
                case 94:
                    setKnoxState(KnoxStatus.Erased, null);
                    break;
            }
        } catch (Throwable e) { // must use throwable, the other modules may not exist.
            AppLog.e(TAG, e.getMessage());
            setKnoxState(KnoxStatus.ExceptionAccessingContainer, e.getMessage());
        }
    }

    /**
     * Used while the state is CreatingContainer. -1 and 94 are treated as creation failures. 90,
     * 91, 95 and 96 lead to an activation attempt. Any other code leaves CreatingContainer stored,
     * so a later run checks again.
     */
    private static void checkIfContainerIsReady(MDMWrapper aWrapper) {
        if( !KNOX3.hasKnoxContainer() ){
            return;
        }
        int lStatus;
        try {
            lStatus = getStatus();
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
            return;
        }
        AppLog.i(TAG, "KNOX container status = " + lStatus);
        switch( lStatus) {
            case -1:
            case 94:
                setKnoxState(KnoxStatus.ErrorCreatingContainer, ""+lStatus);
                break;
            case 90:
            case 91:
            case 95:
            case 96:
                // TryingToActivate is written before the pause, so a run that overlaps this one
                // goes to the TryingToActivate timeout branch instead of starting a second
                // activation.
                setKnoxState(KnoxStatus.TryingToActivate, null);
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; activation still goes ahead after an
                    // interrupted wait.
                    Thread.currentThread().interrupt();
                }
                activateContainer(aWrapper);
                break;
        }
    }

    /**
     * Throws if KNOX3.container() returns null or the Knox classes are missing; each caller in
     * this class catches the exception.
     */
    static int getStatus() {
        return KNOX3.container().getStatus();
    }

    /**
     * Reads the status again after the wait. Code 96 is treated as a failed activation; any other
     * code marks the container ready and forces a server connection so the new state is reported.
     */
    private static void activateContainer(MDMWrapper aWrapper){
        try {
            if (96 == getStatus()) {
                setKnoxState(KnoxStatus.ErrorActivatingContainer, null);
            } else {
                setKnoxState(KnoxStatus.ContainerReady, null);
                // turning on the connection:
                MDMWrapper.forceConnection(aWrapper.getAppContext(), PeriodicScheduler.Source.OnContainerReady, false);
            }
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
            setKnoxState(KnoxStatus.ExceptionActivatingContainer, e.getMessage());
            return;
        }
        AppLog.i(TAG, "KNOX activating container");
    }

    /**
     * Attestation values are added only on Samsung devices, and any failure there is ignored. When
     * no Knox SDK version is available, only knox_version=not_supported is sent, and the license
     * and state are skipped.
     */
    public static void gatherParameters(HTTPURLParameter aParam, Context aContext) {
        AppLog.d(TAG, "gatherParameters[BEGIN]");
        try {
            if (isSamsungDevice()) {
                AttestationHelper.Status lStatus = AttestationHelper.getStatus();
                if (lStatus != null) {
                    aParam.addParameter("attestation_status", lStatus.name());
                    String lInfo = AttestationHelper.getLastResult();
                    if (lInfo != null) {
                        aParam.addParameter("attestation_info", lInfo); 
                    }
                }
            }
        } catch (Throwable e) {
        }

        try {
            try {
                String sdkVersion = KNOX3.getSDKVersionString();
                if( sdkVersion != null ){
                    aParam.addParameter("knox_version",
                            "KNOX_ENTERPRISE_SDK_VERSION_"+sdkVersion);
                }else{
                    aParam.addParameter("knox_version","not_supported");
                    return;
                }
            } catch (Throwable e) {
                aParam.addParameter("knox_version","not_supported");
                return;
            }

            addKnoxLicense(aParam);
            // 0 is the internal state that is reported unless a live status is read.
            addKnoxStateValues(aParam, aContext, 0);
        }
        catch (Throwable e1) {
            AppLog.w(TAG, "No KNOX");
        } finally {
            AppLog.d(TAG, "gatherParameters[END]");
        }
    }

    /**
     * In a work profile, ContainerReady is reported whenever any container exists, and
     * knox_internal_state is not added. Otherwise a stored ContainerReady is checked against the
     * device: a missing container is reported as Erased (this is not saved), and a failed read is
     * reported as 95.
     */
    private static void addKnoxStateValues(HTTPURLParameter aParam, Context aContext, int aKnoxInternalState) throws Exception {
        KnoxStatus lMyState = getKnoxState();
        if(AFWHelper.isWorkProfile(aContext)){
            List<Integer> lCont = KnoxContainerManager.getContainers();
            if(lCont == null || lCont.size() == 0){
                aParam.addParameter("knox_state", lMyState.toString());
                return;
            }else{
                aParam.addParameter("knox_state", KnoxStatus.ContainerReady.toString());
            }
        } else {
            try {
                if (lMyState != null && lMyState == KnoxStatus.ContainerReady) {
                    if( !KNOX3.hasKnoxContainer() ){
                        lMyState = KnoxStatus.Erased;
                    }else {
                        aKnoxInternalState = getStatus();
                        addApplicationInventory( aParam );
                    }
                }
            } catch (Throwable e) {       //_MUST_ use throwable
                AppLog.w(TAG, "Trying to get internal state:" + e.getMessage());
                aKnoxInternalState = 95;
            } finally {
                // The finally block ensures both parameters are sent even when reading the status
                // fails.
                aParam.addParameter("knox_internal_state", "" + aKnoxInternalState);
                if (lMyState != null) {
                    aParam.addParameter("knox_state", lMyState.toString());
                }
            }
        }
    }

    private static void addApplicationInventory(HTTPURLParameter aParam){
        // no application inventory is added
    }

    /**
     * Only positive values are sent. licenseValidated stores 1, and 0 (the default) means no
     * parameter is added.
     */
    private static void addKnoxLicense(HTTPURLParameter aParam) throws Exception{
        long lKnoxLicenseState = ThreadSafeEncryptedNoSQLStorage.getInstance().getLong(SharedStorageUID.Names.KnoxLicenseState.toString(), 0);
        if (lKnoxLicenseState > 0) {
            aParam.addParameter("knox_license_state", "" + lKnoxLicenseState);
        }
    }

    /**
     * Returns false on any Throwable, including a null container or missing Knox classes.
     */
    public static boolean lockDevice(MDMWrapper aWrapper) {
        try {
            return KNOX3.container().lock();
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
        return false;
    }

    public static boolean unlockDevice(MDMWrapper aWrapper) {
        try {
            return KNOX3.container().unlock();
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Any missing or unparsable stored name falls back to NotInitiated, which is the enum's only
     * value.
     */
    public static LicenseActivationState getLicenseActivationState() {
        LicenseActivationState lSt = LicenseActivationState.NotInitiated;

        try {
            String lLicenseActivationState = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(SharedStorageUID.Names.KNOX_LicenseActivationState.toString(), lSt.toString());
            lSt = LicenseActivationState.valueOf(lLicenseActivationState);
            return lSt;
        } catch (Exception e) {

        }
        return lSt;
    }

    public static void setLicenseActivationState(LicenseActivationState aLicenseActivationState) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(SharedStorageUID.Names.KNOX_LicenseActivationState.toString(), aLicenseActivationState.toString());
    }

    public static boolean isCompatibleWithKnox(Context aContext){
        return KNOX3.isCompatibleWithKnox();
    }

    /**
     * Only logs the result. When both policies are given, the result from aPasswordPolicy replaces
     * the one from the container policy.
     */
    public static void checkIsPasswordIsEnough(ContainerPasswordPolicy aContainerPolicy, BasePasswordPolicy aPasswordPolicy){
        boolean lContainerHasPasswordComplaint=false;
        if(aContainerPolicy != null) {
            lContainerHasPasswordComplaint = aContainerPolicy.isActivePasswordSufficient();
        }
        if(aPasswordPolicy!= null) {
            lContainerHasPasswordComplaint = aPasswordPolicy.isActivePasswordSufficient();
        }
        AppLog.i(TAG, "KNOX Password Policy is compliant ="+ lContainerHasPasswordComplaint);
    }

    /**
     * Returns true only when KNOX3.container() throws; a null return counts as false.
     */
    public static boolean verifyNoOtherContainers(Context aContext) {
        try {
            KNOX3.container();
            return false;
        }catch(Throwable T){
            return true;
        }
    }

    public static long getLastAppUpdateTimeInContainer(){
        long lLastUpdateTime = -1L;
        return lLastUpdateTime;

    }


    public static void licenseValidated() {
        ThreadSafeEncryptedNoSQLStorage.getInstance().putLong(SharedStorageUID.Names.KnoxLicenseState.toString(), 1);
    }

    /**
     * Matches the manufacturer case-insensitively; any failure, including a null manufacturer,
     * gives false.
     */
    public static boolean isSamsungDevice(){
        try{
            Context lWork = ApplicationContext.getContext();
            String lManufacturer = new MDMDeviceInfo(lWork).getManufacturer();
            return lManufacturer.equalsIgnoreCase("samsung");
        }catch (Throwable e){
            return false;
        }
    }

    public static boolean installApp(Context aContext, String aPackageName) {
        try {
            boolean lResult = KNOX3.enterprise().getApplicationPolicy().installApplication(aPackageName, false);
            AppLog.i(TAG, "KNOX.installApp " + aPackageName + "=" + lResult);
            return lResult;
        } catch (Throwable lThrowable) {
            // the Knox classes may be missing on this device
            return false;
        }
    }
}
