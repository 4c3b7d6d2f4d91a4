/*
 * Holds one contact photo as raw image bytes, which are either loaded lazily from the provider or
 * rebuilt from a Base64 vCard PHOTO property folded over several lines. The cursor constructor
 * keeps only the data row id. getPhoto fetches the blob through ContactsManager.getContactData on
 * first use and caches it in PHOTO. parseNext hands a PHOTO line to the start parser; while
 * _parsedData is non-null, space-prefixed lines are added to it and the next other line triggers
 * the Base64 decode.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.norvivel.mdm.android.client.base.contacts.ContactsManager;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Photo extends
		ContentTypeBase {
	/**
	 * Base64 text gathered across vCard lines; when it is non-null, parseNext treats the object as
	 * being in the middle of a photo.
	 */
	public StringBuffer _parsedData = null;
	
	public ContentType_Photo(Context context) {
		super(context);
	}

	public ContentType_Photo(Context context, Cursor cursor) {
		super(context);
		_rawDataID = cursor.getLong(cursor
				.getColumnIndexOrThrow(ContactsContract.Data._ID));
	}

	private byte[] PHOTO = null;
	private long _rawDataID = 0;

	@Override
	public String getDetails() {
		StringBuilder sb = new StringBuilder();
		try {
			// loads PHOTO lazily from the provider
			getPhoto();
			sb.append("PHOTO=");
			sb.append( Algorithms.toHexArray(PHOTO, 36));
			sb.append("\n");
		} catch (Exception e) {
			sb.append("PHOTO=Failed = ");
			sb.append(e.getMessage());
			sb.append("\n");
		}

		return sb.toString();
	}

	@Override
	public void parse(Cursor cursor) {
		PHOTO = cursor.getBlob(cursor.getColumnIndexOrThrow(Photo.PHOTO));
	}

	/**
	 * Queries the provider only while PHOTO is null. On failure the error is rethrown with the
	 * original message appended and PHOTO stays null, so a later call tries again.
	 */
	private byte[] getPhoto() throws Exception {
		if (PHOTO == null) {
			try (Cursor cursor = ContactsManager.getContactData(_context, _rawDataID)) {
				cursor.moveToFirst();
				parse(cursor);
			} catch (Exception e) {
				throw new Exception("Failed to retrieve photo" + e.getMessage());
			}
		}
		return PHOTO;
	}

	@Override
	public StringBuffer getVCard(StringBuffer sb) throws Exception {
		return VCardFormatter.getPhotoV2(sb, getPhoto());
	}

	@Override
	public boolean parseNext(String line) throws Exception {
		if (_parsedData != null) {
			if (line.startsWith(" ")) {
				VCardFormatter.parseContinuePhotoV2(this,line);
				return true;
			}
			// A line without the leading space ends the folded value. The collected text is
			// decoded, the buffer is cleared and false is returned, so that line is not taken as
			// part of the photo.
			PHOTO = Base64.decode(_parsedData.toString());
			_parsedData = null;
			return false;
		} else {
			if (line.startsWith("PHOTO:") || line.startsWith("PHOTO;")) {
				VCardFormatter.parseStartPhotoV2(this,line);
				return true;
			}
		}
		return false;
	}

	@Override
	public void writeProviderOperation(ArrayList<ContentProviderOperation> operations,
			int refId) {
		Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(Nickname.RAW_CONTACT_ID, refId);
		builder.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		if (PHOTO != null) {
			builder.withValue(Photo.PHOTO, PHOTO);
		}
		operations.add(builder.build());
	}

	@Override
	public String getDisplayText() {
		return "Photo";
	}

	@Override
	public int getResourceID() {
		return android.R.drawable.ic_menu_camera;
	}
}
