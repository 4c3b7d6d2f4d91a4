/*
 * Fallback item for any data row whose MIME type has no dedicated class. It copies all fifteen
 * generic data columns as they are, fourteen as strings and the last as bytes, so unknown rows can
 * still be shown through getDisplayText and getDetails. It inherits the base class's empty vCard
 * output and so adds no line to exported cards.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.norvivel.mdm.android.client.base.tools.Algorithms;

import java.util.ArrayList;

public class ContentType_Default extends ContentTypeBase {

    /**
     * DATA1 to DATA14 hold the raw text of the generic columns; their meaning depends on the row's
     * MIME type, which this class does not keep.
     */
    private String DATA1 = null;
    private String DATA2 = null;
    private String DATA3 = null;
    private String DATA4 = null;
    private String DATA5 = null;
    private String DATA6 = null;
    private String DATA7 = null;
    private String DATA8 = null;
    private String DATA9 = null;
    private String DATA10 = null;
    private String DATA11 = null;
    private String DATA12 = null;
    private String DATA13 = null;
    private String DATA14 = null;
    /**
     * Read with getBlob rather than getString, so binary content keeps its bytes.
     */
    private byte[] DATA15 = null;

    public ContentType_Default(Context ctx, Cursor cursor) {
        super(ctx);
        parse(cursor);
    }

    @Override
    public void parse(Cursor cursor) {
        // The Phone.DATAn constants serve only as names of the generic data columns that every
        // data row shares; the values are not treated as phone data. Every column must be present
        // in the cursor, or getColumnIndexOrThrow throws.
        this.DATA1 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA1));
        this.DATA2 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA2));
        this.DATA3 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA3));
        this.DATA4 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA4));
        this.DATA5 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA5));
        this.DATA6 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA6));
        this.DATA7 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA7));
        this.DATA8 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA8));
        this.DATA9 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA9));
        this.DATA10 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA10));
        this.DATA11 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA11));
        this.DATA12 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA12));
        this.DATA13 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA13));
        this.DATA14 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA14));
        this.DATA15 = cursor.getBlob(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA15));
    }

    @Override
    public String getDisplayText() {
        // Shows DATA1 alone, which is null when the row leaves that column empty.
        return DATA1;
    }

    @Override
    public String getDetails() {
        // Null columns appear as the text null because StringBuilder.append prints them that way.
        // The blob is turned into text by Algorithms.toHexArray rather than appended directly.
        final StringBuilder sb = new StringBuilder();

        sb.append("DATA1=").append(DATA1).append("\n");
        sb.append("DATA2=").append(DATA2).append("\n");
        sb.append("DATA3=").append(DATA3).append("\n");
        sb.append("DATA4=").append(DATA4).append("\n");
        sb.append("DATA5=").append(DATA5).append("\n");
        sb.append("DATA6=").append(DATA6).append("\n");
        sb.append("DATA7=").append(DATA7).append("\n");
        sb.append("DATA8=").append(DATA8).append("\n");
        sb.append("DATA9=").append(DATA9).append("\n");
        sb.append("DATA10=").append(DATA10).append("\n");
        sb.append("DATA11=").append(DATA11).append("\n");
        sb.append("DATA12=").append(DATA12).append("\n");
        sb.append("DATA13=").append(DATA13).append("\n");
        sb.append("DATA14=").append(DATA14).append("\n");
        sb.append("DATA15=").append(Algorithms.toHexArray(DATA15, 36)).append("\n");

        return sb.toString();
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> op_list, int insertID) {

    }

}
