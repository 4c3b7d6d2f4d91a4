/*
 * Applies container application commands to the policy object fetched from KNOX3, picking one
 * branch by the command name checked through is(). Single-package commands (start, stop, enable,
 * disable, uninstall, and adding to or removing from the install whitelist) read packageName and
 * pass the policy's boolean result to mustBeTrue. The execution, installation, clearCache and
 * clearData branches rewrite a whole set of packages from list parameters and then call
 * setSuccess(null). Inside those four branches an Exception maps to ErrorTag.Exception and any
 * other Throwable to SevereException; anything thrown elsewhere reaches the outer catch. A command
 * matching no branch returns this without this method setting success or failure.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.ContainerApplicationPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CallKnoxContainerApplicationPolicy extends Call {


    public CallKnoxContainerApplicationPolicy(Payload payload,
                                              JSONObject config,
                                              String uid,
                                              JSONObject params) {
        super(payload, config, uid, params);
    }


    @Override
    public Call execute() {
        try {

            // The policy is fetched before any command is matched, so if this throws, the outer
            // catch records it even for a command that no branch handles.
            ContainerApplicationPolicy containerApplicationPolicy = KNOX3.getContainerApplicationPolicy();

            if (is("startApp")) {
                // Start and stop go through helpers that choose a path by Knox version; when
                // neither version check holds, the helper makes no call.
                CallKnoxContainerApplicationPolicy.this.startApplication(containerApplicationPolicy);
                return this;
            }

            if (is("stopApp")) {
                CallKnoxContainerApplicationPolicy.this.stopApplication(containerApplicationPolicy);
                return this;
            }

            if (is("enableApp")) {
                mustBeTrue(containerApplicationPolicy.setEnableApplication(this.getS("packageName")));
                return this;
            }
            if (is("disableApp")) {
                mustBeTrue(containerApplicationPolicy.setDisableApplication(this.getS("packageName")));
                return this;
            }
            if (is("uninstallApp")) {
                // Uninstall hands a new ApplicationContainerCallback to the policy along with the
                // package name, and mustBeTrue receives only the call's immediate boolean return.
                mustBeTrue(containerApplicationPolicy.uninstallPackage(this.getS("packageName"), new ApplicationContainerCallback()));
                return this;
            }
            if (is("allowToInstallApps")) {
                mustBeTrue(containerApplicationPolicy.addPackageToInstallWhiteList(this.getS("packageName")));
                return this;
            }
            if (is("disallowToInstallApps")) {
                mustBeTrue(containerApplicationPolicy.removePackageFromInstallWhiteList(this.getS("packageName")));
                return this;
            }

            // apps listed under "disable" get disabled, all other container apps get enabled
            if (is("execution")) try {
                // Worked example: container packages [a, b, c] and disable [b, x] put b and x in
                // requested; the first loop enables a and c and skips b, then the second loop
                // disables b and x, including x although it is not a container package.
                HashMap<String, Boolean> requested = new HashMap<>();

                // Without a disable key, requested stays empty, so every container package is
                // enabled and none is disabled.
                if (this.contains("disable")) {
                    findDisabled(requested);
                }

                HashMap<String, Boolean> disabled = new HashMap<>();
                String[] memberPackageNames = containerApplicationPolicy.getPackages();
                // findAppCurrentState fills the disabled map with each package's
                // getApplicationStateEnabled result; the loops below decide from requested alone.
                findAppCurrentState(containerApplicationPolicy, disabled, memberPackageNames);

                // A null package list is replaced by an empty array, so only the requested
                // packages are then acted on; the boolean results of these enable and disable
                // calls are not checked.
                for (String app : memberPackageNames != null ? memberPackageNames : new String[0]) {
                    if (requested.containsKey(app)) {
                        // let it be
                    } else {
                        containerApplicationPolicy.setEnableApplication(app);
                    }
                }
                for (Map.Entry<String, Boolean> e : requested.entrySet()) {
                    containerApplicationPolicy.setDisableApplication(e.getKey().toString());
                }
                setSuccess(null);
                return this;

            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
                return this;
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
                return this;
            }
            else if (is("installation")) try {

                List<String> items = containerApplicationPolicy.getPackagesFromInstallWhiteList();

                if (items != null) {
                    for (String item : items) {
                        containerApplicationPolicy.removePackageFromInstallWhiteList(item);
                    }
                }
                if (this.contains("whiteList")) {
                    // whiteList is read with getS and that string is handed to getArray, unlike
                    // clearCache and clearData, which use getStringArray; the unchecked cast means
                    // a non-string element throws ClassCastException in the loop and lands in the
                    // Exception catch.
                    List enter = this.getArray(this.getS("whiteList"));
                    if (enter != null) {
                        for (String item : (List<String>) enter) {
                            containerApplicationPolicy.addPackageToInstallWhiteList(item);
                        }
                    }
                }

                setSuccess(null);
                return this;

            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
                return this;
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
                return this;
            }
            else if (is("clearCache")) try {

                List<String> items = containerApplicationPolicy.getPackagesFromClearCacheWhiteList();
                if (items != null) {
                    containerApplicationPolicy.removePackagesFromClearCacheWhiteList(items);
                }
                if (this.contains("whiteList")) {
                    List<String> enter = this.getStringArray("whiteList");
                    if (enter != null) {
                        containerApplicationPolicy.addPackagesToClearCacheWhiteList(enter);
                    }
                }

                // items is reused for the blacklist read; the whitelist is fully handled before
                // the blacklist is touched.
                items = containerApplicationPolicy.getPackagesFromClearCacheBlackList();
                if (items != null) {
                    containerApplicationPolicy.removePackagesFromClearCacheBlackList(items);
                }
                if (this.contains("blackList")) {
                    List<String> enter = this.getStringArray("blackList");
                    if (enter != null) {
                        containerApplicationPolicy.addPackagesToClearCacheBlackList(enter);
                    }
                }

                setSuccess(null);
                return this;
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
                return this;
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
                return this;
            } else if (is("clearData")) try {
                List<String> items = containerApplicationPolicy.getPackagesFromClearDataWhiteList();
                if (items != null) {
                    containerApplicationPolicy.removePackagesFromClearDataWhiteList(items);
                }
                if (this.contains("whiteList")) {
                    List<String> enter = this.getStringArray("whiteList");
                    if (enter != null) {
                        containerApplicationPolicy.addPackagesToClearDataWhiteList(enter);
                    }
                }
                items = containerApplicationPolicy.getPackagesFromClearDataBlackList();
                if (items != null) {
                    containerApplicationPolicy.removePackagesFromClearDataBlackList(items);
                }
                if (this.contains("blackList")) {
                    List<String> enter = this.getStringArray("blackList");
                    if (enter != null) {
                        containerApplicationPolicy.addPackagesToClearDataBlackList(enter);
                    }
                }
                setSuccess(null);
                return this;
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
                return this;
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
                return this;
            }
            // Reached only when no command matched, since every branch above returns.
            return this;
        } catch (Throwable e) {
            // toString keeps the exception class name in the message, unlike the getMessage used
            // by the inner catches.
            setFailure(Call.ErrorTag.SevereException, e.toString());
            return this;
        }
    }

    /**
     * On Knox1 the policy passed in is used; on Knox2 or higher a fresh one is fetched from KNOX3;
     * if neither check holds, no call is made and mustBeTrue is not reached.
     */
    private void stopApplication(ContainerApplicationPolicy containerApplicationPolicy) {
        if (KnoxCompatibilityLayer.useKnox1()) {
            mustBeTrue(containerApplicationPolicy.stopApp(this.getS("packageName")));
        } else if (KnoxCompatibilityLayer.useKnox2orHigher()) {
            mustBeTrue(KNOX3.getContainerApplicationPolicy().stopApp(this.getS("packageName")));
        }

    }

    private void startApplication(ContainerApplicationPolicy containerApplicationPolicy) {
        if (KnoxCompatibilityLayer.useKnox1()) {
            // startApp gets null as its second argument on both paths.
            mustBeTrue(containerApplicationPolicy.startApp(this.getS("packageName"), null));
        } else if (KnoxCompatibilityLayer.useKnox2orHigher()) {
            mustBeTrue(KNOX3.getContainerApplicationPolicy().startApp(this.getS("packageName"), null));
        }
    }

    /**
     * Writes one entry per member package, mapping its name to getApplicationStateEnabled; a null
     * array writes nothing, and a duplicate name keeps the last value read.
     */
    private void findAppCurrentState(ContainerApplicationPolicy containerApplicationPolicy, HashMap<String, Boolean> disabled, String[] memberPackageNames) {

        if (memberPackageNames != null) {
            for (String app : memberPackageNames) {
                disabled.put(app, containerApplicationPolicy.getApplicationStateEnabled(app));
            }
        }
    }

    /**
     * Puts each name in the disable array into requested with the value false; duplicates collapse
     * to one key and a null array adds nothing.
     */
    private void findDisabled(HashMap<String, Boolean> requested) {
        List<String> apps = getStringArray("disable");
        if (apps != null) {
            for (String app : apps) {
                requested.put(app, false);
            }
        }
    }
}
