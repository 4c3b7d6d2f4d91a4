/*
 * Holds one contact organization row (company, title, department, job description and related
 * columns) and moves it between a Contacts provider cursor row, vCard ORG and TITLE lines, and a
 * batch insert operation. Only COMPANY and TITLE take part in vCard export. The other columns are
 * copied only between the cursor and the insert. Several lines may be fed to the same object
 * through parseNext, which decides line by line whether to accept each one, so a second ORG line
 * is turned away once COMPANY is set.
 */
package com.norvivel.mdm.android.client.base.contacts.contentTypes;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;

import com.norvivel.mdm.android.client.base.tools.VCardFormatter;

import java.util.ArrayList;

public class ContentType_Organization extends
		ContentTypeBase {
	public ContentType_Organization(Context context) {
		super(context);
	}

	public ContentType_Organization(Context context, Cursor cursor) {
		super(context);
		parse(cursor);
	}

	public String COMPANY = null;
	private int TYPE = 0;
	private String LABEL = null;
	public String TITLE = null;
	public String DEPARTMENT = null;
	private String JOB_DESCRIPTION = null;
	private String SYMBOL = null;
	private String PHONETIC_NAME = null;
	private String OFFICE_LOCATION = null;
	private String PHONETIC_NAME_STYLE = null;

	/**
	 * All ten columns must be in the cursor projection, or getColumnIndexOrThrow throws, and the
	 * cursor must already sit on the row to read.
	 */
	public void parse(Cursor cursor) {
		COMPANY = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.COMPANY));
		TYPE = cursor.getInt(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TYPE));
		LABEL = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.LABEL));
		TITLE = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TITLE));
		DEPARTMENT = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
		JOB_DESCRIPTION = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
		SYMBOL = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.SYMBOL));
		PHONETIC_NAME = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
		OFFICE_LOCATION = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
		PHONETIC_NAME_STYLE = cursor.getString(cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE));
	}

	/**
	 * The numeric TYPE is shown next to its platform label, which is looked up through the context
	 * as a string resource.
	 */
	public String getDetails() {
		return "COMPANY=" + COMPANY + "\nTYPE=" + TYPE + " ("
				+ _context.getString(ContactsContract.CommonDataKinds.Organization.getTypeLabelResource(TYPE))
				+ ")\nLABEL=" + LABEL + "\nTITLE="
				+ TITLE + "\nDEPARTMENT=" + DEPARTMENT + "\nJOB_DESCRIPTION="
				+ JOB_DESCRIPTION + "\nSYMBOL=" + SYMBOL + "\nPHONETIC_NAME="
				+ PHONETIC_NAME + "\nOFFICE_LOCATION=" + OFFICE_LOCATION
				+ "\nPHONETIC_NAME_STYLE=" + PHONETIC_NAME_STYLE + "\n";
	}

	public String getDisplayText() {
		return COMPANY + " (" + TITLE + ")";
	}

	@Override
	public StringBuffer getVCard(StringBuffer sb) throws Exception {
		return VCardFormatter.getOrganizationV2(sb,  COMPANY, TITLE);
	}

	@Override
	public boolean parseNext(String line) throws Exception {
		if (line.startsWith("ORG:") || line.startsWith("ORG;") ||
				line.startsWith("TITLE:") || line.startsWith("TITLE;"))
		{
			// Trace: with "ORG:Acme" then "TITLE:Engineer", both lines reach the parser while
			// COMPANY or TITLE is still null. Once the parser has set COMPANY, a later "ORG:Other"
			// is turned away, and once both fields are set, a further TITLE line is turned away
			// too.
			if ((line.startsWith("ORG:") || line.startsWith("ORG;")) &&
					COMPANY != null)
			{
				//we dont want multiple orgs
				return false;
			}
			else
			{
				//we do want the titles and the orgs
				if (COMPANY != null && TITLE != null)
				{
					return false;
				}
			}
			// Returns true only for a line actually handed to the parser; rejected and unrelated
			// lines give false.
			VCardFormatter.parseOrganizationV2(this, line);
			return true;
		}
		return false;
	}

	@Override
	public void writeProviderOperation(ArrayList<ContentProviderOperation> operations,
			int refId) {
		Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(Nickname.RAW_CONTACT_ID,
				refId);
		builder.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		if (COMPANY != null) {
			builder.withValue(Organization.COMPANY, COMPANY);
		}
		// TYPE is always written, including its initial 0, while every nullable column is added
		// only when it is non-null.
		builder.withValue(Organization.TYPE, TYPE);
		if (LABEL != null) {
			builder.withValue(Organization.LABEL, LABEL);
		}
		if (TITLE != null) {
			builder.withValue(Organization.TITLE, TITLE);
		}
		if (DEPARTMENT != null) {
			builder.withValue(Organization.DEPARTMENT, DEPARTMENT);
		}
		if (JOB_DESCRIPTION != null) {
			builder.withValue(Organization.JOB_DESCRIPTION, JOB_DESCRIPTION);
		}
		if (SYMBOL != null) {
			builder.withValue(Organization.SYMBOL,SYMBOL);
		}
		if (PHONETIC_NAME != null) {
			builder.withValue(Organization.PHONETIC_NAME, PHONETIC_NAME);
		}
		if (OFFICE_LOCATION != null) {
			builder.withValue(Organization.OFFICE_LOCATION, OFFICE_LOCATION);
		}
		if (PHONETIC_NAME_STYLE != null) {
			builder.withValue(Organization.PHONETIC_NAME_STYLE, PHONETIC_NAME_STYLE);
		}
		operations.add(builder.build());
	}

	@Override
	public int getResourceID() 
	{
		return android.R.drawable.ic_menu_myplaces;
	}
}
