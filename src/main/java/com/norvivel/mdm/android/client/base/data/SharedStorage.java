/*
 * Typed key-value settings stored through an encrypted storage handle. Every put turns the value
 * into its string form, and every typed get parses the string back, falling back to the caller's
 * default. clearNonActivation wipes all records but brings back the server URL record and the
 * security code.
 */
package com.norvivel.mdm.android.client.base.data;

import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

public class SharedStorage {

    private final ThreadSafeEncryptedNoSQLStorage db;

    public SharedStorage(ThreadSafeEncryptedNoSQLStorage aDB){
        db = aDB;
    }

    public void putString(String key, String value){
        db.setString(key,value);
    }

    public String getString(String key, String defaultValue){
        return db.getString(key,defaultValue);
    }

    public void putInt(String key, int value) {
        putString(key, Integer.toString(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key,Boolean.toString(value));
    }

    public void clearAll() {
        db.truncateAll();
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key returns the default's own string, which parses back to the default. A
            // stored non-number such as 'abc' makes the parse throw, and that case also ends in
            // the default.
            return Integer.parseInt(getString(key, Integer.toString(defaultValue)));
        } catch (Exception e){
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key, Long.toString(defaultValue)));
        } catch (Exception e){
        }
        return defaultValue;
    }

    public void putLong(String key, long value) {
        putString(key,Long.toString(value));
    }

    public boolean getBoolean(String key, boolean defaultValue){
        try {
            // parseBoolean does not throw, so any stored value other than 'true' in any letter
            // case, for example 'yes', reads as false rather than as the default.
            return Boolean.parseBoolean(getString(key, Boolean.toString(defaultValue)));
        } catch (Exception e){
        }
        return defaultValue;
    }

    public void clear(String key) {
        db.remove(key);
    }

    // Clears everything except the server URL and the security code
    public void clearNonActivation(){
        // Both values are captured before truncateAll so they can be written back after it, and
        // these steps must stay in this order.
        JSONCursor activation = db.find("server_url");
        String tempSecurityCode = MDMWrapper.getInstance().getSecurityCode();
        db.truncateAll();
        db.upsert("server_url", activation);
        MDMWrapper.getInstance().setSecurityCode(tempSecurityCode);
    }
}
