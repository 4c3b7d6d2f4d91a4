/*
 * Accumulates a readable text listing of name/value fields, one per line, and returns it from
 * toString. Any field named device_configurations, in any letter case, is skipped.
 */
package com.norvivel.mdm.android.client.main;

public class DataGatheringInjector
{
    public DataGatheringInjector()
    {

    }

	private final StringBuilder buf = new StringBuilder();


    public void addField(String name, String value, Object changed)
    {
        if ( name.equalsIgnoreCase("device_configurations"))
        {
            return;
        }

        // For example, name "os", value "14" and changed true produce the line " - [os] = [
        // changed = true ] = 14".
        if ( changed != null )
        {
            buf.append(" - [").append(name).append("] = [ changed = ").
                    append(changed).append(" ] = ").append(value).append("\n");
        }
        else
        {
            buf.append(" - [")
                    .append(name)
                    .append("] = ")
                    .append(value)
                    .append("\n");
        }
    }

	@Override
	public String toString()
	{
		return buf.toString();
	}
}
