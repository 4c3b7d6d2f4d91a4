/*
 * Holds one contact relation row (the related person's name, a numeric type and a custom label)
 * read from a Contacts provider cursor, and writes it back as a batch insert operation. Only the
 * cursor constructor exists, so each instance starts from a provider row.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Relation;

import java.util.ArrayList;

public class ContentType_Relation extends 
	ContentTypeBase {

	public ContentType_Relation(Context context, Cursor cursor)
	{
		super(context);
		parse(cursor);
	}

	private String NAME = null;
	private int TYPE = 0;
	private String LABEL = null;

	public String getDetails()
	{
		return  "NAME=" + NAME + "\n" +
				"TYPE=" + TYPE +" (" + _context.getString(
						Relation.getTypeLabelResource(TYPE)
						) + ")\n" +
				"LABEL=" + LABEL + "\n";
	}

	/**
	 * The cursor must be positioned on a row whose projection includes the name, type and label
	 * columns, or getColumnIndexOrThrow throws.
	 */
	public void parse(Cursor cursor)
	{
		NAME = cursor.getString(cursor.getColumnIndexOrThrow(Relation.NAME));
		TYPE = cursor.getInt(cursor.getColumnIndexOrThrow(Relation.TYPE));
		LABEL = cursor.getString(cursor.getColumnIndexOrThrow(Relation.LABEL));
	}

	public String getDisplayText()
	{
		return NAME;
	}

	@Override
	public void writeProviderOperation(ArrayList<ContentProviderOperation> operations,
			int refId) {
		Builder builder = 
				ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// The raw contact id comes from the result of batch operation refId. TYPE is always
		// written, while name and label are skipped when null.
		builder.withValueBackReference(Nickname.RAW_CONTACT_ID, refId);
   		builder.withValue(ContactsContract.Data.MIMETYPE,Relation.CONTENT_ITEM_TYPE);
   		if (NAME != null)
   		{
   			builder.withValue(Relation.NAME ,  NAME);
   		}
   		builder.withValue(Relation.TYPE , TYPE);
   		if (LABEL != null)
   		{
   			builder.withValue(Relation.LABEL ,  LABEL);
   		}   		
		operations.add(builder.build());
	}

	@Override
	public int getResourceID() {
		return android.R.drawable.ic_menu_send;	
	}

}
