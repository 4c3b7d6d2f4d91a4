/*
 * Represents one email data row in both directions. parse reads it from a stored row for display
 * and for vCard export through VCardFormatter.getEmailV2. parseNext fills it from an EMAIL vCard
 * line for import, after which writeProviderOperation inserts it under the new raw contact.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Email extends ContentTypeBase {
    public String EMAIL = null;
    /**
     * Holds the Email type code from DATA2, and 0 when nothing has been parsed.
     */
    public int TYPE = 0;
    public String LABEL = null;

    public ContentType_Email(Context ctx) {
        super(ctx);
    }

    public ContentType_Email(Context ctx, Cursor cursor) {
        super(ctx);
        parse(cursor);
    }

    @Override
    public void parse(Cursor cursor) {
        EMAIL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA1));
        TYPE = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA2));
        LABEL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA3));
    }

    @Override
    public String getDisplayText() {
        return EMAIL;
    }

    public String getDetails() {
        final StringBuilder sb = new StringBuilder();

        sb.append("EMAIL=").append(EMAIL).append("\n");
        // The numeric type is resolved to its localized label through getTypeLabelResource, so a
        // TYPE_HOME code prints the number followed by the home label.
        sb.append("TYPE=").append(TYPE).append(" (").append(_context.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(TYPE))).append(")").append("\n");
        sb.append("LABEL=").append(LABEL).append("\n");

        return sb.toString();
    }

    @Override
    public StringBuffer getVCard(StringBuffer _result) throws Exception {
        return VCardFormatter.getEmailV2(_result, TYPE, LABEL, EMAIL);
    }

    @Override
    public boolean parseNext(String s) throws Exception {
        // Only a line starting with EMAIL followed by a colon or semicolon is parsed, so
        // EMAIL;HOME:... qualifies but EMAILX... does not. The result is always false, so
        // parseVCard never gives this item a continuation line.
        if (s.startsWith("EMAIL:") || s.startsWith("EMAIL;")) {
            VCardFormatter.parseEmailV2(this, s);
        }
        return false;
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> op_list, int insertID) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, insertID)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

        // A null email or label is left out of the insert, while TYPE is always written, as 0 when
        // never set.
        if (this.EMAIL != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Email.DATA1, EMAIL);
        }
        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA2, TYPE);
        if (this.LABEL != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Email.DATA3, LABEL);
        }
        op_list.add(builder.build());
    }

    @Override
    public int getResourceID() {
        return android.R.drawable.ic_menu_send;
    }

}
