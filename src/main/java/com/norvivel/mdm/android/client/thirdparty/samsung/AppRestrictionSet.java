/*
 * Holds one restriction mode plus a list of string entries, and refills both from a JSON object
 * whose "mode" and "list" fields are each optional.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRestrictionSet
{
    enum Mode
    {
        Skip,
        All,
        None,
        BlackList,
        WhiteList,
        Clear
    }

    private static final String TAG = Constants.TAG_PREFFIX + "ARS";
    /**
     * Final and returned directly by getList, so callers holding the list see every later
     * parseFrom change.
     */
    private final ArrayList<String> list = new ArrayList<>();
    private Mode mode;

    public AppRestrictionSet(Mode mode)
    {
        this.mode = mode;
    }

    public ArrayList<String> getList() {
        return list;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * A null object changes nothing; otherwise the mode is replaced only when "mode" names a
     * constant, and the list is always rebuilt, left empty when "list" is absent or not an array.
     */
    public void parseFrom(JSONObject response)
    {
        if (response == null)
        {
            return;
        }

        try
        {
            // valueOf is case-sensitive: "WhiteList" selects that mode, while "whitelist" or a
            // missing key throws, is logged, and the previous mode stays.
            mode = Mode.valueOf(response.getString("mode"));
        }
        catch(Throwable t)
        {
            AppLog.w(TAG, t.getMessage());
        }

        JSONArray values  = response.optJSONArray("list");
        if (values == null)
        {
            list.clear();
        }
        else
        {
            list.clear();
            for(int i=0; i<values.length(); i++)
            {
                try
                {
                    // Each element is stored as its text, so a JSON number 42 becomes "42".
                    list.add(values.get(i).toString());
                }
                catch(JSONException t)
                {
                    AppLog.w(TAG, t.getMessage());
                }
            }
        }
    }
}
