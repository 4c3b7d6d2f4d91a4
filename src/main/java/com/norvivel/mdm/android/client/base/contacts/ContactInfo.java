/*
 * Wraps one contact row read from a cursor built on the Phone columns, copying each column into
 * final fields at construction so the cursor can move on afterwards. The stored identifiers are
 * later used to reach the contacts provider again: getId feeds the photo lookup and the lookup key
 * feeds the vCard export. The Context passed in is kept only for those later provider calls, and
 * getDetails renders every field as name=value lines for debugging.
 */
package com.norvivel.mdm.android.client.base.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.norvivel.mdm.android.client.base.data.types.DateTime;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ContactInfo
{
	private final Context _context;
	private final long _id,_status_icon,_status_label,_status_resPackage,_status_timestamp;
	private final int _presence,_sendToVoicemail,_starred,_timesContacted;
	private final long _lastContactTime,_photoID;
	private final String _lookupKey,_status,_ringtone,_displayName,_inVisibleGroup;
	/**
	 * Stays -1 unless the cursor carries a CONTACT_ID column; getId treats -1 as not set and falls
	 * back to _id.
	 */
	private long _contactID=-1;
	
	
	private ContactInfo(Context context, long id, String lookupKey,
			int presence, String status, long status_icon,
			long status_label, long status_resPackage,
			long status_ts, String ringtone, String displayName,
			String inVisibleGroup, long lastTimeContacted, long photoID,
			int sendToVoicemail, int starred, int timesContacted)
	{
		_context=context;
		_id=id;
		_lookupKey=lookupKey;
		_presence=presence;
		_status=status;
		_status_icon=status_icon;
		_status_label=status_label;
		_status_resPackage=status_resPackage;
		_status_timestamp=status_ts;
		_ringtone=ringtone;
		_displayName=displayName;
		_inVisibleGroup=inVisibleGroup;
		_lastContactTime=lastTimeContacted;
		_photoID=photoID;
		_sendToVoicemail=sendToVoicemail;
		_starred=starred;
		_timesContacted=timesContacted;
	}

	/**
	 * The cursor must be positioned on a row, and every column read in the delegated call is
	 * required: getColumnIndexOrThrow throws IllegalArgumentException if one is absent from the
	 * projection.
	 */
	public ContactInfo(Context context, Cursor cursor)
	{
		this(context,cursor.getLong(cursor.getColumnIndexOrThrow(Phone._ID)),
				cursor.getString(cursor.getColumnIndexOrThrow(Phone.LOOKUP_KEY)),
				cursor.getInt(cursor.getColumnIndexOrThrow(Phone.CONTACT_PRESENCE)),
				cursor.getString(cursor.getColumnIndexOrThrow(Phone.CONTACT_STATUS)),
				cursor.getLong(cursor.getColumnIndexOrThrow(Phone.CONTACT_STATUS_ICON)),
				cursor.getLong(cursor.getColumnIndexOrThrow(Phone.CONTACT_STATUS_LABEL)),
				cursor.getLong(cursor.getColumnIndexOrThrow(Phone.CONTACT_STATUS_RES_PACKAGE)),
				cursor.getLong(cursor.getColumnIndexOrThrow(Phone.CONTACT_STATUS_TIMESTAMP)),
				cursor.getString(cursor.getColumnIndexOrThrow(Phone.CUSTOM_RINGTONE)),
				cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME)),
				cursor.getString(cursor.getColumnIndexOrThrow(Phone.IN_VISIBLE_GROUP)),
				cursor.getLong(cursor.getColumnIndexOrThrow(Phone.LAST_TIME_CONTACTED)),
				cursor.getLong(cursor.getColumnIndexOrThrow(Phone.PHOTO_ID)),
				cursor.getInt(cursor.getColumnIndexOrThrow(Phone.SEND_TO_VOICEMAIL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(Phone.STARRED)),
				cursor.getInt(cursor.getColumnIndexOrThrow(Phone.TIMES_CONTACTED)));
		
		// getColumnIndex returns -1 for a missing column instead of throwing, which is what lets
		// CONTACT_ID be optional.
		int index=cursor.getColumnIndex(Data.CONTACT_ID);
		
		// sometimes is not returned
		if (index>=0)
		{
			_contactID=cursor.getLong(index);
		}
	}
	
	/**
	 * Needs no instance, so a caller holding only a contact ID can fetch the photo. Returns null
	 * when the provider has no photo stream, and decodeStream can also return null if the bytes do
	 * not decode.
	 */
	public static Bitmap getPhotoBitmap(Context c, long contactId)
	{
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		InputStream input = Contacts.openContactPhotoInputStream(c.getContentResolver(),uri);
		
		if (input==null)
		{
			return null;
		}

		try
		{
			return BitmapFactory.decodeStream(input);
		}
		finally
		{
			// Closes the stream whether decoding succeeds or throws, swallowing close errors.
			IOUtils.closeQuietly(input);
		}
	}
	
	/**
	 * A row with _ID 57 and CONTACT_ID 12 returns 12, while a cursor without a CONTACT_ID column
	 * returns 57.
	 */
	public long getId()
	{
		if (_contactID!=-1)
		{
			return _contactID;
		}
		
		return _id;
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	public boolean getInVisibleGroup()
	{
		// The column is held as a string, so a null or non-numeric value makes parseInt throw
		// NumberFormatException; only 1 maps to true.
		return Integer.parseInt(_inVisibleGroup)==1?true:false;
	}

	public String getLookupKey()
	{
		return _lookupKey;
	}

	/**
	 * Prints the raw _id and _contactID rather than getId, so both show, with -1 meaning no
	 * CONTACT_ID column was present.
	 */
	public String getDetails()
	{
		StringBuffer buffer=new StringBuffer();
		
		buffer.append("ID="+_id+"\n");
		buffer.append("ContactID="+_contactID+"\n");
		buffer.append("Lookup="+_lookupKey+"\n");
		buffer.append("Presence="+_presence+"\n");
		buffer.append("Status="+_status+"\n");
		buffer.append("Status Icon="+_status_icon+"\n");
		buffer.append("Status Label="+_status_label+"\n");
		buffer.append("Status Res Package="+_status_resPackage+"\n");
		buffer.append("Status time="+DateTime.formatFullDebug(_status_timestamp)+"\n");
		buffer.append("Ringtone="+_ringtone+"\n");
		buffer.append("Display name="+_displayName+"\n");
		buffer.append("Invisible group="+_inVisibleGroup+"\n");
		buffer.append("Last contact="+DateTime.formatFullDebug(_lastContactTime)+"\n");
		buffer.append("Photo ID="+_photoID+"\n");
		buffer.append("Send to voicemail="+_sendToVoicemail+"\n");
		buffer.append("Starred="+_starred+"\n");
		buffer.append("Times contacted="+_timesContacted+"\n");

		return buffer.toString();
	}

	public long getPhotoID()
	{
		return _photoID;
	}
	
	/**
	 * Same lookup as the static overload but keyed by getId, so it follows the CONTACT_ID
	 * fallback.
	 */
	public Bitmap getPhotoBitmap()
	{
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, getId());
		InputStream input = Contacts.openContactPhotoInputStream(_context.getContentResolver(),uri);
		
		if (input==null)
		{
			return null;
		}
		
		try
		{
			return BitmapFactory.decodeStream(input);
		}
		finally
		{
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Appends to the caller's buffer and returns that same buffer, so several contacts can be
	 * exported into one. Any failure is rethrown as a plain Exception naming the lookup key, and
	 * lines read before the failure stay in the buffer.
	 */
	public StringBuffer getVCard(StringBuffer vCardBuffer) throws Exception 
	{
		try 
		{
			ContentResolver cr = this._context.getContentResolver();
			
			Uri uri=Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, this._lookupKey);
			
			AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "r");
			
			if (fd==null)
			{
				// Turns a missing descriptor into an exception so the catch below wraps it like
				// any other failure.
				throw new NullPointerException();
			}
		
			try
			{
				FileInputStream fis = fd.createInputStream();

				try
				{
					InputStreamReader is = new InputStreamReader(fis);

					BufferedReader reader = new BufferedReader(is);
					
					String line=null;

					while ( (line=reader.readLine())!=null) 
					{
						// readLine drops the line terminator, so each line is re-ended with a
						// single newline whatever the provider used.
						vCardBuffer.append(line);
						vCardBuffer.append("\n");
					}
				
					reader.close();
				}
				finally
				{
					// The nested finally blocks close the stream and then the descriptor even when
					// reading throws.
					fis.close();
				}
			}
			finally
			{
				fd.close();
			}
		
		} 
		catch(Exception e) 
		{
			throw new Exception("Failed to export contact details = "+this._lookupKey, e) ;
		}
		
		return vCardBuffer;
	}
}
