/*
 * Represents one instant-messaging data row for display and for writing back to the provider.
 * parse copies the handle, type, label and protocol columns from a stored row, and getDisplayText
 * and getDetails turn the codes into localized labels. writeProviderOperation inserts the same
 * columns under a new raw contact. It overrides neither getVCard nor parseNext, and
 * getVCardLineContextType has no entry for it, so IM rows are neither exported to nor read from
 * vCards.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContentType_IM extends ContentTypeBase {
    /**
     * DATA is the IM handle from DATA1; TYPE is the IM type code from DATA2, and 0 before parsing.
     */
    private String DATA = null;
    private int TYPE = 0;
    private String LABEL = null;
    private String PROTOCOL = null;
    private String CUSTOM_PROTOCOL = null;

    public ContentType_IM(Context ctx) {
        super(ctx);
    }

    public ContentType_IM(Context ctx, Cursor cursor) {
        super(ctx);
        parse(cursor);
    }

    @Override
    public void parse(Cursor cursor) {
        this.DATA = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA1));
        this.TYPE = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA2));
        // The protocol is kept as the stored string. Both display methods parse it, and a null or
        // non-numeric value is shown with the custom protocol label.
        this.PROTOCOL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA5));
        this.LABEL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA3));
        this.CUSTOM_PROTOCOL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA6));
    }

    @Override
    public String getDisplayText() {
        // The label lookup uses only the protocol; TYPE is shown only in getDetails.
        return DATA + " (" + _context.getString(ContactsContract.CommonDataKinds.Im.getProtocolLabelResource(protocolCode())) + ")";
    }

    @Override
    public String getDetails() {
        final StringBuilder sb = new StringBuilder();

        sb.append("DATA=").append(DATA).append("\n");
        sb.append("TYPE=").append(TYPE).append(" (").append(_context.getString(ContactsContract.CommonDataKinds.Im.getTypeLabelResource(TYPE))).append(")").append("\n");
        sb.append("PROTOCOL=").append(PROTOCOL).append(" (").append(_context.getString(ContactsContract.CommonDataKinds.Im.getProtocolLabelResource(protocolCode()))).append(")").append("\n");
        sb.append("CUSTOM_PROTOCOL=").append(CUSTOM_PROTOCOL).append("\n");
        sb.append("LABEL=").append(LABEL).append("\n");

        return sb.toString();
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> op_list, int insertID) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, insertID)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

        if (this.DATA != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Im.DATA1, DATA);
        }
        // TYPE is written unconditionally, while the four string columns are skipped when null and
        // so stay unset in the inserted row.
        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA2, TYPE);
        if (this.LABEL != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Im.DATA3, LABEL);
        }
        if (this.PROTOCOL != null) {
            // PROTOCOL is written back as the original string, not the parsed code, so a
            // non-numeric value is kept as stored.
            builder.withValue(ContactsContract.CommonDataKinds.Im.DATA5, PROTOCOL);
        }
        if (this.CUSTOM_PROTOCOL != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Im.DATA6, CUSTOM_PROTOCOL);
        }
        op_list.add(builder.build());
    }

    public int getResourceID() {
        return android.R.drawable.ic_menu_share;
    }

    /**
     * Example: the text 5 returns 5, while xmpp, an empty string or null all make Integer.parseInt
     * throw NumberFormatException, and the method returns PROTOCOL_CUSTOM.
     */
    private int protocolCode() {
        try {
            return Integer.parseInt(PROTOCOL);
        } catch (NumberFormatException e) {
            return ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
        }
    }

}
