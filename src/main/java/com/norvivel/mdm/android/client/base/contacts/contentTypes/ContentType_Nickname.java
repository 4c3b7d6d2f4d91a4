/*
 * Holds one contact nickname row (name, numeric type, custom label) and moves it between a
 * Contacts provider cursor row, a vCard NICKNAME line and an insert operation for a provider
 * batch. The cursor constructor fills the fields at once. The context-only constructor leaves them
 * at null and 0, for the vCard parser to fill through parseNext.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Nickname extends
		ContentTypeBase {
	
	public ContentType_Nickname(Context context, Cursor cursor) {
		super(context);
		parse(cursor);
	}

	public ContentType_Nickname(Context context) {
		super(context);
	}

	public String NAME = null;
	private int TYPE = 0;
	private String LABEL = null;

	public String getDetails() {
		return "NAME=" + NAME + "\n" + "TYPE=" + TYPE + "\n" + "LABEL=" + LABEL + "\n";
	}
	/**
	 * Reads only the current row, so the cursor must already be positioned on it;
	 * getColumnIndexOrThrow throws IllegalArgumentException when a nickname column is missing from
	 * the projection.
	 */
	public void parse(Cursor cursor) {
		NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Nickname.NAME));
		TYPE = cursor.getInt(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Nickname.TYPE));
		LABEL = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Nickname.LABEL));
	}

	public String getDisplayText() {
		return NAME;
	}

	@Override
	public StringBuffer getVCard(StringBuffer sb) throws Exception {
		return VCardFormatter.getNicknameV2(sb, NAME);
	}

	@Override
	public boolean parseNext(String line) throws Exception {
		// Both the plain and the parameterised form of the property are accepted, and the result
		// is false whether or not the line was handled.
		if (line.startsWith("NICKNAME:") || line.startsWith("NICKNAME;")) {
			VCardFormatter.parseNicknameV2(this, line);
			return false;
		}
		return false;
	}

	@Override
	public void writeProviderOperation(ArrayList<ContentProviderOperation> operations,
			int refId) {
		Builder builder =
				ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// The raw contact id is not known yet, so the provider takes it from the result of the
		// operation at index refId in the same batch.
		builder.withValueBackReference(Nickname.RAW_CONTACT_ID,
				refId);
		builder.withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
		if (NAME != null) {
			builder.withValue(Nickname.NAME, NAME);
		}
		builder.withValue(Nickname.TYPE, TYPE);
		if (LABEL != null) {
			builder.withValue(Nickname.LABEL, LABEL);
		}
		operations.add(builder.build());
	}

	@Override
	public int getResourceID() {
		return android.R.drawable.ic_menu_view;
	}

}
