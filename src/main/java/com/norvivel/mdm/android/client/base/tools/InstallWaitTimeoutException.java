/*
 * Checked exception carrying the package name, file command id, version, source path, app name and
 * target of an installation or removal that the direct paths did not complete. AppManager throws
 * it or passes it to DelayedInstallationHelper. The setters are private and appName and target are
 * final, so values are fixed at construction. Version and source may be null, as on the uninstall
 * path.
 */
package com.norvivel.mdm.android.client.base.tools;

import com.norvivel.mdm.android.client.filecommands.DelayedInstallationHelper;

public class InstallWaitTimeoutException extends Exception {
    private int fileCommandId;
    private String source;
    private String packageName;
    private final String appName;

    private final DelayedInstallationHelper.Target target;
    private String version;
    private static final long serialVersionUID = 1L;

    /**
     * Argument order is package name, command id, version, source, app name, target.
     */
    public InstallWaitTimeoutException(String pn, int fcid, String version, String src, String aAppName, DelayedInstallationHelper.Target aTarget) {
        super();
        appName = aAppName;
        target = aTarget;
        setSource(src);
        setVersion(version);
        setPackageName(pn);
        setFileCommandId(fcid);
    }

    public String getPackageName() {
        return packageName;
    }

    private void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getFileCommandId() {
        return fileCommandId;
    }

    private void setFileCommandId(int fileCommandId) {
        this.fileCommandId = fileCommandId;
    }

    public String getVersion() {
        return version;
    }

    private void setVersion(String version) {
        this.version = version;
    }

    public String getSource() {
        return source;
    }

    private void setSource(String source) {
        this.source = source;
    }

    public String getAppName() {
        return appName;
    }

    public DelayedInstallationHelper.Target getTarget() {
        return target;
    }
}
