/*
 * Represents one contact event row, such as a birthday, for display, vCard export and import.
 * Stored rows are read by parse, and vCard BDAY lines are read by parseNext through
 * VCardFormatter. writeProviderOperation inserts the event under a new raw contact.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Event extends ContentTypeBase {
    public String START_DATE = null;
    public int TYPE = 0;
    private String LABEL = null;

    public ContentType_Event(Context ctx) {
        super(ctx);
    }


    public ContentType_Event(Context ctx, Cursor cursor) {
        super(ctx);
        parse(cursor);
    }

    @Override
    public void parse(Cursor cursor) {
        this.START_DATE = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.DATA1));
        this.TYPE = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.DATA2));
        this.LABEL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.DATA3));
    }

    @Override
    public String getDisplayText() {
        // Gives the start date followed directly, with no space, by the localized event type in
        // parentheses.
        return START_DATE + "(" + _context.getString(ContactsContract.CommonDataKinds.Event.getTypeResource(TYPE)) + ")";
    }

    public String getDetails() {
        final StringBuilder sb = new StringBuilder();

        sb.append("START_DATE=").append(START_DATE).append("\n");
        sb.append("TYPE=").append(TYPE).append(" (").append(_context.getString(ContactsContract.CommonDataKinds.Event.getTypeResource(TYPE))).append(")").append("\n");
        sb.append("LABEL=").append(LABEL).append("\n");

        return sb.toString();
    }

    @Override
    public StringBuffer getVCard(StringBuffer _result) {
        // Only birthdays are exported; an event of any other type leaves the buffer unchanged, so
        // anniversaries and custom events are not written to the vCard.
        if (this.TYPE == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
            _result = VCardFormatter.getBirthdayV2(_result, START_DATE);
        }
        return _result;
    }

    @Override
    public boolean parseNext(String s) throws Exception {
        // Accepts BDAY followed by a colon or semicolon and leaves other lines untouched;
        // returning false means the BDAY line is parsed on its own.
        if (s.startsWith("BDAY:") || s.startsWith("BDAY;")) {
            VCardFormatter.parseBirthdayV2(this, s);
        }
        return false;
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> op_list, int insertID) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, insertID)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        // START_DATE and LABEL are written only when set, and TYPE always. An imported birthday is
        // therefore stored with whatever type VCardFormatter.parseBirthdayV2 assigned, or 0 if it
        // assigned none.
        if (this.START_DATE != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Event.DATA1, START_DATE);
        }
        builder.withValue(ContactsContract.CommonDataKinds.Event.DATA2, TYPE);
        if (this.LABEL != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Event.DATA3, LABEL);
        }
        op_list.add(builder.build());
    }

    public int getResourceID() {
        return android.R.drawable.ic_popup_reminder;
    }
}
