/*
 * Compares JSON objects structurally and converts JSON into Android Bundles. isTheSame flattens
 * each object into sorted path=value lines with print and compares the lists. convert walks a
 * JSONObject recursively, mapping nested objects to Bundles, uniform primitive arrays to typed
 * arrays and other arrays to lists of Bundles.
 */
package com.norvivel.mdm.android.client.base.tools;

import android.os.Bundle;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "JSHP";

    /**
     * Appends one line per leaf: {"a":[1,{"b":true}]} gives ":a=[", ":a:#0=1", ":a:#1:b=true" and
     * ":a=]". Indices stay in the path, so element order matters, and an empty object adds
     * "path={}".
     */
    private static void print(ArrayList<String> set, Object json, String path) throws JSONException {
        if (json instanceof JSONObject) {
            final JSONObject jo = (JSONObject) json;
            final JSONArray keys = jo.names();
            if (keys == null) {
                set.add(path + "={}");
            } else {
                for (int i = 0; i < keys.length(); i++) {
                    final String k = (String) keys.get(i);
                    print(set, jo.get(k), path + ":" + k);
                }
            }
        } else if (json instanceof JSONArray) {
            final JSONArray ja = (JSONArray) json;
            set.add(path + "=[");
            for (int i = 0; i < ja.length(); i++) {
                print(set, ja.get(i), path + ":#" + i);
            }
            set.add(path + "=]");
        } else {
            set.add(path + "=" + json);
        }
    }

    public static boolean isTheSame(JSONObject o1, JSONObject o2) {
        if ((o1 == null) && (o2 == null)) {
            return true;
        }
        if (o1 == null) {
            return false;
        }
        if (o2 == null) {
            return false;
        }

        try {
            ArrayList<String> p1 = new ArrayList<String>();
            ArrayList<String> p2 = new ArrayList<String>();
            print(p1, o1, "");
            print(p2, o2, "");
            // Sorting removes key order, so {"a":1,"b":2} equals {"b":2,"a":1}. Values compare by
            // their string form, so the number 1 and the string "1" also match.
            Collections.sort(p1);
            Collections.sort(p2);
            // The loop compares only the common prefix; the size check afterwards rejects a list
            // that merely extends the other.
            for (int i = 0; (i < p1.size()) && (i < p2.size()); i++) {
                if (!p1.get(i).equals(p2.get(i))) {
                    return false;
                }
            }
            if (p1.size() != p2.size()) {
                AppLog.d(TAG, "The size is not the same " + p1.size() + " vs " + p2.size());
                return false;
            }
            return true;
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Keys are copied in iterator order. A key whose value cannot be read is printed and left out
     * of the Bundle.
     */
    public static Bundle convert(JSONObject parentJson) {
        final Bundle next = new Bundle();
        final Iterator<String> keys = parentJson.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                Object value = parentJson.get(key);
                if (value instanceof JSONObject) {
                    next.putParcelable(key, convert((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    // isArrayOf tries String, Integer, then Double, and every element must have
                    // that exact class. An empty array becomes an empty String[] and [1,2] an
                    // int[], while [1,2.5] mixes Integer and Double and goes to the object branch.
                    final JSONArray array = parentJson.optJSONArray(key);
                    if (isArrayOf(array, String.class)) {
                        final String[] ka = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            ka[i] = array.optString(i);
                        }
                        next.putStringArray(key, ka);
                    } else if (isArrayOf(array, Integer.class)) {
                        final int[] ia = new int[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            ia[i] = array.optInt(i);
                        }
                        next.putIntArray(key, ia);
                    } else if (isArrayOf(array, Double.class)) {
                        final double[] da = new double[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            da[i] = array.optDouble(i);
                        }
                        next.putDoubleArray(key, da);
                    } else {
                        // array of objects
                        ArrayList<Bundle> values = convert((JSONArray) value);
                        next.putParcelableArrayList(key, values);
                    }
                } else if (value instanceof String) {
                    next.putString(key,(String) value);
                } else if (value instanceof Integer) {
                    next.putInt(key,(Integer) value);
                } else if (value instanceof Long) {
                    next.putLong(key,(Long) value);
                } else if (value instanceof Double) {
                    next.putDouble(key, (Double) value);
                } else if (value instanceof Boolean) {
                    next.putBoolean(key,(Boolean) value);
                } else {
                    // Other values, such as JSONObject.NULL, are stored as strings; NULL becomes a
                    // null string.
                    next.putString(key, value == JSONObject.NULL ? null : String.valueOf(value));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return next;
    }

    /**
     * Requires exact class equality, so Long elements never match Integer.class; a null array
     * yields false.
     */
    private static boolean isArrayOf(final JSONArray jsonArray, final Class<?> clazz) throws JSONException {
        if (jsonArray == null) {
            return false;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.get(i) == null) {
                return false;
            } else if (!jsonArray.get(i).getClass().equals(clazz)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isStringArray(Object value) {
        return false;
    }

    /**
     * Keeps only JSONObject elements, each converted to a Bundle, so result indices need not match
     * the source array's.
     */
    public static ArrayList<Bundle> convert(JSONArray value) throws JSONException {
        ArrayList<Bundle> result = new ArrayList<Bundle>();
        for (int i=0; i<value.length(); i++) {
            Object one = value.get(i);
            if (one!=null) {
                if (one instanceof JSONObject) {
                    result.add(convert((JSONObject)one));
                }
            }
        }
        return result;
    }


}
