/*
 * Represents a contact's membership in one group, identified by the group's row id and optionally
 * its source id. On export, ContactsRAWInfo collects getRowID values into a single categories line
 * instead of calling getVCard. On import, createNewGroupOperation can add a group row for an
 * account, and writeProviderOperation links the new raw contact to a group row id.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContentType_GroupMembership extends ContentTypeBase {
    /**
     * Stays 0 until parse or a caller sets it; writeProviderOperation writes it as is.
     */
    public long GROUP_ROW_ID = 0;
    public String GROUP_SOURCE_ID = null;
    public ArrayList<String> groupNames = null;

    // constructor
    public ContentType_GroupMembership(Context ctx) {
        super(ctx);
    }

    public ContentType_GroupMembership(Context ctx, Cursor cursor) {
        super(ctx);
        parse(cursor);
    }

    /**
     * Builds an insert of a new row in the groups table titled cat, owned by the given account
     * name and type.
     */
    public static ContentProviderOperation createNewGroupOperation(String cat, String account_name, String account_type) {
        return ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
                .withValue(ContactsContract.Groups.ACCOUNT_TYPE, account_type)
                .withValue(ContactsContract.Groups.ACCOUNT_NAME, account_name)
                .withValue(ContactsContract.Groups.TITLE, cat)
                .build();
    }

    @Override
    public void parse(Cursor cursor) {
        this.GROUP_ROW_ID = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
        this.GROUP_SOURCE_ID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID));
    }

    @Override
    public String getDisplayText() {
        // Example: row 4 with source id abc shows as 4(abc), and an unset source id shows as
        // 4(null).
        return GROUP_ROW_ID + "(" + this.GROUP_SOURCE_ID + ")";
    }

    @Override
    public String getDetails() {
        final StringBuilder sb = new StringBuilder();

        sb.append("GROUP_ROW_ID=").append(GROUP_ROW_ID).append("\n");
        sb.append("GROUP_SOURCE_ID=").append(GROUP_SOURCE_ID).append("\n");

        return sb.toString();
    }

    public long getRowID() {
        return GROUP_ROW_ID;
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> op_list, int insertID) {
        // group membership
        ContentProviderOperation.Builder builder0 = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, insertID)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        // DATA1 is the column that holds the group row id for membership rows, and it is always
        // written; GROUP_SOURCE_ID is added only when non-null.
        builder0.withValue(ContactsContract.CommonDataKinds.GroupMembership.DATA1, GROUP_ROW_ID);
        if (this.GROUP_SOURCE_ID != null) {
            builder0.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, GROUP_SOURCE_ID);
        }
        op_list.add(builder0.build());
    }

    @Override
    public int getResourceID() {
        return android.R.drawable.ic_menu_today;
    }
}
