package com.norvivel.mdm.android.client.base.messaging.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.norvivel.mdm.android.client.base.tools.MDMLogger;

import java.util.Iterator;
import java.util.LinkedList;

public class SMSManager {
	
	public final static String CURSOR_COLUMN_ADDRESS = "address";
	public final static String CURSOR_COLUMN_BODY = "body";
	public final static String CURSOR_COLUMN_ID = "_id";	
	public final static String CURSOR_COLUMN_DATE = "date";
	
	private final static Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	private final static Uri FOLDER_INBOX = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
	private final Context _context;
	
	public SMSManager(final Context context) {
		_context = context;
	}
	
	private Cursor getAllMessages(Uri sourceFolder) {
		ContentResolver contentResovler = _context.getContentResolver();
		return contentResovler.query(sourceFolder, 
                null , 
                null, 
                null, 
                CURSOR_COLUMN_ID);
	}
	
	/**
	 * Sends a text message to a recipient consisting of a text string.
	 * @param recipient The address of the recipient.
	 * @param msg       The content of the message.
	 */
	public void send(String recipient, String msg) {
	  SmsManager smsManager = SmsManager.getDefault();  
	  MDMLogger.writeInfo("MDMClient","Sending SMS message: {\"body\":\"" + msg + "\",\"to\":\"" + recipient + "\"}");
	  smsManager.sendTextMessage(recipient, null, msg, null, null);
	}
	
	private void debug(final String in) {
        MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, getClass().getName() + " : " + in);
	}

    /**
	 * Returns all SMS messages from the inbox.
	 * Errors while reading are ignored; the messages read so far are returned.
	 * @return an array of SMSMessage objects that contain all the SMSs.
	 * @see SMSMessage
	 */
	public SMSMessage[] find() {

		LinkedList<SMSMessage> sMessages = new LinkedList<SMSMessage>();		
				
        try (Cursor allMessages = getAllMessages(FOLDER_INBOX)) {		
			debug(allMessages.getCount() + " SMS messages in inbox.");
			
			if ( allMessages.getCount() > 0 )
			{
				allMessages.moveToFirst();
				while ( !allMessages.isAfterLast() )
				{
					sMessages.add(new SMSMessage(allMessages));
					allMessages.moveToNext();
				}
			}
        }
        // don't do anything on the exception.
		catch (Exception ex) {;}
		
		SMSMessage[] toReturn = new SMSMessage[sMessages.size()];
		int i=0;
		for (Iterator<SMSMessage> iterator = sMessages.iterator(); iterator.hasNext(); ) {
			SMSMessage next = iterator.next();
			toReturn[i++] = next;
		}
		return toReturn;
	}
}
