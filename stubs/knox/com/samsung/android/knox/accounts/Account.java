// Stand-in for the Knox SDK class com.samsung.android.knox.accounts.Account (the real one exists only on Samsung
// devices): the record of a mail or Exchange account, read through its public fields.
package com.samsung.android.knox.accounts;

public class Account {
    public long id;
    public String emailAddress;
    public String displayName;
    public String compatibilityUuid;
    public boolean emailNotificationVibrateAlways;
    public int flags;
    public long hostAuthKeyRecv;
    public long hostAuthKeySend;
    public boolean isDefault;
    public int newMessageCount;
    public int offPeakSyncSchedule;
    public int peakDays;
    public int peakEndMinute;
    public int peakStartMinute;
    public int peakSyncSchedule;
    public String protocolVersion;
    public String ringtoneUri;
    public int roamingSyncSchedule;
    public int securityFlags;
    public String securitySyncKey;
    public String senderName;
    public String signature;
    public int syncCalendar;
    public int syncContacts;
    public int syncInterval;
    public String syncKey;
    public int syncLookback;
    public int syncNotes;
    public int syncTasks;
}
