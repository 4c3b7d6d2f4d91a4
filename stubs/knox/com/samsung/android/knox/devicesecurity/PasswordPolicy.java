// Stand-in for the Knox SDK class com.samsung.android.knox.devicesecurity.PasswordPolicy (the real one exists only on
// Samsung devices): keeps the password rules set through it and reports them back. A reboot cannot be done on the
// host, so it is recorded.
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PasswordPolicy {
    private final Map<String, Integer> limits = new HashMap<>();
    private final Map<Integer, Boolean> biometrics = new HashMap<>();
    private final List<String> forbiddenStrings = new ArrayList<>();
    private final List<String> rebootRequests = new ArrayList<>();
    private String requiredPattern;
    private boolean passwordVisible = true;
    private boolean patternVisible = true;
    private boolean changeEnforced;

    public synchronized void deleteAllRestrictions() {
        limits.clear();
        forbiddenStrings.clear();
        requiredPattern = null;
    }

    public synchronized boolean enforcePwdChange() {
        changeEnforced = true;
        return true;
    }

    public synchronized List<String> getForbiddenStrings(boolean allAdmins) {
        return new ArrayList<>(forbiddenStrings);
    }

    public synchronized boolean setForbiddenStrings(List<String> strings) {
        if (strings == null) return false;
        forbiddenStrings.clear();
        forbiddenStrings.addAll(strings);
        return true;
    }

    public boolean setForbiddenStrings(String[] strings) {
        return strings != null && setForbiddenStrings(Arrays.asList(strings));
    }

    public synchronized int getMaximumCharacterOccurences() { return get("characterOccurrences"); }
    public synchronized int getMaximumFailedPasswordsForDeviceDisable() { return get("failedForDisable"); }
    public synchronized int getMaximumNumericSequenceLength() { return get("numericSequence"); }
    public synchronized int getMinPasswordComplexChars(ComponentName admin) { return get("complexChars"); }
    public synchronized int getPasswordChangeTimeout() { return get("changeTimeout"); }
    public synchronized int getPasswordExpires(ComponentName admin) { return get("expires"); }
    public synchronized int getPasswordHistory(ComponentName admin) { return get("history"); }
    public synchronized int getPasswordLockDelay() { return get("lockDelay"); }
    public synchronized String getRequiredPwdPatternRestrictions(boolean allAdmins) { return requiredPattern; }
    public synchronized boolean isScreenLockPatternVisibilityEnabled() { return patternVisible; }

    public synchronized void reboot(String reason) {
        rebootRequests.add(reason);
    }

    public synchronized boolean setBiometricAuthenticationEnabled(int bioAuth, boolean enable) {
        biometrics.put(bioAuth, enable);
        return true;
    }

    public synchronized void setMaximumCharacterOccurrences(int n) { limits.put("characterOccurrences", n); }
    public synchronized void setMaximumCharacterSequenceLength(int n) { limits.put("characterSequence", n); }
    public synchronized void setMaximumFailedPasswordsForDeviceDisable(int n) { limits.put("failedForDisable", n); }
    public synchronized void setMaximumNumericSequenceLength(int n) { limits.put("numericSequence", n); }
    public synchronized void setMinPasswordComplexChars(ComponentName admin, int n) { limits.put("complexChars", n); }
    public synchronized void setMinimumCharacterChangeLength(int n) { limits.put("characterChange", n); }
    public synchronized void setPasswordExpires(ComponentName admin, int days) { limits.put("expires", days); }
    public synchronized void setPasswordHistory(ComponentName admin, int n) { limits.put("history", n); }
    public synchronized void setPasswordLockDelay(int seconds) { limits.put("lockDelay", seconds); }
    public synchronized void setPasswordVisibilityEnabled(boolean enable) { passwordVisible = enable; }
    public synchronized void setRequiredPasswordPattern(String regex) { requiredPattern = regex; }

    public synchronized boolean setPasswordChangeTimeout(int timeout) {
        if (timeout < 0) return false;
        limits.put("changeTimeout", timeout);
        return true;
    }

    public synchronized boolean setScreenLockPatternVisibilityEnabled(boolean enable) {
        patternVisible = enable;
        return true;
    }

    private int get(String name) {
        Integer value = limits.get(name);
        return value == null ? 0 : value;
    }
}
