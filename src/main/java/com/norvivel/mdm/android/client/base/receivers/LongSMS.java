package com.norvivel.mdm.android.client.base.receivers;

import com.norvivel.mdm.android.client.base.messaging.sms.SMSMessage;

import java.util.List;

/**
 * One SMS as the sender wrote it: the parts of a multipart message (base.messaging.sms.SMSMessage),
 * given in order, joined into one body. Timestamp and sender are those of the first part.
 * MDMWrapper.processNewSMS builds them; SMSHelper and MDMWrapper.storeMessages read them.
 */
public class LongSMS {

    private final String body;
    private final long timestamp;
    private final String senderAddress;

    public LongSMS(List<SMSMessage> parts) {
        StringBuilder joined = new StringBuilder();
        for (SMSMessage part : parts) {
            if (part.getBody() != null) {
                joined.append(part.getBody());
            }
        }
        this.body = joined.toString();
        this.timestamp = parts.isEmpty() ? 0 : parts.get(0).getTimestamp();
        this.senderAddress = parts.isEmpty() ? null : parts.get(0).getSenderAddress();
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSenderAddress() {
        return senderAddress;
    }
}
