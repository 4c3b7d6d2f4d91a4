/*
 * Parses one vCard property line into its parameters and values with a three-state scan. State 0
 * skips the property name up to the first ';' or ':', state 1 collects parameters, and state 2
 * splits everything after the ':' on ';'. Parameters land in types, under their key or under
 * "TYPE" when they have no '='. Only state 2 returns, so a line without ':' leaves values empty
 * and unpadded.
 */
package com.norvivel.mdm.android.client.base.tools;

import java.util.ArrayList;
import java.util.HashMap;

class VCardFormatterLine
{
    /**
     * Parameter name to its values in order; repeated names such as TYPE=HOME;TYPE=CELL merge into
     * one list [HOME, CELL].
     */
    public final HashMap<String, ArrayList<String>> types = new HashMap<String, ArrayList<String>>();
    /**
     * Value parts after the ':'; empty parts between ';' are kept, a trailing empty one is
     * dropped, and minSize pads with empty strings.
     */
    public final ArrayList<String> values = new ArrayList<String>();

    public VCardFormatterLine(String line)
    {
        this(line, -1);
    }

    public VCardFormatterLine(String line, int minSize)
    {
        int i = 0;
        // position of the last separator seen
        int start = 0;
        // 0 scans the name, 1 the parameters, 2 the value; substrings begin at start + 1 to skip
        // the separator.
        int state = 0;

        ArrayList<String> typeNames = new ArrayList<String>();

        String typeName = "";
        
        while (true)
        {
            // State 2 is let through past the end so that a line ending in ':' still reaches the
            // value code and gets padded.
            if (i >= line.length() && state != 2) break;
            // State 2 reads from start, not i, and i can equal the length here, so charAt is
            // skipped.
            char ch = state == 2 ? '\0' : line.charAt(i);
            switch (state)
            {
                case 0:
                {
                    if (ch == ':' || ch == ';')
                    {
                        start = i;
                        if (ch == ':')
                        {
                            state = 2;
                        }
                        else
                        {
                            state = 1;
                        }
                    }
                    break;
                }

                case 1:
                {
                    if (ch == ':')
                    {
                        // finish it off
                        if (typeName.length() == 0) typeName = "TYPE";

                        if (types.get(typeName) != null)
                        {
                            ArrayList<String> existing = types.get(typeName);
                            existing.addAll(typeNames);
                            typeNames = existing;
                        }

                        // Trace for TEL;TYPE=HOME,VOICE:123: '=' at 8 sets typeName TYPE, ',' at
                        // 13 adds HOME, and this ':' at 19 adds VOICE and stores TYPE=[HOME,
                        // VOICE].
                        typeNames.add(line.substring(start + 1, i));
                        types.put(typeName, typeNames);
                        typeNames = new ArrayList<String>();
                        typeName = "";

                        if (ch == ':') 
                        {
                            state = 2;
                        }
                        start = i;
                        break;
                    }

                    // Only the first '=' names a parameter; later ones stay in the parameter text.
                    if (typeName.length() == 0 && ch == '=')
                    {
                        typeName = line.substring(start + 1, i);
                        start = i;
                        break;
                    }
                    if (ch == ';')
                    {
                        if (typeName.length() == 0) typeName = "TYPE";

                        if (types.get(typeName) != null)
                        {
                            ArrayList<String> existing = types.get(typeName);
                            existing.addAll(typeNames);
                            typeNames = existing;
                        }

                        typeNames.add(line.substring(start + 1, i));

                        types.put(typeName, typeNames);
                        typeNames = new ArrayList<String>();
                        typeName = "";
                        if (ch == ':') state = 2;
                        start = i;
                        break;
                    }
                    if (ch != ',')
                    {
                        break;
                    }
                    typeNames.add(line.substring(start + 1, i));
                    start = i;
                    break;
                }
                case 2:
                {
                    StringBuilder valueLine = new StringBuilder();

                    while (true)
                    {
                        start++;

                        if (start >= line.length())
                        {
                            break;
                        }

                        ch = line.charAt(start);

                        // A backslash before ';' yields a literal ';' that does not split; other
                        // backslashes are kept as they are.
                        if (ch == '\\' && start + 1 < line.length() && line.charAt(start + 1) == ';')
                        {
                            start++;
                            valueLine.append(';');
                            continue;
                        }

                        if (ch == ';')
                        {
                            values.add(valueLine.toString());
                            valueLine.setLength(0);
                            continue;
                        }

                        valueLine.append(ch);
                    }

                    if (valueLine.length() > 0)
                    {
                        values.add(valueLine.toString());
                    }

                    if (minSize > 0)
                    {
                        while (values.size() < minSize)
                        {
                            values.add("");
                        }
                    }
                    return;
                }
            }
            i++;
        }

    }
}
