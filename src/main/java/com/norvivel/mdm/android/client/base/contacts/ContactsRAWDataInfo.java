/*
 * Holds one row of the contacts Data table as read-only values, together with a typed wrapper that
 * ContentTypeBase picks for the row. The public constructor copies the common Data columns from
 * the cursor's current row. The accessors hand out the id and mimetype, and pass display text,
 * icon and details on to the wrapper.
 */
package com.norvivel.mdm.android.client.base.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Data;

import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentTypeBase;

class ContactsRAWDataInfo {

	private final long _id;
	private final String _mimeType;
	private final long _rawContactID;
	private final int _isPrimary;
	private final int _isSuperPrimary;
	private final int _dataVersion;
	private final String _sync1;
	private final String _sync2;
	private final String _sync3;
	private final String _sync4;
	private final ContentTypeBase _baseType;

	public ContactsRAWDataInfo(Context c, Cursor cur) {
		// Columns are read by name with getColumnIndexOrThrow, so a cursor missing any of them
		// throws IllegalArgumentException. The cursor must already be on a row.
		this(cur.getLong(cur.getColumnIndexOrThrow(Data._ID)), cur.getString(cur.getColumnIndexOrThrow(Data.MIMETYPE)), cur.getLong(cur.getColumnIndexOrThrow(Data.RAW_CONTACT_ID)), cur.getInt(cur.getColumnIndexOrThrow(Data.IS_PRIMARY)), cur.getInt(cur.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)), cur.getInt(cur.getColumnIndexOrThrow(Data.DATA_VERSION)), cur.getString(cur.getColumnIndexOrThrow(Data.SYNC1)), cur.getString(cur.getColumnIndexOrThrow(Data.SYNC2)), cur.getString(cur.getColumnIndexOrThrow(Data.SYNC3)), cur.getString(cur.getColumnIndexOrThrow(Data.SYNC4)), ContentTypeBase.getCorrectMIMEType(c, cur));
	}

	private ContactsRAWDataInfo(long id, String mimetype, long rawContactID, int isPrimary, int isSuperPrimary, int dataVersion, String sync1, String sync2, String sync3, String sync4, ContentTypeBase baseType) {
		super();
		_id = id;
		_mimeType = mimetype;
		_rawContactID = rawContactID;
		_isPrimary = isPrimary;
		_isSuperPrimary = isSuperPrimary;
		_dataVersion = dataVersion;
		_sync1 = sync1;
		_sync2 = sync2;
		_sync3 = sync3;
		_sync4 = sync4;
		_baseType = baseType;
	}

	/*
	 * Accessors
	 */
	public String getDetails() {
		// One "name=value" line per column, then the wrapper's class name between dashes, then the
		// wrapper's own details.
		return "ID=" + _id + "\n" + "Mimetype=" + _mimeType + "\n" + "RAW Contact ID=" + _rawContactID + "\n" + "Is Primary=" + _isPrimary + "\n" + "Is Super Primary=" + _isSuperPrimary + "\n" + "Data Version=" + _dataVersion + "\n" + "Sync1=" + _sync1 + "\n" + "Sync2=" + _sync2 + "\n" + "Sync3=" + _sync3 + "\n" + "Sync4=" + _sync4 + "\n" + "---" + _baseType.getClass().getName() + "---\n" + _baseType.getDetails();
	}

	public long getId() {
		return _id;
	}

	public String getMIMEType() {
		return this._mimeType;
	}

	public String getDisplayText() {
		return this._baseType.getDisplayText();
	}

	/**
	 * The icon resource id comes from the typed wrapper, not from the mimetype string.
	 */
	public int getDisplayIconID() {
		return this._baseType.getResourceID();
	}

	public ContentTypeBase getBaseType() {
		return _baseType;
	}
}
