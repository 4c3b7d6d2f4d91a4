/*
 * Defines the common shape of one contact data item and the two factories that create items.
 * getCorrectMIMEType turns a stored data row into a populated subclass chosen by its MIME type,
 * and is used for export. getVCardLineContextType turns a vCard property name into an empty
 * subclass that parseNext then fills, and is used for import. Subclasses supply display text,
 * detail text and the insert operation that writes the item under a new raw contact.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public abstract class ContentTypeBase {

    /**
     * Shared with subclasses, which use it to resolve label string resources.
     */
    final Context _context;

    ContentTypeBase(Context context) {
        this._context = context;
    }

    public abstract void parse(Cursor cursor);

    public abstract String getDisplayText();

    public abstract String getDetails();

    @SuppressWarnings("SameReturnValue")
    public int getResourceID() {
        return android.R.drawable.ic_menu_help;
    }

    /**
     * Implementations append their data insert to operations; insertID is the batch index of the
     * raw-contact insert they point back to.
     */
    public abstract void writeProviderOperation(ArrayList<ContentProviderOperation> operations, int insertID);

    /**
     * Reads the MIMETYPE column of the current row; Phone.MIMETYPE names the same column that
     * every data row has. Any type not listed falls back to ContentType_Default, so the result is
     * never null, but a null MIME type makes the string switch throw NullPointerException. Each
     * subclass constructor parses the row at once, so the cursor must stay on that row until this
     * returns.
     */
    public static ContentTypeBase getCorrectMIMEType(Context context, Cursor cursor) {
        ContentTypeBase item = null;

        String mime_type = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
        switch (mime_type) {
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                item = new ContentType_Phone(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                item = new ContentType_StructuredName(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                item = new ContentType_Photo(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                item = new ContentType_StructuredPostal(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                item = new ContentType_Email(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                item = new ContentType_Event(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE:
                item = new ContentType_GroupMembership(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                item = new ContentType_IM(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                item = new ContentType_Nickname(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                item = new ContentType_Note(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                item = new ContentType_Organization(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE:
                item = new ContentType_Relation(context, cursor);
                break;
            case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                item = new ContentType_Website(context, cursor);
                break;
            default:
                item = new ContentType_Default(context, cursor);
                break;
        }
        return item;
    }

    @SuppressWarnings("SameReturnValue")
    public StringBuffer getVCard(StringBuffer _result) throws Exception {
        return _result;
    }
    @SuppressWarnings("EmptyMethod")
    public boolean parseNext(String line) throws Exception {
        return false;
    }

    /**
     * Matching is exact and case-sensitive. FN and N share the name type, and ORG and TITLE share
     * the organization type. An unknown name returns null, which parseVCard skips.
     */
    public static ContentTypeBase getVCardLineContextType(Context _context, String linetype) {
        switch (linetype) {
            case "FN":
            case "N":
                return new ContentType_StructuredName(_context);
            case "BDAY":
                return new ContentType_Event(_context);
            case "TEL":
                return new ContentType_Phone(_context);
            case "EMAIL":
                return new ContentType_Email(_context);
            case "URL":
                return new ContentType_Website(_context);
            case "ADR":
                return new ContentType_StructuredPostal(_context);
            case "ORG":case "TITLE":
                return new ContentType_Organization(_context);
            case "NOTE":
                return new ContentType_Note(_context);
            case "NICKNAME":
                return new ContentType_Nickname(_context);
            case "PHOTO":
                return new ContentType_Photo(_context);
            default:
                return null;
        }
    }
}
