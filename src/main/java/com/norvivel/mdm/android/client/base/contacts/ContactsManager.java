/*
 * Backs up, restores and deletes device contacts through the Android contacts provider, and runs
 * the raw-contact, data-row and group queries the rest of the contacts package uses. Export runs
 * two passes over raw contacts: one over a cursor that leaves out a fixed set of account types,
 * and one over every row that keeps only rows with no account type. Each kept row is written as a
 * vCard to one file. Import reads such a file back one card at a time and inserts each card with a
 * single provider batch, optionally after deleting contacts with the same two passes. Every query
 * goes through the one application context that the constructor reads from the wrapper.
 */
package com.norvivel.mdm.android.client.base.contacts;

import static com.norvivel.mdm.android.client.base.tools.MDMLogger.LOG_TAG_MDM_EVENT;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentTypeBase;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_AccountName;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_GroupMembership;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ContactsManager {

	private final MDMWrapper _wrapper;

	private final Context _context;

	/**
	 * Log tag used by AppLog; MDMLogger calls use LOG_TAG_MDM_EVENT instead.
	 */
	private static final String TAG = Constants.TAG_PREFFIX + "CM";

	/**
	 * The context is read from the wrapper once here; the wrapper is still kept so UserLog
	 * messages can fetch their strings.
	 */
	public ContactsManager(MDMWrapper wrapper) {
		_wrapper = wrapper;
		_context = wrapper.getAppContext();
	}

	// pulls back the data row with the passed in id
	public static Cursor getContactData(Context context, long contactID) {
		// Matches Data._ID, the id of the data row, not the contact id, so at most one row comes
		// back; the caller owns the cursor and must close it.
		return context.getContentResolver().query(Data.CONTENT_URI, null, Data._ID + "=?", new String[] { String.valueOf(contactID) }, null);
	}

	/**
	 * Walks every row even when VERBOSE is off; only the printing is skipped. try-with-resources
	 * closes the cursor.
	 */
	private void printContactList() {
		try (Cursor people = getAllContacts()) {
			people.moveToFirst();
			while (people.isAfterLast() == false) {
				if (MDMWrapper.VERBOSE) {
					System.out.println("Display_Name:" + people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
				}
				people.moveToNext();
			}
		}
	}

	private void printFullContactList() {
		try (Cursor people = getAllPossibleContacts()) {
			people.moveToFirst();
			while (people.isAfterLast() == false) {
				if (MDMWrapper.VERBOSE) {
					System.out.println("Display_Name:" + people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
				}
				people.moveToNext();
			}
		}
	}

	private Cursor getAllContacts() {
		final ContentResolver cr = _context.getContentResolver();
		// Excludes five account types. Under SQL rules a NULL ACCOUNT_TYPE makes each <> test
		// NULL, so rows with no account type are also excluded here; the nullclause pass picks
		// them up.
		return cr.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE + " <> 'com.android.contacts.sim'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'vnd.sec.contact.sim'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'com.skype.contacts.sync'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'com.android.exchange'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'com.google'" + " ", null, null);
	}

	private Cursor getAllPossibleContacts() {
		final ContentResolver cr = _context.getContentResolver();
		// No selection: every raw contact, of every account type, is returned.
		return cr.query(RawContacts.CONTENT_URI, null, null, null, null);
	}

	/*
	 * Group Membership
	 */
	public Cursor getContactDataGroups(ContactsRAWInfo info, String sortOrder) {
		// The raw contact id is placed straight into the SQL text, not bound as an argument; the
		// mimetype test keeps only group-membership rows.
		final String where = GroupMembership.RAW_CONTACT_ID + "=" + info.getId() + " AND " + Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
		final ContentResolver cr = _context.getContentResolver();
		return cr.query(Data.CONTENT_URI, null, where, null, sortOrder);
	}

	private Cursor getPhoneRAWContacts() {
		return getAllContacts();
	}

	/**
	 * The two diagnostic dumps are wrapped in their own try, so a failure there is logged and the
	 * export still goes on.
	 */
	public void exportContactsAsVCard(String file) throws Exception {

		FileOutputStream ofstream = null;
		try {
			try {

				MDMLogger.writeInfo(LOG_TAG_MDM_EVENT, "[Contacts] begin of contact DUMP");
				printContactList();
				MDMLogger.writeInfo(LOG_TAG_MDM_EVENT, "[Contacts] end of contact DUMP");
				MDMLogger.writeInfo(LOG_TAG_MDM_EVENT, "[Contacts] begin of contact FULL-DUMP");
				printFullContactList();
				MDMLogger.writeInfo(LOG_TAG_MDM_EVENT, "[Contacts] end of contact FULL-DUMP");
			} catch (final Exception ex) {
				MDMLogger.writeException(_context, LOG_TAG_MDM_EVENT, "Failed to list contacts", ex);
			}
			FileSystem.createFolderForFile(file);
			ofstream = new FileOutputStream(file);
			final OutputStreamWriter oStreamWriter = new OutputStreamWriter(ofstream);
			// Counting consumes and closes these cursors, so fresh cursors are queried below for
			// the real write. C1 counts the filtered pass and C2 counts the rows with a null
			// account type.
			int c1 = sumContacts(getPhoneRAWContacts(), false);
			int c2 = sumContacts(getAllPossibleContacts(), true);
			MDMLogger.writeInfo(LOG_TAG_MDM_EVENT, "Backup progress: C1=" + c1 + ", C2=" + c2);
			// Phone Contacts
			final Cursor people = getPhoneRAWContacts();
			// Lost Contact Types
			final Cursor possiblePeople = getAllPossibleContacts();
			// Order matters only for the file layout: filtered-account contacts come first, then
			// rows with no account type.
			pushContacts(oStreamWriter, people, false); // backup known contact
														// types
			pushContacts(oStreamWriter, possiblePeople, true); // backup unknown
																// contact types
			UserLog.append(UserLog.Type.INFO, _wrapper.getAppContext().getString(R.string.message_backup_contacts_ok));
		} catch (final Exception ex) {
			// Any failure, even after some cards are written, is logged and rethrown wrapped. The
			// finally block closes the stream, leaving whatever was already flushed in the file.
			MDMLogger.writeException(_context, LOG_TAG_MDM_EVENT, "Failed to generate contacts", ex);
			throw new Exception("Failed to generate contacts Vcard!", ex);
		} finally {
			if (ofstream != null) {
				ofstream.close();
			}
		}
	}

	/**
	 * Writes one vCard per kept row. With nullclause false, process stays false, so every row is
	 * written. With nullclause true, only rows whose ACCOUNT_TYPE is null are written, and both
	 * account fields become the text "null".
	 */
	private void pushContacts(OutputStreamWriter oStreamWriter, Cursor people, boolean nullclause) {
		boolean process = false;
		try {
			people.moveToFirst();
			// accountName keeps its last value between rows; in the nullclause pass it is only
			// ever "" or "null".
			String accountName = "";
			String accountType = "";
			final StringBuffer sb = new StringBuffer();
			while (people.isAfterLast() == false) {
				try {
					final ContactsRAWInfo info = new ContactsRAWInfo(_context, people);
					process = false;
					accountType = people.getString(people.getColumnIndex(RawContacts.ACCOUNT_TYPE));
					if (nullclause) {
						if (accountType != null) {
							process = true;
						} else {
							accountType = "null";
							accountName = "null";
						}
					} else {
						accountName = people.getString(people.getColumnIndex(RawContacts.ACCOUNT_NAME));
						process = false;
					}
					if (process == false) {
						// Header passed to the vCard builder as Base64 of
						// "id,accountName,accountType". For example, raw contact 42 in the
						// null-type pass gives "42,null,null".
						final String contactDetails = people.getString(people.getColumnIndex(BaseColumns._ID)) + "," + accountName + "," + accountType;
						sb.setLength(0);
						info.getVCardDetails(this, Base64.encodeBytes(contactDetails.getBytes()), sb);
						// Flushed after every card so finished cards reach the stream before a
						// later failure.
						oStreamWriter.write(sb.toString());
						oStreamWriter.flush();
					}
				} catch (final Exception exx) {
					MDMLogger.writeException(_context, MDMLogger.LOG_TAG_MDM_EVENT, "Failed to add a contact", exx);
				}
				people.moveToNext();
			}
			people.close();
		} catch (final Exception ex) {

		}
	}

	/**
	 * Uses the same row choice as pushContacts: every row when nullclause is false, only rows with
	 * a null ACCOUNT_TYPE when true. Closes the cursor it is given.
	 */
	private int deleteContacts(Cursor people, boolean nullclause) {
		int ret = 0;
		try {
			people.moveToFirst();
			String contactName = "";
			boolean process = false;
			while (people.isAfterLast() == false) {
				try {
					final ContactsRAWInfo info = new ContactsRAWInfo(_context, people);
					final String accountType = people.getString(people.getColumnIndex(RawContacts.ACCOUNT_TYPE));
					int name = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
					// DISPLAY_NAME is read by column lookup on a raw-contact cursor, only for this
					// log line.
					AppLog.w(TAG, "contact " + accountType + "=>" + people.getString(name));
					process = false;
					if (nullclause) {
						if (accountType != null) {
							process = true;
						}
					} else {
						contactName = people.getString(people.getColumnIndex(RawContacts.ACCOUNT_NAME));
						process = false;
					}
					if (process == false) {
						final String id = people.getString(people.getColumnIndex(BaseColumns._ID));
						// ret goes up before the delete call, so a row whose delete throws is
						// still counted.
						ret++;
						deleteRAWContact(id);
					}
				} catch (final Exception exx) {
					MDMLogger.writeException(_context, MDMLogger.LOG_TAG_MDM_EVENT, "Failed to add a contact", exx);
				}
				people.moveToNext();
			}
			people.close();
		} catch (final Exception ex) {

		}
		return ret;
	}

	/**
	 * Mirrors pushContacts row for row, but builds each card without writing it. The result is the
	 * number of rows that would be written; a row whose card fails to build is not counted.
	 */
	private int sumContacts(Cursor people, boolean nullclause) {
		int ret = 0;
		try {
			people.moveToFirst();
			boolean process = false;
			String accountName = "";
			String accountType = "";
			final StringBuffer sb = new StringBuffer();
			while (people.isAfterLast() == false) {
				try {
					final ContactsRAWInfo info = new ContactsRAWInfo(_context, people);
					process = false;
					accountType = people.getString(people.getColumnIndex(RawContacts.ACCOUNT_TYPE));
					if (nullclause) {
						if (accountType != null) {
							process = true;
						} else {
							accountType = "null";
							accountName = "null";
						}
					} else {
						accountName = people.getString(people.getColumnIndex(RawContacts.ACCOUNT_NAME));
						process = false;
					}
					if (process == false) {
						final String contactDetails = people.getString(people.getColumnIndex(BaseColumns._ID)) + "," + accountName + "," + accountType;
						sb.setLength(0);
						info.getVCardDetails(this, Base64.encodeBytes(contactDetails.getBytes()), sb);
						ret++;
					}
				} catch (final Exception exx) {
					MDMLogger.writeException(_context, MDMLogger.LOG_TAG_MDM_EVENT, "Failed to add a contact", exx);
				}
				people.moveToNext();
			}
			people.close();
		} catch (final Exception ex) {

		}
		return ret;
	}

	/**
	 * Returns the number of cards imported. A card ends at a line exactly equal to "END:VCARD".
	 * All lines since the previous end are parsed together, and text after the last end marker is
	 * dropped.
	 */
	public int importContactsFromVCard(String filename, boolean removeExisting) throws Exception {

		FileInputStream ifstream = null;
		InputStreamReader iStreamReader = null;
		int lineCount = 0;
		try {
			final ArrayList<String> lines = new ArrayList<String>();
			String line;
			int count = 0;
			UserLog.append(UserLog.Type.INFO, _context.getString(R.string.message_restore_contacts_start));
			// Existing contacts are deleted before the input file is opened.
			if (removeExisting) {
				UserLog.append(UserLog.Type.WARNING, _context.getString(R.string.message_restore_contacts_remove));
				deleteAllPhoneRAWContacts();
			}
			ifstream = new FileInputStream(filename);
			iStreamReader = new InputStreamReader(ifstream);
			final BufferedReader br = new BufferedReader(iStreamReader, 8192);
			while ((line = br.readLine()) != null) {
				lines.add(line);
				lineCount++;
				if (line.equals("END:VCARD")) {
					// Account arguments are null here; an account-name entry parsed from the card,
					// if present, overrides them in createRAWContact.
					createRAWContact(ContactsRAWInfo.parseVCard(_context, lines), null, null);
					count++;
					lines.clear();
				}
			}
			UserLog.append(UserLog.Type.INFO, _context.getString(R.string.message_restore_contacts_ok));
			return count;
		} catch (final Exception ex) {
			// lineCount is the number of lines read so far, which helps locate the card that
			// failed.
			throw new Exception("Failed to import vCard contacts, line =" + lineCount, ex);
		} finally {
			if (iStreamReader != null) {
				iStreamReader.close();
			}
			if (ifstream != null) {
				ifstream.close();
			}
		}
	}

	/**
	 * The match is on exact class, so subclasses are not picked; if several account-name entries
	 * exist, the last one wins.
	 */
	private void createRAWContact(ArrayList<ContentTypeBase> types, String account_name, String account_type) throws Exception {
		try {
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < types.size(); i++) {
				if (types.get(i).getClass() == ContentType_AccountName.class) {
					final ContentType_AccountName c = (ContentType_AccountName) types.get(i);
					account_name = c.ACCOUNT_NAME;
					account_type = c.ACCOUNT_TYPE;
				}
			}
			// The raw-contact insert goes first in the batch, at index 0, the same index passed to
			// every writer below.
			operations.add(ContactsRAWInfo.createNewRAWContactOperation(account_name, account_type));
			for (int i = 0; i < types.size(); i++) {
				types.get(i).writeProviderOperation(operations, 0);
			}
			// All operations for the contact are sent in one applyBatch call.
			_context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (final Exception ex) {
			throw new Exception("Failed to create new RAW contact", ex);
		}
	}

	// pulls back all the data associated to the passed in raw contact
	public Cursor getRawContactData(ContactsRAWInfo info) {
		// Every data row of one raw contact, matched on RAW_CONTACT_ID.
		return getRawContactData(Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(info.getId()) });
	}

	public Cursor getRawContactData(long cid) {
		// Despite the overload, this matches Data._ID, so it returns the single data row with that
		// id.
		return getRawContactData(Data._ID + "=?", new String[] { String.valueOf(cid) });
	}

	private Cursor getRawContactData(String where, String[] params) {
		return _context.getContentResolver().query(Data.CONTENT_URI, null, where, params, null);
	}

	// pulls back all the data associated to the passed in contact id
	public Cursor getContactData(ContactInfo info) {
		return _context.getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + "=?", new String[] { String.valueOf(info.getId()) }, null);
	}

	/*
	 * Group
	 */
	public Cursor getContactGroups() {
		return getContactGroups(null, null, "_id");
	}

	private Cursor getContactGroups(String where, String[] args, String sortOrder) {
		final ContentResolver cr = _context.getContentResolver();
		return cr.query(Groups.CONTENT_URI, null, where, args, sortOrder);
	}

	/**
	 * The argument is matched against the group title, not the id.
	 */
	private Cursor getContactGroupName(String gid) {
		return getContactGroups("title=?", new String[] { gid }, "_id");
	}

	private void createNewGroup(String group, String account_name, String account_type) throws Exception {
		try {
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			operations.add(ContentType_GroupMembership.createNewGroupOperation(group, account_name, account_type));
			_context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (final Exception ex) {
			throw new Exception("Failed to create new RAW contact", ex);
		}
	}

	/**
	 * Finds a group by title and creates it with no account if no row matches. It re-queries so
	 * the new row's _ID and SOURCE_ID come from the provider. If several groups share the title,
	 * the first by _id is used.
	 */
	public ContentType_GroupMembership createGroupIfNotExist(String group) throws Exception {
		Cursor c = null;
		try {
			c = getContactGroupName(group);
			c.moveToFirst();
			if (c.isAfterLast()) {
				createNewGroup(group, null, null);
				// The first cursor is closed before it is replaced; the finally block closes only
				// the last one.
				c.close();
				c = getContactGroupName(group);
				c.moveToFirst();
			}
			final ContentType_GroupMembership ret = new ContentType_GroupMembership(_context);
			final long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
			final String sourceid = c.getString(c.getColumnIndex(Groups.SOURCE_ID));
			ret.GROUP_ROW_ID = id;
			ret.GROUP_SOURCE_ID = sourceid;
			return ret;
		} catch (final Exception ex) {
			throw new Exception("Failed to create new group", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public Cursor getContactGroupsFromList(String listOfIDs) {
		final ContentResolver cr = _context.getContentResolver();
		// listOfIDs is put verbatim inside IN(...), so it must be a comma-separated list of group
		// ids.
		return cr.query(Groups.CONTENT_URI, null, BaseColumns._ID + " IN(" + listOfIDs + ")", null, BaseColumns._ID);
	}

	public ContactInfo getContactInfo(String contactLookupKey) throws Exception {
		Cursor c = null;
		try {
			// Looks the contact up by lookup key, not by row id.
			final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
			c = _context.getContentResolver().query(uri, null, null, null, "_id");
			if (c != null) {
				c.moveToFirst();
			}
			// The cursor is closed in finally right after this, so it is only valid while
			// ContactInfo is being built.
			return new ContactInfo(_context, c);
		} catch (final Exception ex) {
			throw new Exception("Failed to find contact with lookup = " + contactLookupKey + "!", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public ContactsRAWInfo getRAWContactInfo(long rawContactID) throws Exception {
		try {
			final ContentResolver cr = _context.getContentResolver();
			final Cursor c = cr.query(RawContacts.CONTENT_URI, null, BaseColumns._ID + "=?", new String[] { String.valueOf(rawContactID) }, "_id");
			try {
				// A null cursor becomes an exception so it is wrapped with the id like any other
				// failure.
				if (c == null)
					throw new NullPointerException();
				c.moveToFirst();
				return new ContactsRAWInfo(_context, c);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} catch (final Exception ex) {
			throw new Exception("Failed to find contact with ID = " + rawContactID + "!", ex);
		}
	}

	private void deleteRAWContact(String rawContactID) throws Exception {
		final int res = _context.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] { rawContactID });
		// Exactly one row must go; zero or more than one is an error, which deleteContacts logs
		// per row.
		if (res != 1) {
			throw new Exception("Failed to delete raw contact id=" + rawContactID + " res=" + res);
		}
	}

	/**
	 * Deletes with the same two passes used by export, so the contacts removed match the ones a
	 * backup would write.
	 */
	private void deleteAllPhoneRAWContacts() throws Exception {
		try {
			Cursor people = getPhoneRAWContacts();
			Cursor possiblePeople = getAllPossibleContacts();
			AppLog.w(TAG, "deleteAllPhoneRAWContacts [BEGIN]");
			int deleted = deleteContacts(people, false); // delete known contact
															// types
			AppLog.w(TAG, "deleteAllPhoneRAWContacts: " + deleted + " deleted from raw contacts and not null type");
			deleted = deleteContacts(possiblePeople, true); // delete unknown
															// contact types
			AppLog.w(TAG, "deleteAllPhoneRAWContacts: " + deleted + " deleted from all contacts with null type");
			AppLog.w(TAG, "deleteAllPhoneRAWContacts [END]");
		} catch (Exception ex) {
			AppLog.w(TAG, "deleteAllPhoneRAWContacts [ERROR] " + ex);
			throw new Exception("Failed to delete phone contacts", ex);
		}

	}

	public void deleteRAWContactData(ContactsRAWDataInfo info) throws Exception {
		final int res = _context.getContentResolver().delete(Data.CONTENT_URI, Data._ID + "=?", new String[] { String.valueOf(info.getId()) });
		if (res != 1) {
			throw new Exception("Failed to delete raw contact data id=" + info.getId() + " res=" + res);
		}
	}

	public void deleteContact(ContactInfo info) throws Exception {
		// Deletes every raw contact joined to the aggregate contact, so any count of one or more
		// is accepted.
		final int res = _context.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(info.getId()) });
		if (res == 0) {
			throw new Exception("Failed to delete contact id=" + info.getId() + " res=" + res);
		}
	}

	public Cursor getContactsAccount() {
		final ContentResolver cr = _context.getContentResolver();
		// Same account-type filter as getAllContacts; the caller owns and closes the cursor.
		return cr.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE + " <> 'com.android.contacts.sim'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'vnd.sec.contact.sim'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'com.skype.contacts.sync'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'com.android.exchange'" + " " + " AND " + RawContacts.ACCOUNT_TYPE + " <> 'com.google'" + " ", null, null);
	}

	public void deleteAll() throws Exception {
		deleteAllPhoneRAWContacts();
	}
}
