/*
 * Holds the text of one contact note and converts it between a Contacts provider cursor row, a
 * vCard NOTE line and a batch insert operation. The cursor constructor fills NOTE immediately,
 * while the context-only one leaves it null for vCard parsing.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Note extends
		ContentTypeBase {
	public ContentType_Note(Context context) {
		super(context);
	}

	public ContentType_Note(Context context, Cursor cursor) {
		super(context);
		parse(cursor);
	}

	public String NOTE = null;


	public String getDetails() {
		return 	"NOTE=" + NOTE + "\n";
	}

	public void parse(Cursor cursor) {
		NOTE = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Note.NOTE));
	}

	public String getDisplayText() {
		return NOTE;
	}

	@Override
	public StringBuffer getVCard(StringBuffer sb) throws Exception {
		// Export goes through the V3 note formatter, while import in parseNext uses the V2 note
		// parser.
		return VCardFormatter.getNoteV3(sb, NOTE);
	}

	@Override
	public boolean parseNext(String line) throws Exception {
		if (line.startsWith("NOTE:") || line.startsWith("NOTE;")) {
			VCardFormatter.parseNoteV2(this, line);
			return false;
		}

		return false;
	}

	@Override
	public void writeProviderOperation(ArrayList<ContentProviderOperation> operations,
			int refId) {
		Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// Nickname.RAW_CONTACT_ID is the shared data column that every data kind inherits. This
		// back reference binds the note to the raw contact created by operation refId in the
		// batch.
		builder.withValueBackReference(Nickname.RAW_CONTACT_ID, refId);
		builder.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
		// A null note still produces a row that carries only the mimetype and the raw contact
		// reference.
		if (NOTE != null) 
		{
			builder.withValue(Note.NOTE, NOTE);
		}
		operations.add(builder.build());
	}

	@Override
	public int getResourceID() {
		return android.R.drawable.ic_menu_edit;
	}
}
