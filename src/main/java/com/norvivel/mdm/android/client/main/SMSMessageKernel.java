package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.messaging.sms.SMSMessage;

import java.util.Comparator;

class SMSMessageKernel implements Comparator<SMSMessage> {
    @Override
    public int compare(SMSMessage o1, SMSMessage o2) {
        // order by timestamp, then by id
        if (o1.getTimestamp() == o2.getTimestamp()) {
            // When both timestamp and id are equal, the result is 0.
            return (o1.getId() < o2.getId() ? -1 : (o1.getId() == o2.getId() ? 0 : 1));
        }
        return (o1.getTimestamp() < o2.getTimestamp() ? -1 : 1);
    }
}
