/*
 * Pull parser for folded vCard and vCalendar lines, driven by the caller through a mode field. A
 * caller reads a property name, then reads attributes one per call while hasPropertyAttributes is
 * true, and reads the value once hasPropertyValues is true; skipProperty discards whatever
 * remains. Each parse method throws IllegalStateException when it is called in the wrong mode.
 * read handles CRLF, folding and end of stream, switching to name mode at a real line end and to
 * EOF at end of stream, with a one-character pushback shared by all readers.
 */
package com.norvivel.mdm.android.client.base.pim.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VReader
{
	private static final int PARSING_MODE_PROPERTY_NAME = 0;

	private static final int PARSING_MODE_PROPERTY_ATTRS = 1;

	private static final int PARSING_MODE_PROPERTY_VALUE = 2;

	private static final int PARSING_MODE_EOF = 3;

	private static final int END_OF_STREAM = -1;

	private final BufferedInputStream istream;

	/**
	 * Each parse loop runs only while the mode stays its own, so a mode change made inside read
	 * ends the loop.
	 */
	private int parsingMode = PARSING_MODE_PROPERTY_NAME;

	private int lastChar = -1;

	private boolean isEnded = false;


	/**
	 *  Creates a new instance of VReader
	 */
	public VReader( InputStream in )
	{
		istream = new BufferedInputStream( in );
	}

	public boolean isEnded()
	{
		return ( isEnded );
	}

	public boolean hasPropertyAttributes()
	{
		return ( parsingMode == PARSING_MODE_PROPERTY_ATTRS );
	}

	public boolean hasPropertyValues()
	{
		return ( parsingMode == PARSING_MODE_PROPERTY_VALUE );
	}

	/**
	 *  Main method used to parse property name
	 */
	public String parsePropertyName()
			throws IOException
	{
		if ( parsingMode != PARSING_MODE_PROPERTY_NAME )
			throw new IllegalStateException( "parsingMode is: " + parsingMode );

		StringBuilder sb = new StringBuilder();

		// The loop ends on ':', which means there are no attributes and a value follows, on ';',
		// or at end of stream.
		for ( int ch = read(); parsingMode == PARSING_MODE_PROPERTY_NAME; ch = read() )
		{
			if ( ch == ':' )
			{
				parsingMode = PARSING_MODE_PROPERTY_VALUE;
				break;
			}

			if ( ch == ';' )
			{
				parsingMode = PARSING_MODE_PROPERTY_ATTRS;
				break;
			}

			sb.append( ( char ) ch );
		}

		return ( sb.toString() );
	}

	/**
	 *  Note: parsePropertyValue should be called after this
	 */
	public String parsePropertyAttribute()
			throws IOException
	{
		if ( parsingMode != PARSING_MODE_PROPERTY_ATTRS )
			throw new IllegalStateException( "parsingMode is: " + parsingMode );

		StringBuilder sb = new StringBuilder();

		// tries to parse the rest of the line up to the ':'
		for ( int ch = read(); parsingMode == PARSING_MODE_PROPERTY_ATTRS; ch = read() )
		{
			if ( ch == ':' )
			{
				// found a ':', the value follows
				parsingMode = PARSING_MODE_PROPERTY_VALUE;
				break;
			}

			// A further ';' keeps attribute mode, so the caller reads one attribute per call; e.g.
			// TYPE=HOME, then TYPE=VOICE.
			if ( ch == ';' )
			{
				parsingMode = PARSING_MODE_PROPERTY_ATTRS;
				break;
			}

			sb.append( ( char ) ch );
		}

		return ( sb.toString() );
	}

	public ByteArrayOutputStream parsePropertyValue( String encoding )
			throws IOException
	{
		// Only the exact upper-case name selects quoted-printable decoding.
		if ( ( encoding != null ) && encoding.equals( "QUOTED-PRINTABLE" ) )
			return parsePropertyValueQP();

		return parsePropertyValue();
	}

	public ByteArrayOutputStream parsePropertyValue()
			throws IOException
	{
		if ( parsingMode != PARSING_MODE_PROPERTY_VALUE )
			throw new IllegalStateException( "parsingMode is: " + parsingMode );

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// tries to parse the rest of the line up to the ';'
		for ( int ch = read(); parsingMode == PARSING_MODE_PROPERTY_VALUE; ch = read())
		{
			if ( ch == ';' )
			{
				// found a ';', the value ends here
				break;
			}

			// is it an escaped character?
			if ( ch == '\\' )
			{
				// Only \; keeps its escaped character here; for any other pair the backslash is
				// dropped and the next character is pushed back and read normally, so \, yields a
				// comma.
				int nextCh = read();

				if ( nextCh == ';' )
				{
					os.write( nextCh );
				}
				else
				{
					pushBack( nextCh );
				}

				continue;
			}

			os.write( ch );
		}

		return os;
	}

	private ByteArrayOutputStream parsePropertyValueQP()
			throws IOException
	{
		if ( parsingMode != PARSING_MODE_PROPERTY_VALUE )
			throw new IllegalStateException( "parsingMode is: " + parsingMode );

		return ( readQuotedPrintable() );
	}

	/**
	 * Skipping process
	 */
	public void skipProperty()
			throws IOException
	{
		// Discards characters until read reports a line end or end of stream; the continuation
		// lines of a folded property are skipped too.
		while ( true )
		{
			if ( parsingMode == PARSING_MODE_PROPERTY_NAME )
				break;
			if ( parsingMode == PARSING_MODE_EOF )
				break;

			read();
		}
	}

	private int read()
			throws IOException
	{
		int ch = readPrivate();

		// CRLF followed by a space or tab is a fold: the break and all following blanks are
		// dropped and the loop rechecks the next character. A CR without LF is returned as is.
		while ( ch == '\r' )
		{
			int nextCh = readPrivate();

			if ( nextCh != '\n' )
			{
				pushBack( nextCh );
				break;
			}

			// check the char after the line break
			int afterBreak = readPrivate();

			// ' ' or '\t' continue a folded line
			if ( ( afterBreak == ' ' ) || ( afterBreak == '\t' ) )
			{
				// skipping all spaces and tabs
				do
				{
					ch = readPrivate();
				}
				while ( ( ch == ' ' ) || ( ch == '\t' ) );

				continue;
			}

			// The CR itself is what gets returned here, after the mode has switched, so the
			// caller's loop ends without storing it.
			if ( afterBreak != '\r' )
			{
				// concludes property parsing
				parsingMode = PARSING_MODE_PROPERTY_NAME;
				pushBack( afterBreak );
				break;
			}

			// another line break follows
			ch = afterBreak;
		}

		// End of stream switches to EOF mode, which ends every parse loop and skipProperty.
		if ( ch == END_OF_STREAM )
		{
			parsingMode = PARSING_MODE_EOF;
			isEnded = true;
		}

		return ch;
	}

	/**
	 * Decodes soft breaks (=CRLF or =LF) and =XX escapes. An unescaped CRLF ends the property and
	 * returns to name mode, and a ';' ends one component. At end of stream the mode becomes -1,
	 * which no parse method or has-check accepts.
	 */
	private ByteArrayOutputStream readQuotedPrintable()
			throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		for ( int c = readPrivate(); true; c = readPrivate() )
		{
			if ( c == -1 )
			{
				parsingMode = -1;
				break;
			}

			if ( c == '=' )
			{
				c = readPrivate();

				if ( c == -1 )
				{
					parsingMode = -1;
					break;
				}

				// ignore a soft line break
				if ( c == '\n' )
					continue;

				int first = c;

				c = readPrivate();

				if ( c == -1 )
				{
					parsingMode = -1;
					break;
				}

				// ignore a soft line break
				if ( ( first == '\r' ) && ( c == '\n' ) )
					continue;

				// The two hex digits combine as the high and low nibble; e.g. =3B gives ';', which
				// ends the value.
				c = ( char ) ( ( Character.digit( ( char ) first, 16 ) << 4 ) + Character.digit( ( char ) c, 16 ) );

				// an encoded ';' ends the value
				if ( c == ';' )
					break;

				os.write( c );

				continue;
			}

			if ( c == '\r' )
			{
				c = readPrivate();

				if ( c == -1 )
				{
					parsingMode = -1;
					break;
				}

				// end of the line
				if ( c == '\n' )
				{
					parsingMode = PARSING_MODE_PROPERTY_NAME;
					break;
				}

				// For a CR not followed by LF, the following character is pushed back and the CR
				// is dropped.
				pushBack( c );

				continue;
			}

			if ( c == ';' )
				break;

			os.write( c );
		}

		return os;
	}

	private int readPrivate()
			throws IOException
	{
		// The pushback slot holds one character and is read first, so pushBack overwrites any
		// character not yet read.
		if ( lastChar != END_OF_STREAM )
		{
			int ch = lastChar;

			lastChar = END_OF_STREAM;

			return ch;
		}

		return istream.read();
	}

	private void pushBack( int ch )
	{
		lastChar = ch;
	}
}
