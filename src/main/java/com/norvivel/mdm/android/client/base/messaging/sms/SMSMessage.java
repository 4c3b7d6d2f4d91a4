/*
 * Holds the id, sender address, timestamp and body of one SMS, with no setters. It is built either
 * from the current row of an SMS inbox cursor or from a telephony SmsMessage.
 */
package com.norvivel.mdm.android.client.base.messaging.sms;

import android.database.Cursor;
import android.telephony.SmsMessage;

public class SMSMessage
{	
	private final long _id;
	private final String _address;
	private final long _timestamp;
	private final String _messageBody;
	
	public SMSMessage(final Cursor cursor)
	{
		// Columns are looked up by name on the cursor's current row; if any of _id, address, date
		// or body is absent, getColumnIndexOrThrow throws IllegalArgumentException.
		this(cursor.getLong(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_ID)),					
			 cursor.getString(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_ADDRESS)),
			 cursor.getLong(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_DATE)),
			 cursor.getString(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_BODY)));
	}
	
	private SMSMessage(final long id,
					   final String address,
					   final long timestamp,
					   final String messageBody)
	{
		_id = id;
		_address = address;
		_timestamp = timestamp;
		_messageBody = messageBody;
	}

	public SMSMessage(final SmsMessage message)
	{
		// Here the id is the message's index on the SIM (ICC), not a content-provider row id, so
		// the two constructors take ids from different numbering.
		_id = message.getIndexOnIcc();
		_messageBody = message.getMessageBody();		
		_timestamp = message.getTimestampMillis();
		_address = message.getOriginatingAddress();
	}
	
	public long getId() {
		return _id;
	}
	
	public String getBody() {
		return _messageBody;
	}
	
	public long getTimestamp() {
		return _timestamp;
	}

	public String getSenderAddress() {
		return _address;
	}
}
