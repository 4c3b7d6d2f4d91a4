/*
 * Static helpers for vCalendar and vCard text. They format a millisecond timestamp as a basic ISO
 * 8601 UTC string, parse such strings back into Date values, walk a duration string into calendar
 * offsets, build a duration string from a start and a length in seconds, and quoted-printable
 * encode text. No state is shared between calls: each method builds its own Calendar, and GMT is
 * used for formatting and duration arithmetic.
 */
package com.norvivel.mdm.android.client.base.pim.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VCalUtils {
	/**
	 * Converts an Unix timestamp to ISO 8601 date-time representation
	 * @param millis	timestamp in milliseconds
	 * @return ISO 8601 string
	 */
	public static String toISO8601( long millis )
	{
		// Both formatters share one GMT calendar, so the output is in UTC whatever the device zone
		// is; e.g. 0 becomes 19700101T000000Z.
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd" );

		Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		calendar.setTime( new java.util.Date( millis ) );
		format.setCalendar( calendar );

		String date = format.format( new java.util.Date( millis ) );

		format = new SimpleDateFormat( "HHmmss" );
		format.setCalendar( calendar );

		return date + "T" + format.format( new java.util.Date( millis ) ) + 'Z';
	}
	
	/**
	 * The method is need for a correct parsing of vCard files which "contains time zone value not in format CITY/COUNTRY
	 * or "+HH:MM" format  (like VTIMEZONE:+4:30), but like "VTIMEZONE:GMT+4:30" 
	 */
	public static TimeZone parseISO8601tz( String s )
	{
		// An offset like "+4:30" becomes the ID "GMT+4:30"; an ID that TimeZone.getTimeZone cannot
		// parse yields plain GMT.
		return TimeZone.getTimeZone( "GMT" + s );
	}
	/**
     * Parses an ISO 8601 date-time value and converts it to a Date object.
     * Default timezone is used for date-time strings without timezone.
     *
     * @exception Exception thrown if the supplied date-time string is not a
     *                      valid ISO 8601 date-time value
     */

	public static java.util.Date parseISO8601date( String date )
			throws Exception
	{
		// A null zone makes the two-argument overload fall back to the device default zone for
		// values without a trailing Z.
		TimeZone tz = null;
		return parseISO8601date( date, tz );
	}

	public static java.util.Date parseISO8601date( String date, TimeZone timeZone )
			throws Exception
	{
		// Fifteen characters is the shortest accepted form, yyyyMMddTHHmmss; the separator at
		// index 8 is skipped without being checked.
		if ( date.length() < 15 )
			throw new Exception( "Invalid ISO8601 date: " + date );

		try
		{
			int year = Integer.parseInt( date.substring( 0, 4 ) ),
					month = Integer.parseInt( date.substring( 4, 6 ) ),
					day = Integer.parseInt( date.substring( 6, 8 ) ),
					hour = Integer.parseInt( date.substring( 9, 11 ) ),
					minute = Integer.parseInt( date.substring( 11, 13 ) ),
					second = Integer.parseInt( date.substring( 13, 15 ) );

			Calendar c;

			// Only a 16-character value ending in Z or z is read as UTC; any other suffix is
			// ignored and the caller's zone, or the default, applies.
			if ( ( date.length() == 16 ) && ( ( date.charAt( 15 ) == 'Z' ) || ( date.charAt( 15 ) == 'z' ) ) )
			{
				c = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
			}
			else
			{
				// adding timezone usage
				if ( timeZone == null ) c = Calendar.getInstance( TimeZone.getDefault() );
				else c = Calendar.getInstance( timeZone );
			}

			c.set( Calendar.YEAR, year );
			// Calendar months are zero-based, so "03" becomes 2, which is March.
			c.set( Calendar.MONTH, month - 1 );
			c.set( Calendar.DATE, day );
			c.set( Calendar.HOUR_OF_DAY, hour );
			c.set( Calendar.MINUTE, minute );
			c.set( Calendar.SECOND, second );
			// getInstance starts from the current time, whose milliseconds would otherwise leak
			// into the result.
			c.set( Calendar.MILLISECOND, 0 );

			return c.getTime();
		}
		catch ( NumberFormatException nfe )
		{
			// Non-numeric fields surface as the same generic Exception as a value that is too
			// short.
			throw new Exception( "Invalid ISO8601 date: " + date );
		}
	}

	/**
	 * Walks a duration such as P1Y2M3DT4H5M6S from left to right: digits accumulate until a unit
	 * letter adds them to the matching field of a GMT calendar set to start, and then the buffer
	 * is reset.
	 */
	public static void calcISO8601duration( Date start, String duration )
	{
		Calendar c = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		c.setTime( start );

		StringBuffer digits = new StringBuffer();

		// M means months before the T and minutes after it; e.g. in P2M the 2 goes to MONTH, in
		// PT2M it goes to MINUTE.
		boolean inDateDomain = true;

		for ( int i = 0; i < duration.length(); i++ )
		{
			char ch = duration.charAt( i );

			switch ( ch )
			{
				case 'P':
					break;

				case 'Y':
					addToCalendar( c, Calendar.YEAR, Integer.parseInt( digits.toString() ) );
					digits = new StringBuffer();
					break;

				case 'W':
					addToCalendar( c, Calendar.DAY_OF_MONTH, Integer.parseInt( digits.toString() ) * 7 );
					digits = new StringBuffer();
					break;

				case 'D':
					addToCalendar( c, Calendar.DAY_OF_MONTH, Integer.parseInt( digits.toString() ) );
					digits = new StringBuffer();
					break;

				case 'T':
					inDateDomain = false;
					break;

				case 'H':
					addToCalendar( c, Calendar.HOUR_OF_DAY, Integer.parseInt( digits.toString() ) );
					digits = new StringBuffer();
					break;

				case 'M':
					if ( !inDateDomain )
						addToCalendar( c, Calendar.MINUTE, Integer.parseInt( digits.toString() ) );
					else
						addToCalendar( c, Calendar.MONTH, Integer.parseInt( digits.toString() ) );
					digits = new StringBuffer();
					break;

				case 'S':
					addToCalendar( c, Calendar.SECOND, Integer.parseInt( digits.toString() ) );
					digits = new StringBuffer();
					break;

				// Any character that is not a unit letter is buffered; a unit letter with no
				// digits before it makes parseInt throw NumberFormatException.
				default:
					digits.append( ch );
			}
		}

		c.getTime();
	}

	/**
	 * Sets the field past its range and relies on the lenient Calendar to carry; e.g. adding 90 to
	 * MINUTE 40 gives 130, which is normalized to 2 hours 10 minutes on the next get.
	 */
	private static void addToCalendar( Calendar c, int field, int offset )
	{
		int value = c.get( field );
		value += offset;
		c.set( field, value );
	}

	/**
	 * second is the length in seconds; e.g. a start at 10:00:00 with 3700 gives an end at 11:01:40
	 * and the result PT1H1M40S.
	 */
	public static String toTimeDuration( long start, long second )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "P" );

		Calendar startDate = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		startDate.setTime( new Date( start ) );

		Calendar endDate = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		endDate.setTime( new Date( start + ( second * 1000 ) ) );

		// Order matters because each call advances startDate in place, so a carry rolls into the
		// larger fields first; e.g. 10:00:50 plus 20 s counts 20 seconds, during which the minute
		// rolls to 01, and then 0 minutes.
		int seconds = calcDifference( Calendar.SECOND, endDate, startDate );
		int minutes = calcDifference( Calendar.MINUTE, endDate, startDate );
		int hours = calcDifference( Calendar.HOUR_OF_DAY, endDate, startDate );
		int days = calcDifference( Calendar.DAY_OF_MONTH, endDate, startDate );
		int months = calcDifference( Calendar.MONTH, endDate, startDate );
		int years = calcDifference( Calendar.YEAR, endDate, startDate );

		if ( years > 0 )
		{
			sb.append( years );
			sb.append( "Y" );
		}
		if ( months > 0 )
		{
			sb.append( months );
			sb.append( "M" );
		}
		if ( days > 0 )
		{
			sb.append( days );
			sb.append( "D" );
		}

		// T is written only when some time part is non-zero, so a whole day gives P1D and a zero
		// length gives just P.
		if ( ( hours > 0 ) || ( minutes > 0 ) || ( seconds > 0 ) )
		{
			sb.append( "T" );

			if ( hours > 0 )
			{
				sb.append( hours );
				sb.append( "H" );
			}

			if ( minutes > 0 )
			{
				sb.append( minutes );
				sb.append( "M" );
			}

			if ( seconds > 0 )
			{
				sb.append( seconds );
				sb.append( "S" );
			}
		}

		return sb.toString();
	}

	/**
	 * Steps dateConst's field up by one until it equals date2adv's value, counting the steps.
	 * Because the calendar is lenient, the field wraps; e.g. minute 58 to minute 3 takes 5 steps.
	 * Equal values give 0.
	 */
	private static int calcDifference( int field, Calendar date2adv, Calendar dateConst )
	{
		int was = date2adv.get( field );
		int result = 0;

		while ( true )
		{
			int nowValue = dateConst.get( field );

			if ( nowValue == was )
				break;

			nowValue += 1;
			dateConst.set( field, nowValue );
			result += 1;
		}

		return result;
	}

	public static String encodeQuotedPrintable( String value )
			throws IOException
	{
		if ( value == null )
			return null;

		// Works on UTF-8 bytes, so é becomes two escapes, =C3=A9.
		byte buffer[] = value.getBytes( "UTF-8" );

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		final char replace[] =
				{
						'0',
						'1',
						'2',
						'3',
						'4',
						'5',
						'6',
						'7',
						'8',
						'9',
						'A',
						'B',
						'C',
						'D',
						'E',
						'F' };

		// The length is checked before each byte is written, so a three-character escape written
		// at position 73 can make a line reach 76 characters before the soft break "=\r\n".
		final int lineLength = 74;

		int counter = 0;

		for ( int i = 0; i < buffer.length; i++ )
		{
			if ( counter >= lineLength )
			{
				os.write( '=' );
				os.write( '\r' );
				os.write( '\n' );

				counter = 0;
			}

			byte ch = buffer[i];

			// Java bytes are signed, so every byte above 0x7F is negative and is caught by ch <
			// 33, along with control characters and the space.
			if ( ( ch == '=' ) || ( ch < 33 ) || ( ch > 126 ) )
			{
				if (    ( ch == ' ' )
						&& ( ( ( i + 1 ) >= buffer.length ) || ( buffer[i + 1] != '\n' ) ) )
				{
					// a space is written as is unless it occurs right before a newline
					os.write( ch );
					counter++;
				}
				else
				if (    ( ch == '\t' )
						&& ( ( i + 1 ) < buffer.length ) && ( buffer[i + 1] != '\n' ) )
				{
					// a tab is written as is unless it occurs at the end or right before a newline
					os.write( ch );
					counter++;
				}
				else
				{
					os.write( '=' );
					// Masking with 0xF0 and shifting picks the high nibble; e.g. '=' (0x3D)
					// becomes =3D.
					os.write( replace[( buffer[i] & 0xF0 ) >>> 4] );
					os.write( replace[buffer[i] & 0x0F] );

					counter += 3;
				}
			}
			else
			{
				os.write( buffer[i] );
				counter++;
			}
		}

		return new String( os.toByteArray() );
	}

	/**
	 * Only CR or LF makes this true; non-ASCII characters do not.
	 */
	public static boolean isQPneeded( String value )
	{
		for ( int i = 0; i < value.length(); i++ )
		{
			char ch = value.charAt( i );

			if ( ( ch == '\r' ) || ( ch == '\n' ) )
				return ( true );
		}

		return ( false );
	}
}
