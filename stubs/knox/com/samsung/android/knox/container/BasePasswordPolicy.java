// Stand-in for the Knox SDK class com.samsung.android.knox.container.BasePasswordPolicy (the real one exists only on
// Samsung devices): keeps the password requirements set through it and checks the password set by resetPassword
// against them.
package com.samsung.android.knox.container;

import android.content.ComponentName;

public class BasePasswordPolicy {
    private String password;
    private int quality;
    private int minimumLength;
    private int minimumLetters;
    private int minimumLowerCase;
    private int minimumUpperCase;
    private int minimumNumeric;
    private int minimumSymbols;
    private int maximumFailedPasswordsForWipe;
    private long maximumTimeToLock;
    private long passwordExpirationTimeout;
    private int passwordHistoryLength;

    public synchronized boolean isActivePasswordSufficient() {
        String p = password == null ? "" : password;
        int letters = 0, lower = 0, upper = 0, digits = 0, symbols = 0;
        for (char c : p.toCharArray()) {
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isLowerCase(c)) lower++;
                if (Character.isUpperCase(c)) upper++;
            } else if (Character.isDigit(c)) {
                digits++;
            } else {
                symbols++;
            }
        }
        return (quality == 0 || !p.isEmpty()) && p.length() >= minimumLength && letters >= minimumLetters
                && lower >= minimumLowerCase && upper >= minimumUpperCase && digits >= minimumNumeric
                && symbols >= minimumSymbols;
    }

    // A password that does not meet the requirements is refused and the previous one stays.
    public synchronized boolean resetPassword(String newPassword, int flags) {
        String previous = password;
        password = newPassword;
        if (!isActivePasswordSufficient()) {
            password = previous;
            return false;
        }
        return true;
    }

    public synchronized void setMaximumFailedPasswordsForWipe(ComponentName admin, int num) { maximumFailedPasswordsForWipe = num; }
    public synchronized void setMaximumTimeToLock(ComponentName admin, long timeMs) { maximumTimeToLock = timeMs; }
    public synchronized void setPasswordExpirationTimeout(ComponentName admin, long timeout) { passwordExpirationTimeout = timeout; }
    public synchronized void setPasswordHistoryLength(ComponentName admin, int length) { passwordHistoryLength = length; }
    public synchronized void setPasswordMinimumLength(ComponentName admin, int length) { minimumLength = length; }
    public synchronized void setPasswordMinimumLetters(ComponentName admin, int length) { minimumLetters = length; }
    public synchronized void setPasswordMinimumLowerCase(ComponentName admin, int length) { minimumLowerCase = length; }
    public synchronized void setPasswordMinimumNumeric(ComponentName admin, int length) { minimumNumeric = length; }
    public synchronized void setPasswordMinimumSymbols(ComponentName admin, int length) { minimumSymbols = length; }
    public synchronized void setPasswordMinimumUpperCase(ComponentName admin, int length) { minimumUpperCase = length; }
    public synchronized void setPasswordQuality(ComponentName admin, int quality) { this.quality = quality; }
}
