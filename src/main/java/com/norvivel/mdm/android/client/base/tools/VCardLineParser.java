/*
 * Checks a vCard's framing lines and splits its body into parallel lists: lineName[k] is a
 * property's name and lineText[k] its full line, name included, with continuation lines joined on.
 * A property stays open while following lines start with a space, or while it has
 * ENCODING=QUOTED-PRINTABLE and the previous line ended in '=' (joined with CRLF).
 */
package com.norvivel.mdm.android.client.base.tools;

import java.util.ArrayList;

public class VCardLineParser {
	public final ArrayList<String> lineName = new ArrayList<String>(5);
	public final ArrayList<String> lineText = new ArrayList<String>(5);

	public VCardLineParser(ArrayList<String> lines) throws Exception {

		// Fewer than four lines cannot hold BEGIN, VERSION, one property and END.
		if (lines.size() <= 3)
			throw new Exception("Invalid vcard, no card data is specified!");

		if (!lines.get(0).equals("BEGIN:VCARD"))
			throw new Exception("No BEGIN:VCARD was found!");

		if (!lines.get(lines.size() - 1).equals("END:VCARD"))
			throw new Exception("No END:VCARD was found!");

		if (!lines.get(1).startsWith("VERSION:"))
			throw new Exception("Version not found!");

		String previousLine = null;

		StringBuilder valueLine = new StringBuilder();
		String name = null;

		String currentLine = null;

		for (int i = 2; i < lines.size() - 1; i++) {
			String line = lines.get(i);

			if (name != null) {
				if (line.startsWith(" ")) {

					// PHOTO continuations are fully trimmed; others lose only the single leading
					// space.
					if (name.equals("PHOTO")) {
						valueLine.append(line.trim());
						previousLine = line;
						continue;
					}

					valueLine.append(line.substring(1));
					previousLine = line;
					continue;
				} else {

					if (previousLine.endsWith("=")
							&& currentLine
									.contains("ENCODING=QUOTED-PRINTABLE")) {
						valueLine.append("\r\n").append(line);
						previousLine = line;
						continue;
					}
					lineText.add(valueLine.toString());
					valueLine.setLength(0);
					name = null;
				}

			}

			int indexValue = line.indexOf(':');
			int indexParameters = line.indexOf(';');

			if (indexValue > 0) {
				if (indexParameters > 0)
					indexValue = Math.min(indexValue, indexParameters);
				// The name ends at the first ':' or ';', whichever comes first; a line without ':'
				// after position 0 throws unless it is empty, and empty lines are skipped.
				name = line.substring(0, indexValue);
				this.lineName.add(name);
				valueLine.append(line);
				currentLine = line;
			} else {
				if (line.length() != 0)
					throw new Exception("Invalid vCard line = " + line);
			}

			previousLine = line;
		}

		if (valueLine.length() > 0) 
		{		
			this.lineText.add(valueLine.toString());
		}

		return;
	}
}
