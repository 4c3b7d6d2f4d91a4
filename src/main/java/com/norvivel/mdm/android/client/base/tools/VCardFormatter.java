/*
 * Builds and parses the property lines of a vCard (N, FN, TEL, EMAIL, ADR, ORG, TITLE, NOTE,
 * NICKNAME, CATEGORIES, PHOTO, URL, BDAY) for Android contact data. Each get method appends
 * CRLF-terminated lines to the caller's StringBuffer and returns it, so calls can be chained into
 * one card; addCharset decides per line whether values need UTF-8 quoted-printable, and
 * formatForExport escapes and encodes them. Each parse method checks the property name of one
 * line, splits it with VCardFormatterLine into parameters and values, and fills a ContentType
 * object. Photo data spans several lines, so parseStartPhotoV2 must precede parseContinuePhotoV2
 * on the same object.
 */
package com.norvivel.mdm.android.client.base.tools;

import android.database.Cursor;

import com.norvivel.mdm.android.client.base.contacts.ContactsManager;
import com.norvivel.mdm.android.client.base.contacts.ContactsRAWInfo;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Email;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Event;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Nickname;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Note;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Organization;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Phone;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Photo;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_StructuredName;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_StructuredPostal;
import com.norvivel.mdm.android.client.base.contacts.contentTypes.ContentType_Website;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class VCardFormatter {

	/**
	 * Ends every property line written here, as vCard lines are CRLF-separated.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * Int forms of CR and LF, written as raw bytes for the soft line breaks in
	 * encodeQuotedPrintable.
	 */
	private static final int CR_c = '\r';
	private static final int LF_c = '\n';

	/**
	 * Returns true and appends the charset and encoding parameters when any non-null string holds
	 * a character outside printable ASCII; null strings are skipped, and with no strings or all
	 * nulls nothing is appended.
	 */
	private static boolean addCharset(StringBuffer sb,String... array)
	{
		boolean unsupported=false;
		for (int i = 0; i < array.length; i++) {
			 String element = array[i];
			if (element != null)
			{
				for (int m=0;m<element.length();m++)
				{
					char c= element.charAt(m);
					// Control characters such as tab or newline count too, so a note containing a
					// line break is encoded.
					if (c< 0x20 || c > 0x7e)
					{
						unsupported=true;
						// Only the inner loop stops here; once the flag is true, checking the
						// remaining strings cannot clear it.
						break;
					}
				}
					
			}
		}
		if (unsupported)
		 sb.append(";CHARSET=utf-8;ENCODING=QUOTED-PRINTABLE");
		return unsupported;
	}
	/**
	 * Expects a non-null input, since replace is called on it directly; the callers guard with
	 * null and length checks.
	 */
	private static String formatForExport(String input,boolean isQuotePrinted) throws Exception 
	{
		// Semicolons separate structured components, so "a;b" becomes "a\;b"; escaping runs first
		// because '\' and ';' are printable and pass through encodeQuotedPrintable unchanged.
		input=input.replace(";","\\;");
		if (isQuotePrinted)
				return encodeQuotedPrintable(input);							

		
		return input;
	}	

		// --- Name 
	// V2	
	
	public static StringBuffer getFormattedNameV2(StringBuffer sb,String displayName,String firstName,String middleName,String lastName,String suffix,String prefix) throws Exception
	{
		// N;ENCODING=QUOTED-PRINTABLE:Family;Given;Middle;Prefix;Suffix
		
		sb.append("N");
		// One check covers all five components because the N line carries one ENCODING parameter;
		// a single non-ASCII component encodes them all.
		boolean isQuotePrinted= addCharset(sb,firstName,middleName,lastName,suffix,prefix);
		
		sb.append(":");
		// Empty components still get their separator, so lastName "Smith" and firstName "Ann"
		// alone give "N:Smith;Ann;;;".
		if (lastName != null && lastName.length() > 0)
				sb.append(formatForExport(lastName,isQuotePrinted));
		sb.append(';');
		if (firstName != null&& firstName.length() > 0)
				sb.append(formatForExport(firstName,isQuotePrinted));
		sb.append(';');
		if (middleName != null&& middleName.length() > 0)
				sb.append(formatForExport(middleName,isQuotePrinted));
		sb.append(';');
		if (prefix != null&& prefix.length() > 0)
				sb.append(formatForExport(prefix,isQuotePrinted));
		sb.append(';');
		if (suffix != null&& suffix.length() > 0)
				sb.append(formatForExport(suffix,isQuotePrinted));
		
		sb.append(CRLF);
		
		// FN:Display Name
		sb.append("FN");
		// FN gets its own check, so it can be plain while N is encoded.
		isQuotePrinted= addCharset(sb,displayName);
		sb.append(":");
		// displayName must be non-null here, unlike the N components, which are checked first.
		sb.append(formatForExport(displayName,isQuotePrinted));
		sb.append(CRLF);		
		return sb;
	}
	
	public static void parseFormattedNameV2(ContentType_StructuredName cname, String input) throws Exception
	{
		// "FN;" is accepted too because parameters such as ENCODING may sit between the name and
		// the colon.
		if (! (input.startsWith("FN:") || input.startsWith("FN;")) )
			throw new Exception("FN start not found!");
		VCardFormatterLine workingLine = new VCardFormatterLine(input);

		// Only the first ENCODING value is compared; any other encoding leaves the value as read.
		if (workingLine.types.get("ENCODING") != null
							&& workingLine.types.get("ENCODING").get(0).equals(
									"QUOTED-PRINTABLE"))
		{
			cname.DISPLAY_NAME = decodeQuotedPrintable(workingLine.values.get(0));
		}
		else
		{
			cname.DISPLAY_NAME = workingLine.values.get(0);
		}		
	}	
	
	// Format is	N;ENCODING=QUOTED-PRINTABLE:Jeeves;Perfect Jeeves=3D=0AWain;;=0A;
	public static void parseStructuredNameV2(ContentType_StructuredName cname, String input) throws Exception
	{
		if (! (input.startsWith("N:") || input.startsWith("N;")) )
			throw new Exception("N start not found!");
		// Five values are requested, and indices 0 to 4 are read in the
		// Family;Given;Middle;Prefix;Suffix order getFormattedNameV2 writes.
		VCardFormatterLine workingLine = new VCardFormatterLine(input, 5);

		if (workingLine.types.get("ENCODING") != null
							&& workingLine.types.get("ENCODING").get(0).equals(
									"QUOTED-PRINTABLE"))
		{
			// A null component passes through decodeQuotedPrintable as null.
			cname.FAMILY_NAME = decodeQuotedPrintable(workingLine.values.get(0));
			cname.GIVEN_NAME = decodeQuotedPrintable(workingLine.values.get(1));
			cname.MIDDLE_NAME = decodeQuotedPrintable(workingLine.values.get(2));
			cname.PREFIX = decodeQuotedPrintable(workingLine.values.get(3));
			cname.SUFFIX = decodeQuotedPrintable(workingLine.values.get(4)); 
		}
		else
		{
			cname.FAMILY_NAME = workingLine.values.get(0);
			cname.GIVEN_NAME = workingLine.values.get(1);
			cname.MIDDLE_NAME = workingLine.values.get(2);
			cname.PREFIX = workingLine.values.get(3);
			cname.SUFFIX = workingLine.values.get(4);
		}
	}	
	
	
	
// --- Telephone Numbers 	
	public static StringBuffer getTelephoneV2(final StringBuffer sb,int numberType,String customText,String number) throws Exception
	{
		sb.append("TEL");
		// Only customText is checked, because the number below is appended without escaping or
		// encoding.
		boolean quotedPrintable=addCharset(sb,customText);

		// numberType follows the Android phone types (0 = custom, 1 = home, 2 = mobile, 3 = work, ...)
		if (numberType >= 0) {
		switch (numberType) 
		{		
		// Custom type: without a label the line falls back to VOICE; otherwise the label goes into
		// X-LABEL, encoded as the charset check decided.
		case 0:
					if (customText ==null)
						sb.append(";VOICE");
					else
						sb.append(";X-LABEL=").append(formatForExport(customText,quotedPrintable));
					break;		
		case 1:sb.append(";HOME");break;
		case 2:sb.append(";CELL");  break;
		case 3:sb.append(";WORK"); break;
		case 4:
				sb.append(";WORK");
				sb.append(";FAX");
						break;
		case 5:
			sb.append(";HOME");
			sb.append(";FAX");
					break;
		case 6:	sb.append(";PAGER"); break;
		case 7:	sb.append(";VOICE"); break;
		
		case 9: sb.append(";CAR"); break;
		// Type 10 is written as WORK plus PREF, which parseTelephoneV2 combines back into 10.
		case 10:sb.append(";WORK");	sb.append(";PREF");	break;
		case 11: sb.append(";ISDN"); break;
		case 12:	sb.append(";PREF"); break;
		case 13:	sb.append(";FAX"); break;
		case 17: sb.append(";WORK");	sb.append(";CELL"); break;
		case 20: sb.append(";MSG"); break;
		}
		}

		sb.append(":");
		// An empty or null number still yields the line "TEL...:" with its CRLF.
		if (number != null && number.length() > 0)
			sb.append(number);
		sb.append(CRLF);
		return sb;
	}		
	
	//TEL;TYPE=CELL:
	public static void parseTelephoneV2(ContentType_Phone cphone, String input) throws Exception{
		
		if (!(input.startsWith("TEL:") || input.startsWith("TEL;")))
			throw new Exception("N start not found!");

		VCardFormatterLine workingLine = new VCardFormatterLine(input);
		// 7 is kept when no TYPE value matches a case; VOICE and unknown values leave it
		// unchanged.
		int type=7;
		ArrayList<String> tt = workingLine.types.get("TYPE");
		
		// Several TYPE values combine into one Android phone type,
		// e.g. WORK + CELL, HOME + FAX, WORK + FAX, PREF + WORK
		
		if (tt != null) {
			// The result depends on the order of the values. "WORK,CELL" and "CELL,WORK" both give
			// 17, "HOME,FAX" and "FAX,HOME" both give 5, and "PREF,WORK" and "WORK,PREF" both
			// give 10.
			for (int i = 0; i < tt.size(); i++) {
				String aString = tt.get(i);
				// Upper-casing makes the match case-insensitive, so "cell" also gives 2.
				switch (aString.toUpperCase()) {
				case "CAR":
					type = 9;
					break;
				case "HOME":
					if (type == 13)
						type = 5;
					else
						type = 1;
					break;
				case "PAGER":
					type = 6;
					break;
				case "CELL":
					if (type == 3) {
						type = 17;
					} else
						type = 2;

					break;
				case "WORK":
					if (type == 2) {
						type = 17;
					} else if (type == 13) {
						type = 4;
					} else if (type == 12) {
						type = 10;
					} else
						type = 3;

					break;
				case "FAX":
					// A preceding HOME or WORK turns this into a home or work fax
					if (type == 1)
						type = 5;
					else if (type == 3)
						type = 4;
					else
						type = 13;
					break;
				case "MSG":
					type = 20;
					break;
				case "ISDN":
					type = 11;
					break;
				case "PREF":
					if (type == 3)
						type = 10;
					else
						type = 12;
					break;

				}
			}
		}	
		
		// A label switches the number to the custom type
		String label=null;
		// X-LABEL is checked after the TYPE loop and sets 0 unconditionally, so a label overrides
		// any TYPE.
		if (workingLine.types.get("X-LABEL") != null)
						{
			label =workingLine.types.get("X-LABEL").get(0);
			type = 0;
		}
		
		// Only the label is decoded; the number is stored as read, matching getTelephoneV2, which
		// never encodes it.
		if ((workingLine.types.get("ENCODING") != null && workingLine.types
                            .get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))) {
                    
					if (label != null)
						cphone.LABEL = decodeQuotedPrintable(label);
                    }    
                else {
        			if (label != null)
        				cphone.LABEL = label;
                }    

                        cphone.TYPE = type;
                        cphone.NUMBER = workingLine.values.get(0);
                }
	
	
	
	// Email 
	public static StringBuffer getEmailV2(final StringBuffer sb,int type,String label,String value) throws Exception
	{
		// type: 0 - custom, 1 - home, 2 - work, 3 - other, 4 - mobile
		sb.append("EMAIL");
		// The label is part of the check, so a non-ASCII label also encodes the address.
		boolean isQuotePrinted= addCharset(sb,value,label);
		if (type >= 0) {
		switch (type) {
			// Custom type without a label writes no parameters, so the line reads back as type 3,
			// not 0.
			case 0:
				if (label != null)
					sb.append(";INTERNET;X-LABEL=").append(formatForExport(label,isQuotePrinted));
				break;
			case 1:
				sb.append(";INTERNET");
				sb.append(";HOME");
				break;
			case 2:
				sb.append(";INTERNET");
				sb.append(";WORK");
				break;
			case 4:
				sb.append(";INTERNET");
				sb.append(";CELL");
				break;
			// Type 3 and any unlisted or negative type write no parameters, which parseEmailV2
			// reads back as its default 3.
			case 3:
			default:
			}
		}
		sb.append(":");
		if (value != null && value.length() > 0)
			sb.append(formatForExport(value,isQuotePrinted));
		sb.append(CRLF);
		return sb;
	}						 	
	
	public static void parseEmailV2(ContentType_Email cemail, String input) throws Exception{
	
		if (!(input.startsWith("EMAIL:") || input.startsWith("EMAIL;")))
			throw new Exception("EMAIL start not found!");

		VCardFormatterLine workingLine = new VCardFormatterLine(input);
		
		// Defaults to 3; among HOME, WORK and CELL the last one wins, and INTERNET matches no
		// case, so "INTERNET,WORK" gives 2.
		int type=3;
		ArrayList<String> tt = workingLine.types.get("TYPE");
		
		if (tt != null) {
			for (int i = 0; i < tt.size(); i++) {
				String aString = tt.get(i);
				switch (aString.toUpperCase()) {
				case "HOME":
					type = 1;
					break;
				case "WORK":
					type = 2;
					break;
				case "CELL":
					type = 4;
					break;
				}
			}
		}
		
		String label =null;
		if (workingLine.types.get("X-LABEL") != null) {
					label =workingLine.types.get("X-LABEL").get(0);
					// A label forces the custom type 0 whatever TYPE said.
					type=0;
		}
		
		if (workingLine.types.get("ENCODING") != null
				&& workingLine.types.get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))  {

			if (label != null)
				cemail.LABEL = decodeQuotedPrintable(label);
			// Unlike the telephone number, the address itself is decoded, since getEmailV2 encodes
			// it.
			cemail.EMAIL = decodeQuotedPrintable(workingLine.values.get(0)); 
		}
		else
		{
			if (label != null)
				cemail.LABEL = label;
			cemail.EMAIL = workingLine.values.get(0);
		}

		cemail.TYPE = type;
	}

	// ADR[;HOME|;WORK|;X-LABEL=label]:PO BOX;;Street;City,Neighborhood;Region;PostCode;Country
	
	public static StringBuffer getPostalV2(final StringBuffer sb,int type,String customText,String poBox,String address1,String address2,String address3,String state,String postCode,String country) throws Exception
	{			
		sb.append("ADR");
		// customText is in the check, so a non-ASCII label encodes every address component too.
		boolean isQuotePrinted= addCharset(sb,poBox,address1,address2,address3,state,postCode,country,customText);
		
		if (type >= 0) {
		switch (type) {
			case 0:
			// Type 0 without customText writes no parameter and reads back as 3.
			if (customText != null)
				sb.append(";X-LABEL=").append(formatForExport(customText,isQuotePrinted));
			break;
			case 1:
				sb.append(";HOME");
				break;
			case 2:
				sb.append(";WORK");
				break;
			case 3:
			default:	
		}
		}
		
		sb.append(":");
		// Seven fields are always written; for example, "1 Main St", "Springfield", "Downtown",
		// "IL", "62701" with no PO box or country give "ADR:;;1 Main
		// St;Springfield,Downtown;IL;62701;".
		if (poBox != null && poBox.length() > 0)
						sb.append(formatForExport(poBox,isQuotePrinted));
		sb.append(';');
		sb.append(';'); // Extended field is not used and stays empty!
		if (address1 != null && address1.length() >0)
			sb.append(formatForExport(address1,isQuotePrinted));
		sb.append(';');
		
		// address2 and address3 share the city field as "address2,address3"; address3 is dropped
		// when address2 is null or empty.
		if (address2 != null)
			if (address2.length() > 0)
			{
				sb.append(formatForExport(address2,isQuotePrinted));
				if (address3!= null)
					if (address3.length() > 0)
						sb.append(',').append(formatForExport(address3,isQuotePrinted));
			}
		
		sb.append(';');
		if (state != null && state.length() >0)
							sb.append(formatForExport(state,isQuotePrinted));
		sb.append(';');
		if (postCode != null &&postCode.length() >0)
							sb.append(formatForExport(postCode,isQuotePrinted));
		sb.append(';');
		if (country != null && country.length() >0)
							sb.append(formatForExport(country,isQuotePrinted));
		
		sb.append(CRLF);
		return sb;
	}
	
	public static void parsePostalV2(ContentType_StructuredPostal cpostal, String input) throws Exception{
		if (!(input.startsWith("ADR:") || input.startsWith("ADR;")))
			throw new Exception("ADR start not found!");

		// Seven values are requested and read by index in getPostalV2's order; index 1, the empty
		// extended field, is skipped.
		VCardFormatterLine workingLine = new VCardFormatterLine(input, 7);
		
		// Defaults to 3; the last HOME or WORK wins, and an X-LABEL then overrides with 0.
		int type=3;
		ArrayList<String> tt = workingLine.types.get("TYPE");
		if (tt != null) {
			for (int i = 0; i < tt.size(); i++) {
				String aString = tt.get(i);
				if (aString.toUpperCase().equals("HOME")) {
					type = 1;
				} else if (aString.toUpperCase().equals("WORK")) {
					type = 2;
				}
			}
		}
		String customText=null;
		if (workingLine.types.get("X-LABEL") != null) {
			customText =workingLine.types.get("X-LABEL").get(0);
			type = 0;
		}
		// LABEL is only assigned when X-LABEL is present; otherwise it keeps its previous value.
		if (customText != null)
			cpostal.LABEL =customText;
		
		
		cpostal.TYPE = type;
		cpostal.POBOX = workingLine.values.get(0);
		cpostal.STREET = workingLine.values.get(2);

		// city, optionally followed by ",neighborhood"
		if (workingLine.values.get(3).indexOf(',') >= 0) {
				
			int splitIndex = workingLine.values.get(3).indexOf(',');
			cpostal.CITY = workingLine.values.get(3).substring(0, splitIndex);
			cpostal.NEIGHBORHOOD = workingLine.values.get(3)
					.substring(splitIndex + 1, workingLine.values.get(3).length());
		} else {
			cpostal.CITY = workingLine.values.get(3);
		}

		cpostal.REGION = workingLine.values.get(4);
		cpostal.POSTCODE = workingLine.values.get(5);
		cpostal.COUNTRY = workingLine.values.get(6);
		
		// Decoding runs after the split, which works because commas are printable and never
		// encoded; null fields pass through as null.
		if ((workingLine.types.get("ENCODING") != null && workingLine.types
                .get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))) {
					cpostal.POBOX = decodeQuotedPrintable(cpostal.POBOX);
					cpostal.LABEL = decodeQuotedPrintable(cpostal.LABEL);
					cpostal.STREET = decodeQuotedPrintable(cpostal.STREET);
					cpostal.CITY = decodeQuotedPrintable(cpostal.CITY);
					cpostal.NEIGHBORHOOD = decodeQuotedPrintable(cpostal.NEIGHBORHOOD);
					cpostal.REGION = decodeQuotedPrintable(cpostal.REGION);
					cpostal.POSTCODE = decodeQuotedPrintable(cpostal.POSTCODE);
					cpostal.COUNTRY = decodeQuotedPrintable(cpostal.COUNTRY);
			}
	}
	
	//ORG:Company;
	//TITLE:test
	public static StringBuffer getOrganizationV2(final StringBuffer sb,String company,String title) throws Exception
	{
		// ORG and TITLE are separate lines, each written only when non-empty and each with its own
		// charset check.
		if (company != null && company.length() > 0) {
			sb.append("ORG");
			boolean isQuotePrinted= addCharset(sb,company);
			sb.append(":");				
			sb.append(formatForExport(company,isQuotePrinted));
			sb.append(";"); // Extended data is not supported, it remains empty
			sb.append(CRLF);			
		}
        if (title != null && title.length() > 0) {
			sb.append("TITLE");
			boolean isQuotePrinted= addCharset(sb,title);			
			sb.append(":");
			sb.append(formatForExport(title,isQuotePrinted));
			sb.append(CRLF);
		}		
		return sb;
	}
	/**
	 * Handles one line per call, either ORG or TITLE, filling different fields of the same corg,
	 * so callers pass each line separately.
	 */
	public static void parseOrganizationV2(ContentType_Organization corg, String input) throws Exception
	{
		if ((input.startsWith("ORG:") || input.startsWith("ORG;")) )
		{
			// Two values are read: company, then department.
			VCardFormatterLine workingLine= new VCardFormatterLine(input,2);
			if ((workingLine.types.get("ENCODING") != null && workingLine.types
                    .get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))) {
					corg.COMPANY = decodeQuotedPrintable(workingLine.values
									.get(0));
					corg.DEPARTMENT= decodeQuotedPrintable(workingLine.values
                            .get(1));
			}
			else
			{
				corg.COMPANY = workingLine.values.get(0);
				corg.DEPARTMENT= workingLine.values
				                            .get(1);
			}
		}
		else if ((input.startsWith("TITLE:") || input.startsWith("TITLE;")) )
		{
			
		
			// TITLE has a single value.
			VCardFormatterLine workingLine = new VCardFormatterLine(input, 1);
			if ((workingLine.types.get("ENCODING") != null && workingLine.types
                                    .get("ENCODING").get(0)
                                    .equals("QUOTED-PRINTABLE"))) {
            corg.TITLE =decodeQuotedPrintable(workingLine.values.get(0));
		}
		else
		{
        corg.TITLE = workingLine.values.get(0);
		}
		}
		else
			throw new Exception("ORG start not found!");
		
	}	
	
	//NOTE:test bha bha1 sala test a new note line2nd
	public static StringBuffer getNoteV3(StringBuffer sb,String note) throws Exception
	{
		// Empty or null notes write nothing; a line break in a note triggers encoding and becomes
		// "=0A", keeping the note on one logical line.
		if (note != null && note.length() > 0) {
			sb.append("NOTE");
                    boolean isQuotePrinted= addCharset(sb,note);			
			sb.append(":");
			sb.append(formatForExport(note,isQuotePrinted));
			sb.append(CRLF);
		}
		return sb;
	}
	public static void parseNoteV2(ContentType_Note note, String input) throws Exception
	{
		if (input.startsWith("NOTE:") || input.startsWith("NOTE;"))
		{
			// Only the first value is read as the note text.
			VCardFormatterLine workingLine= new VCardFormatterLine(input,2);
			if ((workingLine.types.get("ENCODING") != null && workingLine.types
                    .get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))) {
					note.NOTE = decodeQuotedPrintable(workingLine.values
									.get(0));
                        
			}
			else
			{
				note.NOTE = workingLine.values.get(0);
			}
		}
		else 
		{
			throw new Exception("ORG start not found!");
		}
	}	
	
	//NICKNAME:dsa das das 7828
	public static StringBuffer getNicknameV2(StringBuffer sb,String nickname) throws Exception
	{
		// Same pattern as the note: nothing is written for an empty nickname.
		if (nickname != null && nickname.length() > 0) {
			sb.append("NICKNAME");
			boolean isQuotePrinted= addCharset(sb,nickname);
			sb.append(":");
			sb.append(formatForExport(nickname,isQuotePrinted));
			sb.append(CRLF);
		}
		return sb;
	}
	
	/**
	 * Mirrors parseNoteV2, storing the first value in NAME.
	 */
	public static void parseNicknameV2(ContentType_Nickname note, String input) throws Exception
	{
		if (input.startsWith("NICKNAME:") || input.startsWith("NICKNAME;"))
		{
			VCardFormatterLine workingLine= new VCardFormatterLine(input,2);
			if ((workingLine.types.get("ENCODING") != null && workingLine.types
                    .get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))) {
					note.NAME = decodeQuotedPrintable(workingLine.values
									.get(0));
                        
			}
			else
			{
				note.NAME = workingLine.values.get(0);
			}
		}
		else 
		{
			throw new Exception("ORG start not found!");
		}
	}	
	
	//CATEGORIES:3
	public static StringBuffer getCategoriesV2(StringBuffer sb,ContactsManager contactsManager,String accountName,ContactsRAWInfo sourceContact) throws Exception
	{
		// sourceContact is only tested for null; groups are looked up by accountName alone.
		if (sourceContact != null)
		{

	        Cursor contactGroups =  contactsManager.getContactGroupsFromList(accountName);
	        
	        try {
	        	// No groups means no CATEGORIES line at all.
	        	if (contactGroups.getCount() > 0)
	        	{
	        		contactGroups.moveToFirst();
	        		StringBuilder categoriesCSV = new StringBuilder();
	        		
	    	while (!contactGroups.isAfterLast())
	    	{
				// Only rows after the first get a leading comma, so titles "A", "B", "C" give
				// "A,B,C".
				if (contactGroups.getPosition() >0)
					categoriesCSV.append(',');
				// getColumnIndexOrThrow throws when the cursor has no "title" column; that failure
				// is caught below.
				String category= contactGroups.getString(contactGroups.getColumnIndexOrThrow("title"));
				categoriesCSV.append(category);
				contactGroups.moveToNext();
	        	}
	    	sb.append("CATEGORIES");
	    	boolean isQuotePrinted= addCharset(sb,categoriesCSV.toString());
	    	sb.append(":");
	    	sb.append(formatForExport(categoriesCSV.toString(),isQuotePrinted));
	        sb.append(CRLF);
	        	}
	        } catch (Exception ex)
	        {
	        	// Any failure is rethrown with its message prefixed and the original kept as the
	        	// cause.
	        	throw new Exception("Failed to retrieve groups = "+ex.getMessage(),ex);
	        }
	        finally
	        {
	        	// The cursor is closed on success and on failure alike.
	        	if (contactGroups != null)
	        		contactGroups.close();
	        }
		}	
		
		return sb;
	}
	public static ArrayList<String> parseCategoriesV2(String input) throws Exception
	{
			// Either returns the split list or throws; the null start value is never returned.
			ArrayList<String> categories = null;
			if (input.startsWith("CATEGORIES:") || input.startsWith("CATEGORIES;"))
		{
			VCardFormatterLine workingLine= new VCardFormatterLine(input);
			// Splitting happens before decoding; commas are printable, so encoding never hides a
			// separator.
			categories= StringTools.split(workingLine.values.get(0), ',');
			
			if ((workingLine.types.get("ENCODING") != null && workingLine.types
                    .get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))) {				 
	        	for (int ci=0;ci<categories.size();ci++)
	        	{
	        		String str = categories.get(ci);
	        		categories.set(ci, decodeQuotedPrintable(str));
	        	}
			}
		}
			else
			 throw new Exception("CATEGORIES start not found!");
			
			return categories;
	}	
	
	
	
	public static StringBuffer getPhotoV2(StringBuffer sb,byte[] photo)
	{
			if (photo != null && photo.length > 0)
			{
				// Base64 text is folded into chunks of at most 76 characters.
				int SPLITCOUNT =76;
				StringBuilder photoSB = new StringBuilder();
				photoSB.append(Base64.encodeBytes(photo));
				// The header stands alone on its line; all data follows on continuation lines.
				sb.append("PHOTO;ENCODING=BASE64:");
				sb.append(CRLF);
			
				// Base64 data is written in folded lines of SPLITCOUNT characters
				for (int i=0;i<photoSB.length();)
				{
					// A leading space marks each continuation line and is trimmed off by
					// parseContinuePhotoV2; 100 characters of Base64 give chunks of 76 and 24.
					sb.append(' ');
					sb.append(photoSB.substring(i, Math.min(photoSB.length(), i+SPLITCOUNT)));
					sb.append(CRLF);
				i+=SPLITCOUNT;
				}
				// The extra empty line ends the photo data.
				sb.append(CRLF);
			}				
			return sb;

	}
	public static void parseStartPhotoV2(ContentType_Photo photo, String input) throws Exception
	{
		if (!(input.startsWith("PHOTO:") || input.startsWith("PHOTO;"))  
				)
			throw new Exception("URL start not found!");
		VCardFormatterLine workingLine = new VCardFormatterLine(input);
        
    	// Resets the buffer, discarding any data from an earlier photo.
    	photo._parsedData = new StringBuffer();
    	// The size and blank checks cover a header with nothing after the colon, which is how
    	// getPhotoV2 writes it.
    	if (workingLine.values.size() >=1 && workingLine.values.get(0).trim().length() > 0) 
    		photo._parsedData.append(workingLine.values.get(0).trim());
    	
	}
	public static void parseContinuePhotoV2(ContentType_Photo photo, String phrase) throws Exception
	{
		// Enforces the call order: the start line must have created the buffer.
		if (photo._parsedData == null)
			throw new Exception("Invalid call, parseStartPhotoV2 needs to be called first! ");

    	// Trimming drops the folding space and trailing whitespace; pieces are joined with no
    	// separator.
    	photo._parsedData.append((phrase.trim()));
	}
	
	public static StringBuffer getWebsiteURLV2(StringBuffer sb,String url) throws Exception
	{
		if (url != null && url.length() > 0) {
			sb.append("URL");
			boolean isQuotePrinted= addCharset(sb,url);
			sb.append(":");
			sb.append(formatForExport(url,isQuotePrinted));
			sb.append(CRLF);
		}
		return sb;
	}
	public static void parseWebsiteURLV2(ContentType_Website website, String  input) throws Exception
	{
		if (!(input.startsWith("URL:") || input.startsWith("URL;"))  )
			throw new Exception("URL start not found!");

		VCardFormatterLine workingLine = new VCardFormatterLine(input);
		if ((workingLine.types.get("ENCODING") != null && workingLine.types
                .get("ENCODING").get(0).equals("QUOTED-PRINTABLE"))) {
			website.URL = decodeQuotedPrintable(workingLine.values.get(0));
		}
		else
			website.URL = workingLine.values.get(0);
			
	}	
	
	public static StringBuffer getBirthdayV2(StringBuffer sb,String dateOfBirth)
	{
		if (dateOfBirth != null  && dateOfBirth.length() > 0)
		{
			// The date is written as given, with no escaping or charset check.
			sb.append("BDAY:");
			sb.append(dateOfBirth);
			sb.append(CRLF);
		}		
		return sb;
	}
	
	public static void parseBirthdayV2(ContentType_Event event, String input) throws Exception{
		if (!(input.startsWith("BDAY:") || input.startsWith("BDAY;"))  )
			throw new Exception("BDAY start not found!");

		// Only the first value is stored as the date.
		VCardFormatterLine workingLine = new VCardFormatterLine(input,2);
		event.START_DATE = workingLine.values.get(0);
		// 3 is the Android birthday event type.
		event.TYPE = 3;
	}
	
	// Encoding and decoding methods 

	private static String decodeQuotedPrintable(String in) throws Exception {
		// Null passes through, which lets callers decode optional fields unchecked.
		if (in == null)
			return null;
		java.io.ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		char[] b = new char[2];
		int i = 0;
		while (i < in.length()) {
			if (in.charAt(i) == '=') {

				// Both characters after '=' are read before any check, so each '=' must be
				// followed by at least two characters or charAt throws.
				b[0] = in.charAt(i + 1);
				b[1] = in.charAt(i + 2);

				// newline or 0D0A
				if ((b[0] == '\r' && b[1] == '\n') || (b[0] == '0' && b[1] == 'D'))
				{
					i += 2;
				}
				else
				// soft break =\n
				if (b[0] == '\n')
				{
					// Together with the i++ below, this skips "=" and the lone "\n".
					i += 1;
				}
				else
				{
					// Character.digit accepts either case, so "=3D" and "=3d" both give 3*16+13 =
					// 61, the '=' byte.
					int high = Character.digit(b[0], 16);
					int low = Character.digit(b[1], 16);
					if (high == -1 || low == -1) {
						throw new Exception("Invalid character reading!");
					}
					byteStream.write((char) ((high << 4) + low));
					i += 2;
				}
			} else {
				// Plain characters are written as one byte each, the low 8 bits of the char, so
				// the input is expected to be ASCII as the encoder produces.
				byteStream.write(in.charAt(i));
			}
			i++;
		}

		// The collected bytes are decoded with the platform default charset.
		return new String(byteStream.toByteArray());
	}

	private static String encodeQuotedPrintable(String in) throws Exception {
		if (in == null)
			return null;
		// Works on the bytes from Algorithms.ConvertToUTF8, not on the chars.
		byte[] have = Algorithms.ConvertToUTF8(in);

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		final char[] hexDigits = "0123456789ABCDEF".toCharArray();

		int col = 0;
		for (int i = 0; i < have.length; i++) {
			// Once 74 or more characters sit on the current line, "=\r\n" is written before the
			// next byte; an encoded triplet can carry a line a little past 74.
			if (col >= 74) {
				byteStream.write('=');
				byteStream.write(CR_c);
				byteStream.write(LF_c);
				col = 0;
			}
			byte haveByte = have[i];
			// Java bytes are signed, so bytes of 0x80 and above are negative, fall below '!', and
			// are encoded; '=' is always encoded, so "a=b" becomes "a=3Db".
			if (haveByte == '=' || haveByte < '!' || haveByte > '~') {
				// A space is kept when it is last or not followed by a line feed; a space before a
				// line feed becomes "=20".
				if (haveByte == ' ' && (((i + 1) >= have.length) || have[i + 1] != LF_c)) {
                                        //whitespace not followed by a line feed stays as is
				} else if (haveByte == 9 && (((i + 1) < have.length)
						&& have[i + 1] != LF_c)) {
                                       //tab not at the end nor before a line feed stays as is
				} else {
					byteStream.write('=');
					// Masking yields 0 to 255 even for negative bytes, so both hex digit indices
					// stay within 0 to 15.
					byteStream.write(hexDigits[(have[i] & 0xf0)>>>4]);
					byteStream.write(hexDigits[(have[i] & 0xf)]);
					col += 3;
					// Skips the raw write, since the byte was already written as a triplet.
					continue;
				}
			}
			byteStream.write(haveByte);
			col++;

		}
		// The output holds only ASCII, so the default charset decodes it unchanged.
		return new String(byteStream.toByteArray());
	}		

}
