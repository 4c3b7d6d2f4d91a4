/*
 * Splits text on a single character, keeping empty fields between separators.
 */
package com.norvivel.mdm.android.client.base.tools;

import java.util.ArrayList;

public final class StringTools
{
	public static ArrayList<String> split(String content, char separator)
	{
		return StringTools.split(content, separator, -1);
	}

	/**
	 * Example: "a,,b," on ',' gives [a, "", b]: a trailing empty field is dropped, a leading one
	 * kept, and minSize 4 pads to [a, "", b, ""]. Empty content gives an empty list before
	 * padding.
	 */
	public static ArrayList<String> split(String content, char separator, int minSize)
	{
		StringBuilder current = new StringBuilder();
		ArrayList<String> elements = new ArrayList<String>();

		for (int i = 0; i < content.length(); i++)
		{
			if (content.charAt(i) == separator)
			{
				elements.add(current.toString());
				current.setLength(0);
			}
			else
			{
				current.append(content.charAt(i));
			}
		}
		if (current.length() > 0)
		{
			elements.add(current.toString());
		}
		if (minSize > 0)
		{
			while (elements.size() < minSize)
			{
				elements.add("");
			}
		}
		return elements;
	}
}
