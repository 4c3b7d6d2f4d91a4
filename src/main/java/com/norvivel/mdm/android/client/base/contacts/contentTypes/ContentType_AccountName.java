/*
 * Carries the account name and type recovered from a vCard's X-IRMC-LUID line during import; it
 * holds no data row of its own.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class ContentType_AccountName extends ContentTypeBase {
    public String ACCOUNT_NAME = null;
    public String ACCOUNT_TYPE = null;

    public ContentType_AccountName(Context ctx) {
        super(ctx);
    }

    /**
     * The literal text null in either field is stored as a real null, so a LUID field containing
     * that word gives no account.
     */
    public ContentType_AccountName(Context ctx, String name, String type) {
        super(ctx);
        ACCOUNT_NAME = name;
        ACCOUNT_TYPE = type;
        if (ACCOUNT_NAME != null && ACCOUNT_NAME.equals("null")) ACCOUNT_NAME = null;
        if (ACCOUNT_TYPE != null && ACCOUNT_TYPE.equals("null")) ACCOUNT_TYPE = null;
    }

    @Override
    public void parse(Cursor cursor) {
    }

    @Override
    public String getDisplayText() {
        return null;
    }

    @Override
    public String getDetails() {
        return null;
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> op_list, int insertID) {
    }
}
