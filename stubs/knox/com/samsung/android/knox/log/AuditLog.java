// Stand-in for the Knox SDK class com.samsung.android.knox.log.AuditLog (the real one exists only on Samsung
// devices): keeps the audit log switches and sizes (percentages) set through it.
package com.samsung.android.knox.log;

public class AuditLog {
    private boolean auditLogEnabled;
    private boolean ipTablesLogging;
    private int criticalLogSize;
    private int maximumLogSize;

    public synchronized boolean enableAuditLog() { auditLogEnabled = true; return true; }
    public synchronized boolean disableAuditLog() { auditLogEnabled = false; return true; }
    public synchronized boolean enableIPTablesLogging() { ipTablesLogging = true; return true; }
    public synchronized boolean disableIPTablesLogging() { ipTablesLogging = false; return true; }

    public synchronized boolean setCriticalLogSize(int percent) {
        if (percent < 0 || percent > 100) return false;
        criticalLogSize = percent;
        return true;
    }

    public synchronized boolean setMaximumLogSize(int percent) {
        if (percent < 0 || percent > 100) return false;
        maximumLogSize = percent;
        return true;
    }
}
