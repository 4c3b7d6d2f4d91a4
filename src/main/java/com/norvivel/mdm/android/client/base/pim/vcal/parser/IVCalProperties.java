/*
 * Property and object names as upper-case constants; being interface fields they are implicitly
 * public, static and final, so any implementing class sees them unqualified.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

// solo una collezione di tutti i property che incontro nel formato vCalendar
interface IVCalProperties
{
	public static final String VERSION = "VERSION";
	public static final String UID = "UID";
	public static final String TZ = "TZ";
	
	public static final String DTSTART = "DTSTART";
	public static final String DALARM = "DALARM";
	public static final String AALARM = "AALARM";
	
	public static final String LOCATION = "LOCATION";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String CLASS = "CLASS";
	public static final String DTEND = "DTEND";
	public static final String SUMMARY = "SUMMARY";
	public static final String RRULE = "RRULE";
		
	public static final String EXDATE = "EXDATE";
	
	/**
	 * BEGIN and END take an object name such as VEVENT as their value, the form
	 * BeginPropertyParser and EndPropertyParser read.
	 */
	public static final String BEGIN = "BEGIN";
	public static final String END = "END";
	
	public static final String METHOD = "METHOD";

}
