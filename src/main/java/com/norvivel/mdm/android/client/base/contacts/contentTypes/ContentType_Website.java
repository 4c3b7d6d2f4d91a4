/*
 * Holds one website entry of a contact and converts it between forms in the same way as the other
 * content types. parse reads a provider row, parseNext and getVCard hand a vCard URL line to
 * VCardFormatter, and writeProviderOperation turns the fields into an insert. Only URL is public
 * and only URL goes through the vCard helpers, so TYPE and LABEL come from parse alone. An entry
 * built from a vCard is therefore inserted with type 0 and no label.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Website extends ContentTypeBase {

    public String URL = null;

    private int TYPE = 0;
    private String LABEL = null;

    public ContentType_Website(Context context){
        super(context);
    }

    public ContentType_Website(Context context, Cursor cursor){
        super(context);
        parse(cursor);
    }

    @Override
    public String getDetails() {
        return "URL=" + URL + "\n" +
            "TYPE=" + TYPE + " (" + getTypeLabel(TYPE) + ")" + "\n" +
            "LABEL=" + LABEL + "\n";
    }

    /**
     * Maps the provider's website type constants to fixed English words for getDetails. Zero and
     * any value not listed fall through to Custom, so TYPE_BLOG gives Blog but 42 gives Custom.
     */
    private static String getTypeLabel(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE: return "Homepage";
            case ContactsContract.CommonDataKinds.Website.TYPE_BLOG: return "Blog";
            case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE: return "Profile";
            case ContactsContract.CommonDataKinds.Website.TYPE_HOME: return "Home";
            case ContactsContract.CommonDataKinds.Website.TYPE_WORK: return "Work";
            case ContactsContract.CommonDataKinds.Website.TYPE_FTP: return "FTP";
            case ContactsContract.CommonDataKinds.Website.TYPE_OTHER: return "Other";
            default: return "Custom";
        }
    }

    @Override
    public void parse(Cursor cursor) {
        URL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Website.URL));
        TYPE = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Website.TYPE));
        LABEL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Website.LABEL));
    }

    @Override
    public String getDisplayText() {
        return URL;
    }

    @Override
    public StringBuffer getVCard(StringBuffer current) throws Exception {
        return VCardFormatter.getWebsiteURLV2(current, URL);
    }

    @Override
    public boolean parseNext(String nextLine) throws Exception {
        // Accepts the URL property with a direct value ('URL:') or with parameters ('URL;'). The
        // result is false in both branches.
        if (nextLine.startsWith("URL:") || nextLine.startsWith("URL;")){
            VCardFormatter.parseWebsiteURLV2(this, nextLine);
            return false;
        }
        return false;
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> operationList, int rawContactInsertIndex) {
        // The raw contact id is a back reference to the insert at rawContactInsertIndex in the
        // same batch, so that operation must come before this one in operationList.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

        if (URL != null){
            builder.withValue(ContactsContract.CommonDataKinds.Website.URL, URL);
        }

        // TYPE is always written and is 0 when only the URL was set. LABEL is skipped when it is
        // null.
        builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, TYPE);
        if (LABEL != null){
            builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, LABEL);
        }

        operationList.add(builder.build());
    }

    @Override
    public int getResourceID() {
        return android.R.drawable.ic_menu_mylocation;
    }
}
