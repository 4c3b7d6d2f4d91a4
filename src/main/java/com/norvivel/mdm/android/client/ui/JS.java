/*
 * Null-tolerant helpers around org.json that read, parse and write values without letting
 * JSONException escape to callers. Readers fall back to an empty object or array, 0, "" or false
 * when the input is null, missing or of the wrong type, so chained lookups such as s(doc(root,
 * "a"), "b") never need null checks. Parsers differ on bad input: parse gives an empty object,
 * while safeParseArray gives null. The put helpers catch JSONException and either ignore it or
 * print its stack trace.
 */
package com.norvivel.mdm.android.client.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JS {

    /**
     * Does nothing when any argument is null, and silently drops a JSONException from put, so the
     * caller cannot tell whether the value was stored.
     */
    private static void safePut(JSONObject json, String name, Object value) {
        if (value == null || name == null || json == null) return;
        try {
            json.put(name, value);
        } catch ( org.json.JSONException e) {

        }
    }

    /**
     * Stores the full printed stack trace, including causes, as one string under the "trace" key.
     */
    private static void safePutException(JSONObject json, Throwable exception) {
        if ( exception == null || json == null ) return;
        StringWriter string_writer = new StringWriter();
        PrintWriter writer = new PrintWriter(string_writer);
        exception.printStackTrace(writer);
        safePut(json, "trace", string_writer.toString());
    }

    /**
     * Returns an empty object for null or unparsable text instead of throwing; catching Throwable
     * also covers runtime errors from the parser.
     */
    public static JSONObject parse( String json_string ) {

        try {

            if ( json_string == null ) return new JSONObject();

            return new JSONObject( json_string );

        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /**
     * Unlike parse, this returns null for null or invalid input, so callers must null-check the
     * result or pass it through count or list, which accept null.
     */
    public static JSONArray safeParseArray(String json_string) {
        try {
            if ( json_string == null ) return null;
            return new JSONArray( json_string );
        } catch (org.json.JSONException e) {

        }
        return null;
    }

    /**
     * Returns an empty object when the index is out of range or the element is not an object.
     */
    public static JSONObject safeGet(JSONArray array, int index) {
        try {
            return array.getJSONObject( index );
        } catch (JSONException e) {

        }
        return new JSONObject();
    }

    /**
     * Parses the string and nests it as an object under name; if the text is not a valid JSON
     * object, parent is left unchanged.
     */
    public static void putAsObject(JSONObject parent, String name, String json_string) {
        if(json_string == null || parent == null)
            return;
        try {
            parent.put( name, new JSONObject( json_string ) );
        } catch (JSONException e) {

        }
    }

    /**
     * Appends the value's string form, adding a two-space separator only when the buffer already
     * has content: appending 1 then "x" gives "1  x". A missing key appends nothing.
     */
    public static void append(StringBuffer result, JSONObject data, String name ) throws JSONException {
        if (result == null || data == null || name == null)
            return;
        if (!data.has(name))
            return;
        if ( result.length() > 0) {
            result.append("  ");
        }
        result.append(data.get(name));
    }

    /**
     * The result keeps the array's length and order; any element that getString rejects aborts the
     * whole conversion with JSONException.
     */
    public static String [] toStringArray(JSONArray array) throws JSONException {
        String [] result = new String[array.length()];
        for(int i=0; i<array.length(); i++) {
            result[i] = array.getString(i);
        }
        return result;
    }


    /**
     * Returns the nested object itself, so writes to it change root, but a fresh empty object
     * returned for a missing key is not attached to root.
     */
    public static JSONObject doc(JSONObject root, String name) {
        if ( root == null || name == null ) return new JSONObject();
        JSONObject result = root.optJSONObject( name );
        if ( result == null ) {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Same lookup as the two-argument form, but the caller's defaultValue, which may be null,
     * replaces the fresh empty object.
     */
    public static JSONObject doc(JSONObject root, String name, JSONObject defaultValue) {
        if ( root == null || name == null ) return defaultValue;
        JSONObject result = root.optJSONObject( name );
        if ( result == null ) {
            result = defaultValue;
        }
        return result;
    }


    public static JSONArray array(JSONObject root, String name) {
        if ( root == null || name == null ) return new JSONArray();
        JSONArray result = root.optJSONArray( name );
        if ( result == null ) {
            result = new JSONArray();
        }
        return result;
    }

    /**
     * A negative index, an index past the end, or a non-object element all yield a new empty
     * object.
     */
    public static JSONObject child(JSONArray roots, int index) {
        if ( roots == null || index < 0 ) return new JSONObject();
        JSONObject result = roots.optJSONObject( index );
        if ( result == null ) {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Missing or non-numeric values give 0 through optLong's default.
     */
    public static long l(JSONObject root, String name) {
        if ( root == null ) return 0;
        return root.optLong( name );
    }

    public static int i(JSONObject root, String name) {
        if ( root == null ) return 0;
        return root.optInt( name );
    }

    /**
     * Boolean values deliberately read as "", not "true" or "false"; a missing key makes get
     * throw, which is ignored so optString can supply "".
     */
    public static String s(JSONObject root, String name) {
        if (  root == null || name == null ) return "";
        try {
            Object ir = root.get(name);
            if ( ir instanceof Boolean ) {
                return "";
            }
        } catch (JSONException e) {

        }
        return root.optString(name, "");
    }

    public static boolean b(JSONObject root, String name) {
        if (  root == null || name == null ) return false;
        return root.optBoolean(name);
    }

    public static int count(JSONArray array) {
        if ( array == null ) return 0;
        return array.length();
    }

    /**
     * Goes through s, so {"w":"1.5"} gives 1.5, {"w":2} gives 2.0 from the coerced "2", and
     * {"w":true} or a missing key gives "" which fails parsing and returns 0.
     */
    public static float f(JSONObject root, String name) {
        String s = s(root, name);
        try {
            return Float.parseFloat( s );
        } catch ( Throwable e ) {
            return 0;
        }
    }

    /**
     * Elements that are not objects are skipped with a printed trace, so [{}, 5, {}] yields a list
     * of two; the result is never null.
     */
    public static ArrayList<JSONObject> list(JSONObject root, String path) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if ( root == null ) return result;
        JSONArray array = root.optJSONArray( path );
        if ( array != null ) {
            for( int i =0; i<array.length();i++) {
                try {
                    result.add( array.getJSONObject( i  ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Same conversion as the keyed overload, applied directly to an array; a null array gives an
     * empty list.
     */
    public static ArrayList<JSONObject> list(JSONArray array) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if ( array == null ) return result;
        for( int i =0; i<array.length();i++) {
            try {
                result.add( array.getJSONObject( i ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void putS(JSONObject doc, String name, String value) {
        if ( doc == null  )  doc = new JSONObject();
        try {
            doc.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putB(JSONObject doc, String name, boolean value) {
        if ( doc == null  )  doc = new JSONObject();
        try {
            doc.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putL(JSONObject root, String name, long value) {
        if ( root == null ) root = new JSONObject();
        try {
            root.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other put helpers, a null root is skipped outright.
     */
    public static void putO(JSONObject root, String name, Object value) {
        if ( root != null ) {
            try {
                root.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
