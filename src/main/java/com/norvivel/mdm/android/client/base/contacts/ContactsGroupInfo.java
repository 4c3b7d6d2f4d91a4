/*
 * Copies one row of the contacts Groups table from a cursor into fields, then exposes a few of
 * them plus a debug dump. The public constructor reads all columns in one delegated call and
 * afterwards reads SYSTEM_ID a second time as text for display. getDetails also builds a
 * RawContacts URI filtered by the group's account name and type, so the dump shows where that
 * account's raw contacts can be queried.
 */
package com.norvivel.mdm.android.client.base.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

class ContactsGroupInfo
{
	private final long _id,_systemID;
	private final int _deleted,_dirty,_groupVisible,_shouldSync,_version;
	private final String _accountName, _accountType,_notes,_sourceID,_title;
	private final String _sync1,_sync2,_sync3,_sync4;
	/**
	 * Holds SYSTEM_ID as the cursor's string form; getDetails prints this rather than the numeric
	 * field.
	 */
	private String _systemIDText;

	/**
	 * The cursor must sit on a row whose projection includes every Groups column read here;
	 * getColumnIndexOrThrow throws IllegalArgumentException otherwise.
	 */
	public ContactsGroupInfo(Cursor cursor)
	{
		this(	cursor.getLong(cursor.getColumnIndexOrThrow(Groups._ID)),
				cursor.getLong(cursor.getColumnIndexOrThrow(Groups.SYSTEM_ID)),
				
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.ACCOUNT_NAME)),
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.ACCOUNT_TYPE)),
				
				cursor.getInt(cursor.getColumnIndexOrThrow(Groups.DELETED)),
				cursor.getInt(cursor.getColumnIndexOrThrow(Groups.DIRTY)),
				cursor.getInt(cursor.getColumnIndexOrThrow(Groups.GROUP_VISIBLE)),
				
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.NOTES)),
				cursor.getInt(cursor.getColumnIndexOrThrow(Groups.SHOULD_SYNC)),
			
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.SOURCE_ID)),
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.TITLE)),
				
				cursor.getInt(cursor.getColumnIndexOrThrow(Groups.VERSION)),

				cursor.getString(cursor.getColumnIndexOrThrow(Groups.SYNC1)),
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.SYNC2)),
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.SYNC3)),
				cursor.getString(cursor.getColumnIndexOrThrow(Groups.SYNC4))
				);
		// Assigned after the delegated call because this(...) must be the constructor's first
		// statement and the private constructor takes no text form, which is also why this field
		// is not final.
		_systemIDText=cursor.getString(cursor.getColumnIndexOrThrow(Groups.SYSTEM_ID));
	}

	private ContactsGroupInfo(
			long id, long systemId, 
			String acctName, String acctType, 
			int deleted,int dirty, int visible,
			String notes, int shouldSync,
			String sourceId, String title, int version,
			String sync1, String sync2, String sync3, String sync4)
	{
		_id=id;
		_systemID=systemId;
		_accountName=acctName;
		_accountType=acctType;
		_deleted=deleted;
		_dirty=dirty;
		_groupVisible=visible;
		_notes=notes;
		_shouldSync=shouldSync;
		_sourceID=sourceId;
		_title=title;
		_version=version;
		_sync1=sync1;
		_sync2=sync2;
		_sync3=sync3;
		_sync4=sync4;
	}
	
	/**
	 * Rebuilds the URI on each call from the stored account name and type.
	 */
	public String getDetails()
	{
		StringBuffer buffer=new StringBuffer();
		
		buffer.append("ID="+_id+"\n");
		buffer.append("SYSTEM_ID="+_systemIDText+"\n");
		buffer.append("URI="+buildContactUri().toString()+"\n");
		buffer.append("Source ID="+_sourceID+"\n");				
		buffer.append("Name="+_accountName+"\n");
		buffer.append("Type="+_accountType+"\n");
		buffer.append("Deleted="+_deleted+"\n");
		buffer.append("Dirty="+_dirty+"\n");
		buffer.append("Group visible="+_groupVisible+"\n");
		buffer.append("Notes="+_notes+"\n");				
		buffer.append("Should sync="+_shouldSync+"\n");
		buffer.append("Title="+_title+"\n");
		buffer.append("Version="+_version+"\n");
		buffer.append("Sync1="+_sync1+"\n");
		buffer.append("Sync2="+_sync2+"\n");
		buffer.append("Sync3="+_sync3+"\n");
		buffer.append("Sync4="+_sync4+"\n");

		return buffer.toString();
	}
	
	public long getId()
	{
		return _id;
	}

	public String getAccountName()
	{
		return _accountName;
	}

	public String getTitle()
	{
		return _title;
	}
	
	/**
	 * Starts from the RawContacts content URI and adds the account name and type as query
	 * parameters, so a group in account a of type b yields that URI followed by
	 * ?account_name=a&account_type=b.
	 */
	private Uri buildContactUri()
	{
		Uri.Builder build=RawContacts.CONTENT_URI.buildUpon();
		build.appendQueryParameter(RawContacts.ACCOUNT_NAME, _accountName);
		build.appendQueryParameter(RawContacts.ACCOUNT_TYPE, _accountType);
		return build.build();
	}

	public String getGroupSourceID()
	{
		return _sourceID;
	}
}
