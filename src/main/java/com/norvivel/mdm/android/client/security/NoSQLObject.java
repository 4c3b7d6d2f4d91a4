/*
 * Holds one row of the client's encrypted key-value store, along with the AES helpers that encrypt
 * and decrypt its key and value. The constructor reads id, timestamps and status as plain columns
 * and decrypts the key and value columns with a process-wide key from getGlobalKey. That key is
 * built once under a lock, cached, and saved to a file for later loads. Values are JSON text:
 * putJson, bool and getS parse it on each call, and save writes the key and value back through the
 * database's safePushAs into the collection set by setCollection. Ciphertext travels as uppercase
 * hex through toHex and toByte.
 */
package com.norvivel.mdm.android.client.security;

import android.database.Cursor;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class NoSQLObject {
    private static final String TAG = Constants.TAG_PREFFIX + "NSO";
    private static final String HEX = "0123456789ABCDEF";
    private static final int JELLY_BEAN_4_2 = 17;
    /**
     * Guards the one-time load or creation of globalKey, so only one thread builds it and the rest
     * get the cached copy.
     */
    private static final Object lock = new Object();
    private static byte[] globalKey = null;
    private long updated_at;
    private final long created_at;
    final long id;
    private final int status;
    public String key;
    String value;
    private String collection;

    /**
     * Expects the columns in the order id, created_at, updated_at, status, key, value; the key is
     * decrypted before the value, so if only the value fails the key is kept and the value is
     * null, and if the key fails both stay null.
     */
    public NoSQLObject(Cursor cursor){
        this.id = cursor.getLong(0);
        this.created_at = cursor.getLong(1);
        this.setUpdatedAt(cursor.getLong(2));
        this.status = cursor.getInt(3);
        try {
            this.key = NoSQLObject.decrypt(cursor.getString(4));
            this.setValue(NoSQLObject.decrypt(cursor.getString(5)));
        } catch (Exception e) {
            e.printStackTrace();
            this.setValue(null);
        }
    }

    public static String encrypt(String key) throws Exception {
        // The text is encoded with the platform default charset, the same one decrypt uses to
        // rebuild the string.
        return toHex(encrypt(NoSQLObject.getGlobalKey(), key.getBytes()));
    }
    private static byte[] getGlobalKey() throws Exception{
        synchronized (lock) {
            if (NoSQLObject.globalKey != null) {
                return (NoSQLObject.globalKey);
            }
            // The saved key is stored under the name of Constants.Flags.CreatedAt as hex text
            // passed through a SecurityHelper transform; reading reverses that transform and
            // converts the hex back to bytes.
            String previousKey = FileTools.loadString(Constants.Flags.CreatedAt.toString());
            if (previousKey != null) {
                NoSQLObject.globalKey = toByte(SecurityHelper.unobfuscateManyTimes(previousKey));
                return (NoSQLObject.globalKey);
            } else {
                // With nothing saved, the key is derived from Constants.getKey(); a failed save is
                // only logged, so the key still serves this process but is not stored.
                NoSQLObject.globalKey = getRawKey(Constants.getKey().getBytes());
                try{
                    String keyToSave = SecurityHelper.obfuscateManyTimes(toHex(NoSQLObject.globalKey));
                    FileTools.saveString(Constants.Flags.CreatedAt.toString(), keyToSave);
                }
                catch(Throwable error){
                    Log.w(TAG,"error:" + error.getMessage());
                }
            }
            return (NoSQLObject.globalKey);
        }
    }
    public static String decrypt(String value) throws Exception {
        byte[] data = NoSQLObject.decrypt(NoSQLObject.getGlobalKey(), toByte(value) );
        return(new String(data));
    }
    private static byte[] getRawKey(byte[] seed) throws Exception {

        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = LegacyCompatible.getSecureRandom();
        // The SecureRandom from LegacyCompatible is seeded with seed before it feeds KeyGenerator,
        // which returns a 128-bit AES key as raw bytes.
        sr.setSeed(seed);
        int keySize = 128;
        kgen.init(keySize, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Reads two hex digits per byte, so an odd-length string drops its last digit; for example,
     * "0AFF" gives 0x0A and then 0xFF, where Integer.valueOf("FF", 16) is 255 and byteValue()
     * turns it into -1.
     */
    private static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    private static String toHex(byte[] buf) {
        // A null buffer gives an empty string; otherwise each byte becomes two uppercase hex
        // digits.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private static void appendHex(StringBuffer sb, byte b) {
        // The 0x0f masks undo sign extension: for b = -1, b>>4 is still -1, and masking gives 15
        // for both digits, so the byte prints as FF.
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    public static String encryptWithKey(String customKey, String value) throws Exception {
        // Derives the key from customKey through getRawKey instead of using the global key;
        // decryptWithKey needs the same customKey.
        return toHex(encrypt(getRawKey(customKey.getBytes()), value.getBytes()));
    }

    public static String decryptWithKey(String customKey, String value) throws Exception {
        byte[] data = NoSQLObject.decrypt(getRawKey(customKey.getBytes()), toByte(value) );
        return(new String(data));
    }

    public JSONCursor toJSONCursor() throws JSONException {
        // Passes value to the cursor as its content, then copies id, timestamps, status and key
        // onto it.
        JSONCursor result = new JSONCursor(getValue());
        result._id = this.id;
        result._updated_at = this.getUpdatedAt();
        result._created_at = this.created_at;
        result._status = this.status;
        result._key = this.key;
        return result;
    }

    @Override
    public String toString() {
        return "NoSQLObject" +
                "(id=" + id +
                ";key=" + key +
                ";created_at="+ created_at +
                ";updated_at="+ getUpdatedAt() +
                ";status=" + status +
                ";value=" + getValue() +
                ")";
    }


    public String getValue() {
        return value;
    }

    private void setValue(String value) {
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    private void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }
    public void putJson(String key, Object value) throws JSONException {
        // Parses value as a JSON object, adds or replaces one field and stores the re-serialized
        // text; it throws JSONException when value is not a JSON object.
        JSONObject instance = new JSONObject(this.value);
        instance.put(key, value);
        this.value = instance.toString();
    }
    public void save() {
        // save uses whatever setCollection stored, and the constructor leaves collection null.
        MDMWrapper.getInstance().getDB().safePushAs(this.getCollection(), this.key, this.value, 0);
    }

    public String getCollection() {
        return collection;
    }
    public void setCollection(String collection) {
        this.collection = collection;
    }

    public boolean bool(String name){
        try{
            // Returns false when the field is missing and also when value cannot be parsed as
            // JSON.
            JSONObject object = new JSONObject(this.value);
            return(object.optBoolean(name));
        }
        catch(Throwable error){}
        return(false);
    }
    public String getS(String name){
        try{
            JSONObject object = new JSONObject(this.value);
            // optString gives an empty string for a missing field; null comes back only when value
            // cannot be parsed.
            return(object.optString(name));
        }
        catch(Throwable error){}
        return(null);
    }
}
