package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import android.content.ContentValues;
import android.net.Uri;

import com.norvivel.mdm.android.client.base.calendar.AndroidDuration;
import com.norvivel.mdm.android.client.base.calendar.AndroidRRule;
import com.norvivel.mdm.android.client.base.calendar.CalendarManager;
import com.norvivel.mdm.android.client.base.calendar.GoogleCalendar;
import com.norvivel.mdm.android.client.base.calendar.Reminder;
import com.norvivel.mdm.android.client.base.calendar.VEventWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collects one VEVENT's properties into ContentValues and inserts them into the calendar provider
 * when the event ends.
 */
public class AndroidVCalHandler implements IVCalHandler
{
	private final CalendarManager _calendar_manager;
	private final GoogleCalendar _local_calendar;
	private final ArrayList<GoogleCalendar> _calendars;
	private Date _dtstart, _dtend;
	private Date _alarm_time;
	
	private TimeZone tz;
	
	private int countProcessed = 0;
	private boolean _uid = false;
	
	public AndroidVCalHandler(CalendarManager cal_manager,
			ArrayList<GoogleCalendar> calendars, GoogleCalendar local_calendar )
	{
		this._calendar_manager = cal_manager;
		this._local_calendar = local_calendar;
		this._calendars = calendars; 
		
        this.tz = TimeZone.getDefault();
	}

	@Override
	public TimeZone getCalendarTimeZone()
	{
		return this.tz;
	}
	@Override
	public int countProcessed()
	{
		return this.countProcessed;
	}
	@Override
	public void beginVcalendar()
	{
		// The zone is reset for each VCALENDAR, so a TZ from an earlier calendar does not carry
		// over.
		this.tz = TimeZone.getDefault();
	}
	@Override
	public void endVcalendar()
	{}

	private ContentValues cv = new ContentValues();

	@Override
	public void beginVevent()
	{
		// Every value is reset per event, so nothing from the previous event is inserted again.
		this.cv = new ContentValues();
		this._alarm_time = null;
		this._dtstart = null;
		this._uid = false;
		this._dtend = null;
	}
	@Override
	public void endVevent()
	{
		try
		{
			if(_dtstart != null && _dtend != null)
			{
				long duration = this._dtend.getTime() - _dtstart.getTime();
				
				AndroidDuration adu = new AndroidDuration(duration);
				String s = adu.toString();
			
				// a duration of one whole day (or one day minus a second) is an all-day event
				if(duration/1000 == 86399L ||
						duration/1000 == 86400L)
				{
					// The start is cut to midnight UTC, the zone of all-day events. A start of
					// 09:30:15Z gives 00:00:00Z to 00:00:00Z on the next day.
					_dtstart.setTime(_dtstart.getTime() - Math.floorMod(_dtstart.getTime(), 24*3600*1000L));
					cv.put("dtstart", toWholeSeconds(_dtstart.getTime()));
					cv.put("dtend", toWholeSeconds(_dtstart.getTime() + 24*3600*1000L));
					cv.put("allDay", "1");
				}
				else
				{
					cv.put("dtstart", toWholeSeconds(_dtstart.getTime()));
					cv.put("dtend", toWholeSeconds(_dtend.getTime()));
				}
			}
			else if(_dtstart != null)
			{
				// With no DTEND the event is stored as all-day, 24 hours from midnight UTC of its start.
				_dtstart.setTime(_dtstart.getTime() - Math.floorMod(_dtstart.getTime(), 24*3600*1000L));

				cv.put("dtstart", toWholeSeconds(_dtstart.getTime()));
				cv.put("dtend", toWholeSeconds(_dtstart.getTime() + 24*3600L*1000L));
				cv.put("allDay", "1");
			}

			// A recurring event keeps its length as a duration, since the provider takes an end
			// only for single events.
			if(cv.containsKey("rrule") && cv.containsKey("dtend"))
			{
				cv.put("duration", new AndroidDuration(cv.getAsLong("dtend") - cv.getAsLong("dtstart")).toString());
				cv.remove("dtend");
			}

			// The local calendar is used only when endUID picked no calendar.
			if(!this._uid)
				cv.put("calendar_id", this._local_calendar.getId());
				
			// just for constructing reminder
			if(this._alarm_time != null)
				cv.put("hasAlarm", "1");
			
			// Stored times are absolute epoch milliseconds, so the zone is fixed to UTC.
			cv.put("eventTimezone", "UTC");
				
			Uri eventUri = _calendar_manager.getContext().getContentResolver().insert(VEventWrapper.getContentURI(), cv);
			if(eventUri != null)
			{
				if(this._alarm_time != null && _dtstart != null)
				{
					// These are whole minutes from the alarm to the start, positive when the alarm
					// comes first. A start of 10:00 with an alarm at 09:45 gives 15, which is
					// stored as 15.
					long diffm = (_dtstart.getTime() - _alarm_time.getTime())/(60L * 1000L);
					// The new event id is the last path segment of the URI the provider returns.
					long eid = Long.parseLong(eventUri.getLastPathSegment());	            
					ContentValues rvalues = new ContentValues();
					rvalues.put("event_id", eid);
					rvalues.put("method", 1);
					rvalues.put("custom", 0);
					rvalues.put("minutes", diffm);
					_calendar_manager.getContext().getContentResolver().insert( Reminder.getContentURI(), rvalues );
				}
				// Only events the provider accepted are counted. Any exception in this method is
				// caught, so a failed event is not counted and parsing goes on.
				this.countProcessed++;
			}

		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Method that returns timestamp millisecond rounded to second
	 * @param timestamp in millisec
	 * @return timestamp in millisec rounded to whole seconds
	 */
	private long toWholeSeconds( long timestamp )
	{
		// Integer division truncates, so 1234567 becomes 1234000.
		return timestamp/1000L*1000L;
	}
	
	@Override
	public void beginTodo()
	{}
	@Override
	public void endTodo()
	{}
	
	
	@Override
	public void endLocation(String location)
	{
		this.cv.put("eventLocation", location);
	}
	@Override
	public void endDescription(String text)
	{
		this.cv.put("description", text);
	}
	@Override
	public void endClass(String classStr)
	{
		if(classStr.equals("CONFIDENTIAL"))
			cv.put("visibility", "1");
		
		if(classStr.equals("PRIVATE"))
			cv.put("visibility", "2");
		
		if(classStr.equals("PUBLIC"))
			cv.put("visibility", "3");
		
		// the spelling that backups of earlier versions carry
		if(classStr.equals("CONFINDENTIAL"))
			cv.put("visibility", "1");
	}
	@Override
	public void endTz(TimeZone tz)
	{
		this.tz = tz;
		
	}
	@Override
	public void endSummary(String text)
	{
		cv.put("title", text);
	}
	@Override
	public void endDtstart(Date dt)
	{
		this._dtstart = dt;
	}
	@Override
	public void endDtend(Date dt)
	{
		this._dtend = dt;
	}
	
	@Override
	public void endUID(String uid)
	{
		// The calendar is chosen by the text after the first '-', matched against display names:
		// "x-Work" selects the calendar named "Work". A UID without '-' changes nothing.
		if(uid.contains("-"))
		{
			String guid = uid.substring(uid.indexOf("-")+1);
			
			for(int i = 0; i < _calendars.size(); i++)
			{
				if(guid.equals(_calendars.get(i).getDisplayName()))
				{
					cv.put("calendar_id", this._calendars.get(i).getId());
					this._uid = true;
					return;
				}
			}
			
			// _uid is set even when there is no local calendar, and then endVevent adds no
			// calendar_id.
			if(_local_calendar != null)
				cv.put("calendar_id", this._local_calendar.getId());

			// Uid Set
			this._uid = true;
		}
	}
	@Override
	public void endExdate()
	{}
	
		
	@Override
	public void endDalarm(Date dalarm)
	{
		this._alarm_time = dalarm;
	}
	
	@Override
	public void endAalarm(Date adate)
	{
		// DALARM and AALARM share one field, so whichever is parsed last wins.
		this._alarm_time = adate;
	}
	
	@Override
	public void endRrule(String rule)
	{	
		try
		{
			// Rules with at most one non-blank character are ignored.
			if (rule.trim().length() > 1)
			{
				AndroidRRule rruleObj = new AndroidRRule();
				RRuleParser parser = new RRuleParser();
				parser.setTimeZone(this.tz);
				parser.parse(rule, rruleObj);
				if (rruleObj.getRule() != null)
					cv.put("rrule", rruleObj.getRule());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
