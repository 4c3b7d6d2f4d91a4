/*
 * Backs up and restores device calendars through the Android calendar content provider. Export
 * walks each calendar that skipCalendar keeps. It reads that calendar's events, each event's first
 * reminder and all of its instances, and hands them to VCalendarExport to write the file. Import
 * can first delete events from the kept calendars. It then loads every calendar, picks a target
 * calendar and streams the file through VCalendarObjectParser into AndroidVCalHandler, which
 * receives this manager, the list and the target. Both directions return counts and report
 * failures to UserLog and MDMLogger.
 */
package com.norvivel.mdm.android.client.base.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;
import android.util.Log;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.pim.common.VReader;
import com.norvivel.mdm.android.client.base.pim.vcal.parser.AndroidVCalHandler;
import com.norvivel.mdm.android.client.base.pim.vcal.parser.IVCalHandler;
import com.norvivel.mdm.android.client.base.pim.vcal.parser.VCalendarObjectParser;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarManager {

	/**
	 * Application context from the wrapper, used for every content resolver query and for strings.
	 */
	private final Context context;
	private static final String TAG = Constants.TAG_PREFFIX + "CM";

	public CalendarManager(MDMWrapper mdmWrapper) {
		this.context = mdmWrapper.getAppContext();
	}

	/**
	 * Writes the id and name of every calendar to the log before an export. It returns nothing.
	 */
	private void listCalendars() {

		String projection[] = { "_id", "name" };

		Cursor cursor = context.getContentResolver().query(GoogleCalendar.getContentURI(), projection, null,
				null, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				int NAME_COLUMN = cursor.getColumnIndex("name");
				int ID_COLUMN = cursor.getColumnIndex("_id");

				do {
					String calName = cursor.getString(NAME_COLUMN);
					MDMLogger.writeInfo("MDMClient", "[exportLocalCalendarAsICal] Listing calendars: "
							+ cursor.getString(ID_COLUMN) + ":" + calName);

				} while (cursor.moveToNext());
			}
			cursor.close();
		} // ..if

	}

	private GoogleCalendar getLocalCalendar(ArrayList<GoogleCalendar> all_calendars) {
		GoogleCalendar primary_calendar = null;
		
		int i = 0;
		for (i = 0; i < all_calendars.size(); ++i) {

			primary_calendar = all_calendars.get(i);

			if (all_calendars.get(i).getName() != null && 
					all_calendars.get(i).getName().contains("@gmail.com") == false) {
				primary_calendar = all_calendars.get(i);
				break;
			}
		} // ..for

		return primary_calendar;
	}

	/**
	 * Unlike the other walks, this keeps every calendar, including those skipCalendar rejects. A
	 * null cursor gives an empty list.
	 */
	private ArrayList<GoogleCalendar> getAllCalendars() {
		ArrayList<GoogleCalendar> result = new ArrayList<>();

		Cursor cursor = context.getContentResolver().query(GoogleCalendar.getContentURI(), null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				GoogleCalendar calendar = GoogleCalendar.retrieve(cursor);
				result.add(calendar);
			} // ..while

			cursor.close();
		}
		return result;
	}

	/**
	 * Deletes all events of each calendar that skipCalendar keeps. A failure on one calendar is
	 * logged and the loop moves on to the next.
	 */
	private void removeCalendarEntries() {
		MDMLogger.writeInfo("MDMClient", "[CalendarImport] Removing entries");
		Cursor cursor = context.getContentResolver().query(GoogleCalendar.getContentURI(), null, null, null, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				GoogleCalendar cal1 = GoogleCalendar.retrieve(cursor);

				if (skipCalendar(cal1)) {
					MDMLogger.writeInfo("MDMClient", "skipping >>> cal:" + cal1.getDisplayName());
					continue;
				}

				MDMLogger.writeInfo("MDMClient", "removing entries from >>> cal:" + cal1.getDisplayName());

				try {
					DeleteVEvents deleteVEvents = new DeleteVEvents(context.getContentResolver(), cal1.getId());

					deleteVEvents.run();
				} catch (Exception e) {
					MDMLogger.writeException(context, MDMLogger.LOG_TAG_MDM_EVENT, "Failed to delete single calendar",
							e);
				}
			} // ..while

			cursor.close();
		}
	}

	/**
	 * Runs the same per-calendar event query as the export and closes each cursor. Any exception
	 * is swallowed so the export still proceeds.
	 */
	private void countCalendarItemsForVcal() {
		try {


			Cursor cursor = context.getContentResolver().query(GoogleCalendar.getContentURI(), null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					GoogleCalendar cal1 = GoogleCalendar.retrieve(cursor);

					if (skipCalendar(cal1)) {
						continue;
					}

					final Cursor uriCursor = context.getContentResolver().query(VEventWrapper.getContentURI(),
							new String[] {}, "calendar_id = ?",
							new String[] { Integer.toString(cal1.getId()) }, null);

					if (uriCursor != null) {
						// Iterate over all the events

						while (uriCursor.moveToNext()) {
						}
						uriCursor.close();
					}
				}

				cursor.close();
			} // .. if cursor

		} catch (Exception e) {

		}
	}

	/**
	 * Returns the number of events VCalendarExport reports as added. It returns 0 when anything
	 * throws before that count is read.
	 */
	public int exportLocalCalendarAsVCal( String path) {
		int result = 0;
		VCalendarExport export = null;
		Cursor cursor = null;
		Cursor uriCursor = null;

		try {
			int searchedEvents = 0;

			/* list for verification, later */
			listCalendars();
			countCalendarItemsForVcal();

			export = new VCalendarExport(path);

			// ================ PULL calendar ==================

			cursor = context.getContentResolver().query(GoogleCalendar.getContentURI(), null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					GoogleCalendar cal1 = GoogleCalendar.retrieve(cursor);

					if (skipCalendar(cal1)) {
						continue;
					}
					MDMLogger.writeInfo("MDMClient", "[exportLocalCalendarAsVCal] inspecting calendar: " + cal1.getDisplayName());

					// pull events

					uriCursor = context.getContentResolver().query(VEventWrapper.getContentURI(),
							new String[] {}, "calendar_id = ?",
							new String[] { Integer.toString(cal1.getId()) }, null);

					// Every kept calendar is opened and later closed in the export, even when its
					// event query returned null or no rows.
					export.openCalendar(cal1.getDisplayName());

					if (uriCursor != null) {
						// Iterate over all the events

						while (uriCursor.moveToNext()) {
							// Rows without an _id cannot be matched to reminders or instances, so
							// they are skipped.
							final String eventId = VCalendarExport.getString(uriCursor, "_id");

							if (eventId == null)
								continue;

							final String delete = VCalendarExport.getString(uriCursor, "deleted");

							if (delete != null && delete.equalsIgnoreCase("1")) {
								continue;
							}

							// Only the first matching reminder row is kept. Any further reminders
							// of the event are not passed to push.
							Cursor alertCursor = context.getContentResolver().query(Reminder.getContentURI(),
									new String[] {}, "event_id = ?",
									new String[] { eventId }, null);
							Reminder reminder = null;
							if (alertCursor != null) {
								if (alertCursor.moveToNext()) {
									reminder = new Reminder(alertCursor);
								}
								alertCursor.close();
							}

							// instances carry the actual begin/end of each occurrence
							String[] INSTANCE_PROJECTION = new String[] {
									Instances.EVENT_ID, // 0
									Instances.BEGIN,    // 1
									Instances.END, // 2
									Instances.TITLE, // 3
									Instances.ALL_DAY, }; // 4

							String selection = Instances.EVENT_ID + " = ?";
							String[] selectionArgs = new String[] { eventId };
							// query the whole time range
							Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
							// The Instances URI takes begin then end in milliseconds as path
							// segments. The full long range returns every occurrence of a
							// recurring event.
							ContentUris.appendId(builder, Long.MIN_VALUE);
							ContentUris.appendId(builder, Long.MAX_VALUE);

							Cursor instanceCursor = context.getContentResolver().query(builder.build(),
									INSTANCE_PROJECTION, selection, selectionArgs, null);

							List<Instance> instances = new ArrayList<>();

							if(instanceCursor!=null) {
								while (instanceCursor.moveToNext()) {
									instances.add(new Instance(instanceCursor));
								}
								instanceCursor.close();
							}

							export.push(uriCursor, reminder, instances, cal1.getDisplayName());

							// Counts events passed to push. This can differ from the added count
							// that VCalendarExport reports.
							++searchedEvents;
						} // ..while
					}

					// Closed per calendar. The catch block only closes cursors that are still
					// open, so nothing is closed twice.
					if (uriCursor != null) {
						uriCursor.close();
					}

					export.closeCalendar();
				} // ..while

				cursor.close();

				// ================ // PULL
			}

			export.close();
			result = export.getAddedEventsCount();
			

			MDMLogger.writeInfo("MDMClient", "[exportLocalCalendarAsICal] added events: " + result);

			MDMLogger.writeInfo("MDMClient", "[exportLocalCalendarAsICal] searched events: " + searchedEvents);
		} catch (Exception e) {
			// The error path closes whatever is still open and finishes the export file before
			// logging. result stays 0.
			if (uriCursor != null && !uriCursor.isClosed()) {
				uriCursor.close();
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (export != null) {
				try {
					export.close();
				} catch (Exception closeException) {
					Log.w(TAG, closeException.getMessage());
				}
			}
			UserLog.append(UserLog.Type.ERROR, context.getString(R.string.message_backup_calendar_failed));
			MDMLogger.writeException(context, MDMLogger.LOG_TAG_MDM_EVENT, "Failed", e);
		}

		return result;
	}

	private boolean skipCalendar(GoogleCalendar cal1) {
		boolean is_sync = false;

		String displayName = cal1.getName();
		if (displayName == null) {
			return true;
		}

		if (cal1.getDisplayName() != null
				&& (cal1.getDisplayName().contains("@gmail") || cal1.getDisplayName().contains("@"))) {
			return true;
		}

		return is_sync;
	}


	/**
	 * Returns the number of items the handler processed, or -1 on any exception. Removal runs
	 * before the file is opened, so with remove_existing_events set and a missing file, events are
	 * deleted and -1 is returned.
	 */
	public int importCalendarFromFile(
			String path, boolean remove_existing_events 
			) {
		int result = 0;
		FileInputStream openInput = null;
		// OPEN FILE TO IMPORT
		// ================ PUSH calendar ==================
		try {
			
			if ( remove_existing_events == true ) { 
				removeCalendarEntries();
			}		
			
			MDMLogger.writeInfo("MDMClient", ">>> importCalendarFromFile");

			ArrayList<GoogleCalendar> all_calendars = getAllCalendars();

			// May be null when the device has no calendars. The handler receives it as is.
			GoogleCalendar local_calendar = getLocalCalendar(all_calendars);
			if (local_calendar != null) {
				MDMLogger.writeInfo("MDMClient", "[importCalendarFromFile] Using local calendar: "
						+ local_calendar.getId() + ":" + local_calendar.getName());
			}

			for (int i = 0; i < all_calendars.size(); ++i) {
				MDMLogger.writeInfo("MDMClient",
						"[importCalendarFromFile] Listing calendars: " + all_calendars.get(i).getId() + ":"
								+ all_calendars.get(i).getName());
			}

			openInput = new FileInputStream(path);

			VCalendarObjectParser vCalendarParser = new VCalendarObjectParser();
			IVCalHandler androidVCalHandler = new AndroidVCalHandler(this, all_calendars, local_calendar);
			vCalendarParser.parse(new VReader(openInput), androidVCalHandler);

			result = androidVCalHandler.countProcessed();

			// The finally block closes the stream again. A second close of a FileInputStream has
			// no effect.
			openInput.close();
		} catch (Exception e) {
			UserLog.append(UserLog.Type.ERROR, context.getString(R.string.message_restore_calendar_failed));

			MDMLogger.writeException(context, MDMLogger.LOG_TAG_MDM_EVENT, "Failed to import", e);

			result = -1;
		} finally {

			if (openInput != null) {
				try {
					openInput.close();
				} catch (IOException e) {
					Log.w(TAG, e.getMessage());
				}
			}

		}

		

		return result;
	}


	/**
	 * Lets the handler given this manager reach the same context.
	 */
	public Context getContext() {
		
		return context;
	}
}
