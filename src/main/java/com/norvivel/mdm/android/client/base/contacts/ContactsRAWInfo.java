/*
 * Wraps one row of the raw contacts table and converts contacts to and from vCard 2.1 text. For
 * export, getVCardDetails asks the ContactsManager for this raw contact's data rows. It builds a
 * ContentTypeBase subclass for each row through getCorrectMIMEType and lets each append its own
 * vCard lines. For import, parseVCard turns vCard lines into unsaved items.
 * createNewRAWContactOperation makes the raw-contact insert that their writeProviderOperation
 * calls point back to.
 */
package com.norvivel.mdm.android.client.base.contacts;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentTypeBase;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_AccountName;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_GroupMembership;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.VCardFormatter;
import com.norvivel.mdm.android.client.base.tools.VCardLineParser;

import java.util.ArrayList;

/**
 * From an SQL view of the contacts
 */
public class ContactsRAWInfo {

    private final Context _context;
    private final long _id;
    private final String _accountName;
    private final String _accountType;

    /**
     * The cursor must be positioned on a row and contain every column named here, or
     * getColumnIndexOrThrow throws IllegalArgumentException. Of the values read, the private
     * constructor keeps the context, the id, and the account name and type.
     */
    public ContactsRAWInfo(Context context, Cursor cursor) {
        this(context,
                cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.AGGREGATION_MODE)),
                cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.CONTACT_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.CUSTOM_RINGTONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DELETED)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DIRTY)),
                cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.LAST_TIME_CONTACTED)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SEND_TO_VOICEMAIL)),
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.STARRED)),
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC1)),
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC2)),
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC3)),
                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC4)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.TIMES_CONTACTED)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.VERSION))
        );
    }

    private ContactsRAWInfo(Context context, long _id, String _account_name, String _account_type, int _aggregation_mode, long _contact_id, long _custom_ringtone, int _deleted, int _dirty, long _last_time_contacted, int _send_to_voicemail, String _source_id, int _starred, String _sync1, String _sync2, String _sync3, String _sync4, int _times_contacted, int _version) {
        this._context = context;
        this._id = _id;
        this._accountName = _account_name;
        this._accountType = _account_type;
    }

    public String getAccountName() {
        return _accountName;
    }

    /**
     * Starts an insert batch. Data inserts added later reference this row's new id through
     * withValueBackReference with insertID, the index of this operation in the batch. When this is
     * the first entry, insertID is 0.
     */
    public static ContentProviderOperation createNewRAWContactOperation(String accountName, String accountType) {
        ContentProviderOperation.Builder operationBuilder;
        operationBuilder = ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        return operationBuilder.build();
    }

    /**
     * Returns unsaved items in input order. Each property name picks an item through
     * getVCardLineContextType, unknown names are skipped, and X-IRMC-LUID becomes a
     * ContentType_AccountName. Each item receives the whole lineText, which is why the LUID branch
     * cuts at the first colon and parseNext checks the property prefix itself.
     */
    public static ArrayList<ContentTypeBase> parseVCard(Context context, ArrayList<String> lines) throws Exception {
        ArrayList<ContentTypeBase> items = new ArrayList<>();
        VCardLineParser parser = new VCardLineParser(lines);
        for (int i = 0; i < parser.lineName.size(); i++) {
            String lineName = parser.lineName.get(i);
            String lineText = parser.lineText.get(i);
            if (lineName.equals("X-IRMC-LUID")) {
                // the LUID value is base64 encoded and comma separated; fields 1 and 2 hold the account
                try {
                    // Example: a decoded value x,name,type yields account name "name" and account
                    // type "type". Fewer than three fields throws ArrayIndexOutOfBoundsException,
                    // and the line is skipped.
                    String[] parts = new String(Base64.decode(lineText.substring(lineText.indexOf(':') + 1))).split(",");
                    items.add(new ContentType_AccountName(context, parts[1], parts[2]));
                } catch (Exception ignored) {
                    // malformed LUID, skip it
                }
            } else {
                ContentTypeBase item = ContentTypeBase.getVCardLineContextType(context, lineName);
                if (item != null) {
                    // Removing the accepted line at index next, which is at least i + 1, stops the
                    // outer loop from reading it again as a property of its own. Email and Event
                    // always return false, so their lines are parsed alone.
                    if (item.parseNext(lineText)) {
                        // feed the following lines until one is accepted, then drop that line
                        for (int next = i + 1; next < parser.lineName.size(); next++) {
                            if (item.parseNext(parser.lineText.get(next))) {
                                parser.lineName.remove(next);
                                parser.lineText.remove(next);
                                break;
                            }
                        }
                    }
                    // The item is kept whether or not parseNext recognised its line.
                    items.add(item);
                }
            }
        }
        return items;
    }

    public long getId() {
        return _id;
    }

    /**
     * Writes nothing when the contact has no data rows. Group memberships are held back: their row
     * ids are joined with commas, so rows 3 and 7 give 3,7. That string is passed once to
     * VCardFormatter.getCategoriesV2 after all other properties and before the LUID line. Any
     * failure, including one from the cursor query, is rethrown wrapped with the original as
     * cause, and the cursor is closed either way.
     */
    public void getVCardDetails(ContactsManager contactsManager, String LUID, StringBuffer result) throws Exception {
        try (Cursor cursor = contactsManager.getRawContactData(this)) {
            if (cursor.getCount() >= 1) {
                result.append("BEGIN:VCARD");
                result.append("\r\n");

                result.append("VERSION:2.1");
                result.append("\r\n");

                cursor.moveToFirst();
                StringBuilder sbCategories = new StringBuilder();

                while (!cursor.isAfterLast()) {
                    ContentTypeBase contentItem = ContentTypeBase.getCorrectMIMEType(_context, cursor);
                    // The exact class comparison means only ContentType_GroupMembership rows take
                    // this branch.
                    if (contentItem.getClass().equals(ContentType_GroupMembership.class)) {
                        if (sbCategories.length() > 0) sbCategories.append(",");
                        ContentType_GroupMembership gm = (ContentType_GroupMembership) contentItem;
                        sbCategories.append(gm.getRowID());
                    } else {
                        result = contentItem.getVCard(result);
                    }
                    cursor.moveToNext();
                }

                if (sbCategories.length() > 0) {
                    result = VCardFormatter.getCategoriesV2(result, contactsManager, sbCategories.toString(), this);
                }
                result.append("X-IRMC-LUID:").append(LUID);
                result.append("\r\n");
                result.append("END:VCARD");
                result.append("\r\n");
            }
        } catch (Exception ex) {
            throw new Exception("Failed to retrieve contact details!", ex);
        }
    }

    public String getAccountType() {
        return _accountType;
    }
}
