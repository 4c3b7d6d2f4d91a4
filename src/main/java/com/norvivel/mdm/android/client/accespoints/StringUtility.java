/*
 * Splits text on a literal, possibly multi-character separator in two passes: the first counts
 * tokens to size the array, the second fills it.
 */
package com.norvivel.mdm.android.client.accespoints;

public class StringUtility
{
    public static String[] split(String text, String separator)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("Input string cannot be null.");
        }
        else if (separator.length() == 0)
        {
            throw new IllegalArgumentException("Delimeter cannot be null or empty.");
        }

        // One leading separator is dropped and a trailing one is appended if missing, so every
        // token ends at a separator; e.g. ",a,,b" on "," becomes "a,,b," and gives ["a", "", "b"],
        // and empty text gives one empty token.
        if (text.startsWith(separator))
        {
            text = text.substring(separator.length());
        }

        if (!text.endsWith(separator))
        {
            text += separator;
        }

        // Let's count up the parts.
        int parts;
        int cursor = 0;

        for (parts = 0; ; parts++)
        {
            int nextTokenIndex = text.indexOf(separator, cursor);


            if (nextTokenIndex == -1)
            {
                break;
            }

            cursor = nextTokenIndex + separator.length();
        }

        String[] result = new String[parts];
        cursor = 0;

        for(int part = 0; ; part++)
        {
            int tokenIndex = text.indexOf(separator, cursor);


            if (tokenIndex == -1)
            {
                break;
            }

            result[part] = text.substring(cursor, tokenIndex);
            cursor = tokenIndex + separator.length();
        }

        return result;
    }

}
