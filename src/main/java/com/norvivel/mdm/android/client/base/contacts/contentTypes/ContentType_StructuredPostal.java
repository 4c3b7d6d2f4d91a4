/*
 * Holds one postal address of a contact and moves it between three forms. A row from the Android
 * contacts provider is read through parse. A vCard ADR line is read through parseNext or written
 * through getVCard, and both hand the work to VCardFormatter. writeProviderOperation builds an
 * insert operation for the provider. The public fields are the state these paths share, so a field
 * filled by one path is what the others emit. The formatted address is private and only parse
 * assigns it, so an address built from vCard lines keeps it null, and getDisplayText then returns
 * null.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_StructuredPostal extends ContentTypeBase {

    public int TYPE = 0;
    public String LABEL = null;
    public String STREET = null;
    public String POBOX = null;
    public String NEIGHBORHOOD = null;
    public String CITY = null;
    public String REGION = null;
    public String POSTCODE = null;
    public String COUNTRY = null;

    private String FORMATTED_ADDRESS = null;

    public ContentType_StructuredPostal(Context context){
        super(context);
    }

    /**
     * The cursor must already sit on a StructuredPostal data row. parse throws
     * IllegalArgumentException from getColumnIndexOrThrow if any of its columns is missing from
     * the projection.
     */
    public ContentType_StructuredPostal(Context context, Cursor cursor){
        super(context);
        parse(cursor);
    }

    @Override
    public String getDetails() {
        return "FORMATTED_ADDRESS=" + FORMATTED_ADDRESS + "\n" +
            "TYPE=" + TYPE + " (" + _context.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(TYPE)) + ")" + "\n" +
            "LABEL=" + LABEL + "\n" +
            "STREET=" + STREET + "\n" +
            "POBOX=" + POBOX + "\n" +
            "NEIGHBORHOOD=" + NEIGHBORHOOD + "\n" +
            "CITY=" + CITY + "\n" +
            "REGION=" + REGION + "\n" +
            "POSTCODE=" + POSTCODE + "\n" +
            "COUNTRY=" + COUNTRY + "\n";
    }

    @Override
    public void parse(Cursor cursor) {
        // Each read looks up its column by name, so the column order in the cursor does not
        // matter. getString yields null for a SQL NULL, and a null field is later left out by
        // writeProviderOperation.
        FORMATTED_ADDRESS = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        TYPE = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
        LABEL = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
        STREET = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        POBOX = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));

        NEIGHBORHOOD = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
        CITY = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
        REGION = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
        POSTCODE = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

        COUNTRY = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
    }

    @Override
    public String getDisplayText() {
        return FORMATTED_ADDRESS;
    }

    @Override
    public StringBuffer getVCard(StringBuffer current) throws Exception {
        // The arguments follow the order getPostalV2 takes, not the field order of this class: PO
        // box comes before street and neighborhood after city. Swapping two adjacent strings still
        // compiles but moves values silently. The formatted address is not passed, so it never
        // reaches the vCard.
        return VCardFormatter.getPostalV2(
                current,
                TYPE,
                LABEL,
                POBOX,
                STREET,
                CITY,
                NEIGHBORHOOD,
                REGION,
                POSTCODE,
                COUNTRY);
    }

    @Override
    public boolean parseNext(String nextLine) throws Exception {
        // An address line starts with either 'ADR;' (parameters follow) or 'ADR:' (the value
        // follows), and this instance is passed to the formatter. The method returns false whether
        // or not the line matched.
        if (nextLine.startsWith("ADR;") || nextLine.startsWith("ADR:")){
            VCardFormatter.parsePostalV2(this, nextLine);
            return false;
        }
        return false;
    }

    @Override
    public void writeProviderOperation(ArrayList<ContentProviderOperation> operationList, int rawContactInsertIndex) {
        // The back reference takes the raw contact id from the result of the operation at
        // rawContactInsertIndex in the same batch. That raw contact insert must therefore already
        // sit in operationList at that index when the batch is applied.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

        if (FORMATTED_ADDRESS != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, FORMATTED_ADDRESS);
        }
        // TYPE is written even when nothing set it, so an address that was never parsed goes in
        // with type 0. The string fields are added only when they are non-null, which leaves those
        // columns unset instead of storing null.
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, TYPE);
        if (LABEL != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, LABEL);
        }

        if (STREET != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, STREET);
        }
        if (POBOX != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, POBOX);
        }

        if (NEIGHBORHOOD != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, NEIGHBORHOOD);
        }
        if (CITY != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, CITY);
        }
        if (REGION != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, REGION);
        }
        if (POSTCODE != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, POSTCODE);
        }
        if (COUNTRY != null){
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, COUNTRY);
        }
        operationList.add(builder.build());
    }

    @Override
    public int getResourceID() {
        return android.R.drawable.ic_menu_mapmode;
    }
}
