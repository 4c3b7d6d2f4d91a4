/*
 * Holds a contact's structured name (display name, given, middle and family names, prefix, suffix
 * and three phonetic parts) and converts it between a Contacts provider cursor row, vCard N and FN
 * lines, and a batch insert operation. The phonetic parts travel only between the cursor and the
 * insert, and vCard export uses the six other fields. One instance may receive both an N line and
 * an FN line through parseNext, and each goes to its own V2 parser.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_StructuredName extends 
		ContentTypeBase {
	public ContentType_StructuredName(Context context) {
		super(context);
	}

	public ContentType_StructuredName(Context context, Cursor cursor) {
		super(context);
		parse(cursor);
	}

	public String DISPLAY_NAME = null;
	public String GIVEN_NAME = null;
	public String FAMILY_NAME = null;
	public String PREFIX = null;
	public String MIDDLE_NAME = null;
	public String SUFFIX = null;
	private String PHONETIC_GIVEN_NAME = null;
	private String PHONETIC_MIDDLE_NAME = null;
	private String PHONETIC_FAMILY_NAME = null;

	/**
	 * Reads nine columns from the current row; any column missing from the projection makes
	 * getColumnIndexOrThrow throw.
	 */
	public void parse(Cursor cursor) {
		DISPLAY_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME));
		GIVEN_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
		FAMILY_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
		PREFIX = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.PREFIX));
		MIDDLE_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
		SUFFIX = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.SUFFIX));
		PHONETIC_GIVEN_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.PHONETIC_GIVEN_NAME));
		PHONETIC_MIDDLE_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.PHONETIC_MIDDLE_NAME));
		PHONETIC_FAMILY_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(StructuredName.PHONETIC_FAMILY_NAME));
	}

	public String getDetails() {
		return "DISPLAY_NAME=" + DISPLAY_NAME + "\n" + "GIVEN_NAME="
				+ GIVEN_NAME + "\n" + "MIDDLE_NAME=" + MIDDLE_NAME + "\n"
				+ "FAMILY_NAME=" + FAMILY_NAME + "\n" + "PREFIX=" + PREFIX
				+ "\n" + "SUFFIX=" + SUFFIX + "\n" + "PHONETIC_GIVEN_NAME="
				+ PHONETIC_GIVEN_NAME + "\n" + "PHONETIC_MIDDLE_NAME="
				+ PHONETIC_MIDDLE_NAME + "\n" + "PHONETIC_FAMILY_NAME="
				+ PHONETIC_FAMILY_NAME + "\n";
	}

	public String getDisplayText() {
		return DISPLAY_NAME;
	}

	@Override
	public void writeProviderOperation(ArrayList<ContentProviderOperation> operations,
			int refId) {
		Builder builder =
				ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// Phone.RAW_CONTACT_ID is the same data column for every kind, and its value comes from
		// the result of the batch operation at index refId.
		builder.withValueBackReference(Phone.RAW_CONTACT_ID, refId);
		builder.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// Each name part is added only when non-null, so an object whose only set field is
		// DISPLAY_NAME yields a row holding just that value and the mimetype.
		if (DISPLAY_NAME != null) {
			builder.withValue(StructuredName.DISPLAY_NAME, DISPLAY_NAME);
		}
		if (GIVEN_NAME != null) {
			builder.withValue(StructuredName.GIVEN_NAME, GIVEN_NAME);
		}
		if (FAMILY_NAME != null) {
			builder.withValue(StructuredName.FAMILY_NAME, FAMILY_NAME);
		}
		if (PREFIX != null) {
			builder.withValue(StructuredName.PREFIX, PREFIX);
		}
		if (MIDDLE_NAME != null) {
			builder.withValue(StructuredName.MIDDLE_NAME, MIDDLE_NAME);
		}
		if (SUFFIX != null) {
			builder.withValue(StructuredName.SUFFIX, SUFFIX);
		}
		if (PHONETIC_FAMILY_NAME != null) {
			builder.withValue(StructuredName.PHONETIC_FAMILY_NAME,
					PHONETIC_FAMILY_NAME);
		}
		if (PHONETIC_GIVEN_NAME != null) {
			builder.withValue(StructuredName.PHONETIC_GIVEN_NAME,
					PHONETIC_GIVEN_NAME);
		}
		if (PHONETIC_MIDDLE_NAME != null) {
			builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME,
					PHONETIC_MIDDLE_NAME);
		}
		operations.add(builder.build());
	}

	@Override
	public StringBuffer getVCard(StringBuffer sb) throws Exception {
		// The arguments go in the order display, given, middle, family, suffix, prefix, which
		// differs from the field order above; keep that order when changing the call.
		return VCardFormatter.getFormattedNameV2(sb, DISPLAY_NAME,GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, SUFFIX, PREFIX);
	}
	
	@Override
	public boolean parseNext(String line) throws Exception {
		// N and FN lines both return true once handed to their parser, and every other line
		// returns false.
		if (line.startsWith("N:") || line.startsWith("N;")) {
			VCardFormatter.parseStructuredNameV2(this,line);
			return true;
		} else {
			if (line.startsWith("FN:") || line.startsWith("FN;")) {
				VCardFormatter.parseFormattedNameV2(this, line);
				return true;
			}
		}
		return false;

	}

	@Override
	public int getResourceID() {
		return android.R.drawable.ic_menu_crop;
	}
}
