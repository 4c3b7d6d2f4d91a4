// Stand-in for the Knox SDK class com.samsung.android.knox.restriction.PhoneRestrictionPolicy (the real one exists
// only on Samsung devices): keeps the call/SMS patterns, switches, limits (per day, week, month: periods 0, 1, 2) and
// disclaimer set through it and reports them back. The SIM PIN lock is kept here too: enabling it sets the PIN given
// (4 to 8 digits); disabling it or changing the PIN needs that PIN. The SIM and RCS calls answer 1 on success and a
// negative code on failure. No call or message goes through the host, so there are no counters or stored blocked
// messages to clear.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class PhoneRestrictionPolicy {
    private static final int SUCCESS = 1;
    private static final int ERROR_INVALID_PIN = -1;
    private static final int ERROR_WRONG_PIN = -2;
    private static final int ERROR_PIN_LOCK_STATE = -3;

    private final Map<String, String> patterns = new HashMap<>();
    private final Map<String, Boolean> switches = new HashMap<>();
    private final Map<String, long[]> limits = new HashMap<>();
    private final Map<Integer, Boolean> rcsFeatures = new HashMap<>();
    private String disclaimerText;
    private String simPin;

    public PhoneRestrictionPolicy() {
        switches.put("limitCalls", false);
        switches.put("limitSms", false);
        switches.put("limitDataCalls", false);
        switches.put("blockMmsWithStorage", false);
        switches.put("blockSmsWithStorage", false);
        switches.put("emergencyCallOnly", false);
    }

    public synchronized boolean addIncomingCallExceptionPattern(String pattern) { return add("inCallException", pattern); }
    public synchronized boolean addIncomingCallRestriction(String pattern) { return add("inCall", pattern); }
    public synchronized boolean addIncomingSmsExceptionPattern(String pattern) { return add("inSmsException", pattern); }
    public synchronized boolean addIncomingSmsRestriction(String pattern) { return add("inSms", pattern); }
    public synchronized boolean addOutgoingCallExceptionPattern(String pattern) { return add("outCallException", pattern); }
    public synchronized boolean addOutgoingCallRestriction(String pattern) { return add("outCall", pattern); }
    public synchronized boolean addOutgoingSmsExceptionPattern(String pattern) { return add("outSmsException", pattern); }
    public synchronized boolean addOutgoingSmsRestriction(String pattern) { return add("outSms", pattern); }
    public synchronized boolean setIncomingCallExceptionPattern(String pattern) { return setPattern("inCallException", pattern); }
    public synchronized boolean setIncomingCallRestriction(String pattern) { return setPattern("inCall", pattern); }
    public synchronized boolean setIncomingSmsExceptionPattern(String pattern) { return setPattern("inSmsException", pattern); }
    public synchronized boolean setIncomingSmsRestriction(String pattern) { return setPattern("inSms", pattern); }
    public synchronized boolean setOutgoingCallExceptionPattern(String pattern) { return setPattern("outCallException", pattern); }
    public synchronized boolean setOutgoingCallRestriction(String pattern) { return setPattern("outCall", pattern); }
    public synchronized boolean setOutgoingSmsExceptionPattern(String pattern) { return setPattern("outSmsException", pattern); }
    public synchronized boolean setOutgoingSmsRestriction(String pattern) { return setPattern("outSms", pattern); }
    public synchronized boolean removeIncomingCallExceptionPattern() { return setPattern("inCallException", null); }
    public synchronized boolean removeIncomingCallRestriction() { return setPattern("inCall", null); }
    public synchronized boolean removeIncomingSmsExceptionPattern() { return setPattern("inSmsException", null); }
    public synchronized boolean removeIncomingSmsRestriction() { return setPattern("inSms", null); }
    public synchronized boolean removeOutgoingCallExceptionPattern() { return setPattern("outCallException", null); }
    public synchronized boolean removeOutgoingCallRestriction() { return setPattern("outCall", null); }
    public synchronized boolean removeOutgoingSmsExceptionPattern() { return setPattern("outSmsException", null); }
    public synchronized boolean removeOutgoingSmsRestriction() { return setPattern("outSms", null); }
    public synchronized String getIncomingCallExceptionPatterns() { return patterns.get("inCallException"); }
    public synchronized String getIncomingCallRestriction(boolean allAdmins) { return patterns.get("inCall"); }
    public synchronized String getIncomingSmsExceptionPatterns() { return patterns.get("inSmsException"); }
    public synchronized String getIncomingSmsRestriction(boolean allAdmins) { return patterns.get("inSms"); }
    public synchronized String getOutgoingCallExceptionPatterns() { return patterns.get("outCallException"); }
    public synchronized String getOutgoingCallRestriction(boolean allAdmins) { return patterns.get("outCall"); }
    public synchronized String getOutgoingSmsExceptionPatterns() { return patterns.get("outSmsException"); }
    public synchronized String getOutgoingSmsRestriction(boolean allAdmins) { return patterns.get("outSms"); }

    public synchronized boolean allowCallerIDDisplay(boolean allow) { return set("callerId", allow); }
    public synchronized boolean allowCopyContactToSim(boolean allow) { return set("copyContactToSim", allow); }
    public synchronized boolean allowIncomingMms(boolean allow) { return set("incomingMms", allow); }
    public synchronized boolean allowIncomingSms(boolean allow) { return set("incomingSms", allow); }
    public synchronized boolean allowOutgoingMms(boolean allow) { return set("outgoingMms", allow); }
    public synchronized boolean allowOutgoingSms(boolean allow) { return set("outgoingSms", allow); }
    public synchronized boolean allowWapPush(boolean allow) { return set("wapPush", allow); }
    public synchronized boolean blockMmsWithStorage(boolean block) { return set("blockMmsWithStorage", block); }
    public synchronized boolean blockSmsWithStorage(boolean block) { return set("blockSmsWithStorage", block); }
    public synchronized boolean enableLimitNumberOfCalls(boolean enable) { return set("limitCalls", enable); }
    public synchronized boolean enableLimitNumberOfSms(boolean enable) { return set("limitSms", enable); }
    public synchronized boolean setDataCallLimitEnabled(boolean enable) { return set("limitDataCalls", enable); }
    public synchronized boolean setEmergencyCallOnly(boolean enable) { return set("emergencyCallOnly", enable); }
    public synchronized boolean isCallerIDDisplayAllowed() { return get("callerId"); }
    public synchronized boolean isCopyContactToSimAllowed() { return get("copyContactToSim"); }
    public synchronized boolean isIncomingMmsAllowed() { return get("incomingMms"); }
    public synchronized boolean isIncomingSmsAllowed() { return get("incomingSms"); }
    public synchronized boolean isOutgoingMmsAllowed() { return get("outgoingMms"); }
    public synchronized boolean isOutgoingSmsAllowed() { return get("outgoingSms"); }
    public synchronized boolean isWapPushAllowed() { return get("wapPush"); }
    public synchronized boolean isBlockMmsWithStorageEnabled() { return get("blockMmsWithStorage"); }
    public synchronized boolean isBlockSmsWithStorageEnabled() { return get("blockSmsWithStorage"); }
    public synchronized boolean isLimitNumberOfCallsEnabled() { return get("limitCalls"); }
    public synchronized boolean isLimitNumberOfSmsEnabled() { return get("limitSms"); }
    public synchronized boolean getDataCallLimitEnabled() { return get("limitDataCalls"); }
    public synchronized boolean getEmergencyCallOnly(boolean allAdmins) { return get("emergencyCallOnly"); }

    public synchronized boolean setLimitOfDataCalls(long day, long week, long month) { return setLimit("dataCalls", day, week, month); }
    public synchronized boolean setLimitOfIncomingCalls(int day, int week, int month) { return setLimit("inCalls", day, week, month); }
    public synchronized boolean setLimitOfIncomingSms(int day, int week, int month) { return setLimit("inSms", day, week, month); }
    public synchronized boolean setLimitOfOutgoingCalls(int day, int week, int month) { return setLimit("outCalls", day, week, month); }
    public synchronized boolean setLimitOfOutgoingSms(int day, int week, int month) { return setLimit("outSms", day, week, month); }
    public synchronized long getLimitOfDataCalls(int period) { return limit("dataCalls", period); }
    public synchronized int getLimitOfIncomingCalls(int period) { return (int) limit("inCalls", period); }
    public synchronized int getLimitOfIncomingSms(int period) { return (int) limit("inSms", period); }
    public synchronized int getLimitOfOutgoingCalls(int period) { return (int) limit("outCalls", period); }
    public synchronized int getLimitOfOutgoingSms(int period) { return (int) limit("outSms", period); }

    public boolean clearStoredBlockedMms() { return true; }
    public boolean clearStoredBlockedSms() { return true; }
    public boolean resetCallsCount() { return true; }
    public boolean resetDataCallLimitCounter() { return true; }
    public boolean resetSmsCount() { return true; }

    public synchronized String getDisclaimerText() { return disclaimerText; }

    public synchronized boolean setDisclaimerText(String text) {
        disclaimerText = text;
        return true;
    }

    public synchronized int setRCSEnabled(int feature, boolean enable) {
        rcsFeatures.put(feature, enable);
        return SUCCESS;
    }

    public synchronized int enableSimPinLock(String pin) {
        if (!validPin(pin)) return ERROR_INVALID_PIN;
        if (simPin != null) return ERROR_PIN_LOCK_STATE;
        simPin = pin;
        return SUCCESS;
    }

    public synchronized int disableSimPinLock(String pin) {
        if (simPin == null) return ERROR_PIN_LOCK_STATE;
        if (!simPin.equals(pin)) return ERROR_WRONG_PIN;
        simPin = null;
        return SUCCESS;
    }

    public synchronized int changeSimPinCode(String currentPin, String newPin) {
        if (simPin == null) return ERROR_PIN_LOCK_STATE;
        if (!simPin.equals(currentPin)) return ERROR_WRONG_PIN;
        if (!validPin(newPin)) return ERROR_INVALID_PIN;
        simPin = newPin;
        return SUCCESS;
    }

    private static boolean validPin(String pin) {
        return pin != null && pin.matches("\\d{4,8}");
    }

    private boolean add(String name, String pattern) {
        if (pattern == null || pattern.isEmpty()) return false;
        String current = patterns.get(name);
        patterns.put(name, current == null || current.isEmpty() ? pattern : current + "," + pattern);
        return true;
    }

    private boolean setPattern(String name, String pattern) {
        patterns.put(name, pattern);
        return true;
    }

    private boolean set(String name, boolean value) {
        switches.put(name, value);
        return true;
    }

    private boolean get(String name) {
        Boolean value = switches.get(name);
        return value == null || value;
    }

    private boolean setLimit(String name, long day, long week, long month) {
        if (day < 0 || week < 0 || month < 0) return false;
        limits.put(name, new long[]{day, week, month});
        return true;
    }

    // 0 means no limit.
    private long limit(String name, int period) {
        long[] values = limits.get(name);
        return values == null || period < 0 || period > 2 ? 0 : values[period];
    }
}
