/*
 * Holds one contact phone number with its numeric type and custom label, and converts it between a
 * Contacts provider cursor row, a vCard TEL line and a batch insert operation. There are two
 * insert paths: the instance method writeProviderOperation, and the static getProviderOperation,
 * which builds a single operation for a given instance.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Phone extends
		ContentTypeBase {
	public ContentType_Phone(Context context) {
		super(context);
	}

	public ContentType_Phone(Context context, Cursor cursor) {
		super(context);
		parse(cursor);
	}

	/**
	 * Builds an insert whose raw contact id is taken from the result of the batch operation at
	 * index magic. A TYPE of zero or less is replaced by TYPE_HOME on the passed object itself, so
	 * the caller's instance changes. NUMBER and LABEL are written even when null, unlike in
	 * writeProviderOperation.
	 */
	public static ContentProviderOperation getProviderOperation(int magic, ContentType_Phone type)
	{
		if (type.TYPE <= 0) type.TYPE = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		
		return ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						magic)
				.withValue(
						ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						type.NUMBER)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						type.TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
						type.LABEL)
				.build();
	}

	public String NUMBER = null;
	public int TYPE = 0;
	public String LABEL = null;

	/**
	 * getTypeLabelResource maps the numeric TYPE to a platform string resource, and the context
	 * resolves that resource to the text shown.
	 */
	public String getDetails() {
		return "NUMBER=" + NUMBER + "\n" + "TYPE=" + TYPE + " ("
				+ _context.getString(ContactsContract.CommonDataKinds.Phone
						.getTypeLabelResource(TYPE)) + ")\n" + "LABEL="
				+ LABEL + "\n";
	}

	public void parse(Cursor cursor) {
		NUMBER = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
		TYPE = cursor.getInt(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
		LABEL = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL));
	}

	public String getDisplayText() {
		return NUMBER;
	}

	@Override
	public StringBuffer getVCard(StringBuffer sb) throws Exception {
		return VCardFormatter.getTelephoneV2(sb, TYPE, LABEL, NUMBER);
	}

	@Override
	public boolean parseNext(String line) throws Exception {
		// Accepts both the TEL: and TEL; forms and hands the line to the V2 telephone parser; the
		// result is false in every case.
		if (line.startsWith("TEL:") || line.startsWith("TEL;")) {
			VCardFormatter.parseTelephoneV2(this, line);
			return false;
		}

		return false;
	}

	@Override
	public void writeProviderOperation(ArrayList<ContentProviderOperation> operations,
			int refId) {
		Builder builder =
				ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(Phone.RAW_CONTACT_ID, refId);
		builder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		if (NUMBER != null) 
		{
			builder.withValue(Phone.NUMBER, NUMBER);
		}
		// TYPE is written here as it stands, even 0, with no TYPE_HOME default.
		builder.withValue(Phone.TYPE, TYPE);
		if (LABEL != null) 
		{
			builder.withValue(Phone.LABEL, LABEL);
		}
		operations.add(builder.build());
	}

	@Override
	public int getResourceID() {
		return android.R.drawable.ic_menu_call;
	}
}
