/*
 * Keeps the app's data in a local SQLite file where each named collection is a table of rows
 * holding a key, a value, a status and creation and update times in seconds. Table names, keys and
 * values are all passed through NoSQLObject.encrypt before they reach SQL, and reads rebuild rows
 * into NoSQLObject or JSONCursor objects. One shared instance owns a single writable connection.
 * Most public methods lock on the instance, and every database step also locks on that connection,
 * so the two locks nest in the same order everywhere. Beyond the plain key/value store, the same
 * tables serve as queues (push/pull), status-filtered lists and time-windowed logs. Old rows are
 * pruned by age.
 */
package com.norvivel.mdm.android.client.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * A process-wide singleton reached through getInstance. Methods not marked synchronized still hold
 * the mDB lock around each database call, so they never run a statement at the same time as
 * another method.
 */
public class ThreadSafeEncryptedNoSQLStorage {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ThreadSafeEncryptedNoSQLStorage instance = null;

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A lower stored version
     * runs onUpgrade, and a new file runs onCreate.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TAG = Constants.TAG_PREFFIX + "DB";
    /**
     * Each physical table is named this prefix plus the encrypted collection name. Every method
     * rebuilds the name the same way, and lookups only find a table or a key if encrypt returns
     * the same text for the same input.
     */
    private static final String TABLE_PREFIX = "_TABLE_";

    /**
     * The tables created on a new database and the only collections exportToFiles walks. Other
     * collections are created on first use by push, safePush, safePushAs, removeByKey and
     * getCount.
     */
    private static final String[] COLLECTIONS = {
            "key_values",
            "messages",
            "requests",
            "shortcut_requests",
            "created_shortcuts",
            "app_updates",
            "app_update_history",
            "commands",
            "activity",
            "apn_policies",
            "network_log",
            "documents",
            "security_file_container",
            "application_policies",
            "Notifications",
            "policy_actions",
            Constants.Collections.ApplicationVerifier.toString(),
            Constants.Collections.PolicyUserCommandsList.toString(),
            Constants.Collections.AsyncJobs.toString(),
            Constants.Collections.Automations.toString(),
            Constants.Collections.EsimSubscriptionIds.toString(),
            Constants.Collections.Policies.toString(),
            Constants.Collections.Locations.toString(),
            Constants.Collections.ForensicLog.toString(),
            Constants.Collections.UploadJobs.toString(),
            Constants.Collections.FilesToDeletBeforeWipe.toString()
        };

    /**
     * Opens the fixed database file at DATABASE_VERSION and creates the collection tables.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "nosqlv15.db", null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, creating one table per entry of
         * COLLECTIONS.
         */
        public void onCreate(SQLiteDatabase db) {
            for(String col: COLLECTIONS)
                createCollection(db, col);
        }

        /**
         * If encrypt throws, the plain collection name is used for the table instead of failing
         * the creation.
         */
        private String toSQL(String s){
            try {
                return NoSQLObject.encrypt(s);
            }
            catch(Exception e){
                return s;
            }
        }

        /**
         * Any SQL error, such as the table already existing, is logged and swallowed, so callers
         * may call this without checking first. _created_at and _updated_at hold seconds, _key and
         * value hold encrypted text, and _id grows with each insert.
         */
        private void createCollection(SQLiteDatabase db, String collection) {
            try {
                String table = TABLE_PREFIX + toSQL(collection);
                AppLog.d(TAG, "Creating table:" + collection + "=>" + table);
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,_created_at long,_updated_at long,_status int,_key TEXT,value TEXT)");
            }
            catch(Exception e){
                AppLog.e(ApplicationContext.TAG, e.toString(), e);
            }
        }

        /**
         * Adds only the tables that older files lack. For example, going from 1 to 3 creates
         * security_file_container and then application_policies, while going from 2 to 3 creates
         * only application_policies.
         */
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            if (oldV == 1)
                createCollection(db, "security_file_container");

            if ((oldV == 1 || oldV == 2) && newV == 3) {
                createCollection(db, "application_policies");
            }
        }
    }

    /**
     * Opened once in the constructor and never reopened. It is the shared lock object for every
     * SQL call in the class.
     */
    private final SQLiteDatabase mDB;
    private final DatabaseHelper mDBhelper;

    /**
     * getWritableDatabase runs onCreate or onUpgrade on the calling thread before the first query.
     */
    private ThreadSafeEncryptedNoSQLStorage() {
        mDBhelper = new DatabaseHelper(ApplicationContext.getContext());
        mDB = mDBhelper.getWritableDatabase();
    }

    /**
     * Static synchronized, so two threads racing on the first call still build only one instance
     * and open the file once.
     */
    public static synchronized ThreadSafeEncryptedNoSQLStorage getInstance(){

        if( instance == null)
            instance = new ThreadSafeEncryptedNoSQLStorage();
        return instance;
    }

    /**
     * Only prints the stack trace. Callers then fall back to their default or null result.
     */
    private void handleException(Exception e){
        e.printStackTrace();
    }

    // the key/value collection holds single named values
    public synchronized String getString(String key, String def){
        try{
            NoSQLObject obj = get("key_values", key);

            // try to get it from the hash table
            if(obj == null)
                return def;

            // try to return the value if it is not empty
            if(obj.getValue() == null)
                return def;

            // An empty string is returned as stored. Only a missing row or a null value falls back
            // to def.
            return obj.getValue();
        }catch(Exception e){
            handleException(e);
        }
        return def;
    }

    // return the object itself without it being unwrapped, or null
    public synchronized NoSQLObject getObject(String key){
        try{
            // get already catches its own errors and returns null for a missing key, so this
            // returns null in both cases.
            return get("key_values", key);
        }
        catch(Exception e){}
        return null;
    }

    // find the JSON object
    public synchronized JSONCursor find(String obname, String key){
        // Returns null both when no row has the key and when the stored value is not valid JSON.
        NoSQLObject obj = get(obname, key);

        if(obj == null)
            return null;

        try {
            return obj.toJSONCursor();
        } catch (JSONException e) {
            handleException(e);
        }
        return null;
    }

    // save string
    public synchronized void setString(String key, String value){
        try {
            String info = "";
            // The limit only trims what is logged; the full value is stored. For example, a
            // 1000-character value logs its first 256 characters plus "..." and " occupies 1000
            // bytes".
            int max = 256;
            String shown = value;

            if( (value != null ) && (value.length() > max)){

                info =  " occupies " + value.length() + " bytes";
                shown = value.substring(0, max) + "...";
            }
            AppLog.d(TAG,"Set key    [" + key + "]=" +"[" + shown + "] "+ info);
            // Status 0 is used for both new and existing rows, because 0 passes the status >= 0
            // check in the private upsert.
            upsert("key_values", key,  value, 0);
        }
        catch(Exception e){
            // Storage errors are recorded and not rethrown, so the caller cannot tell whether the
            // write happened.
            ExceptionHelper.forTheRecord(e);
        }
    }


    public synchronized void setInt(String key, int value){

        // Stored as decimal text, which getLong parses back.
        setString(key, ""+value);
    }

    public synchronized void setLong(String key, long value){

        setString(key, ""+value);
    }


    // ADVANCED DATA ///////////////////////////////////////////////////////////////////////////////
    private synchronized void upsert(String table, String key, String value, int status )   throws Exception{
        table = NoSQLObject.encrypt(table);
        NoSQLObject p = getRaw(table, key);
        // Seconds since the epoch, the unit every age query in the class compares against.
        final Long current_time = System.currentTimeMillis()/1000;

        // it does not exist
        if(p == null){

            if (value == null){
                String fullTable = TABLE_PREFIX + table;

                synchronized (mDB) {
                    //attempt to delete
                    mDB.delete(fullTable, "_key=?", new String[]{NoSQLObject.encrypt(key)});
                    // VACUUM rebuilds the file so the space of deleted rows is released.
                    mDB.execSQL("VACUUM");
                }
                return;
            }

            ContentValues v = new ContentValues();
            // update time
            v.put("_updated_at", current_time);

            // creation time
            v.put("_created_at", current_time);

            // status
            v.put("_status", status);
            // key = key
            v.put("_key", NoSQLObject.encrypt(key));
            // value
            v.put("value", NoSQLObject.encrypt(value));

            synchronized (mDB) {
                final String fullTable = TABLE_PREFIX + table;
                mDB.insert(fullTable, null, v);
            }

            return;
        }

        // it does exist
        ContentValues v = new ContentValues();
        // update time
        v.put("_updated_at", current_time);
        // status
        if (status >= 0)
            v.put("_status", status);
        // value
        v.put("value", NoSQLObject.encrypt(value));

        synchronized (mDB) {
            final String fullTable = TABLE_PREFIX + table;
            mDB.update(fullTable, v, "_id=" + p.id, null);
        }
    }

    /**
     * Expects the full prefixed, encrypted table name, because sqlite_master is matched by exact
     * name. It returns true for a null name, a missing connection, a closed database or a zero
     * count. The cursor is closed on both paths.
     */
    private boolean isTableUndefined(final String table) {
        if (table == null || mDB == null) {
            return true;
        }
        synchronized (mDB) {
            if (!this.mDB.isOpen())
                return true;
            Cursor cursor = this.mDB.rawQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", table });
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count <=0;
            }
            cursor.close();
        }
        return true;
    }

    // append a record with an empty key; returns the row id or -1 on failure
    public synchronized long push(String table, String data, int status) {
        try {
            String encTable = NoSQLObject.encrypt(table);
            final Long current_time = System.currentTimeMillis() / 1000;
            ContentValues v = new ContentValues();
            // update time
            v.put("_updated_at", current_time);
            // creation time
            v.put("_created_at", current_time);
            // status
            v.put("_status", status);
            // key = -
            v.put("_key", NoSQLObject.encrypt(""));
            // value
            v.put("value", NoSQLObject.encrypt(data));
            synchronized (mDB) {
                String fulTable = TABLE_PREFIX + encTable;
                if (isTableUndefined(fulTable)) {
                    mDBhelper.createCollection(mDB, table);
                }
                // endTransaction commits only because setTransactionSuccessful was called first.
                // Without it, the insert would be rolled back.
                mDB.beginTransaction();
                long id = mDB.insert(TABLE_PREFIX + encTable, null, v);
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
                return id;
            }
        }
        catch(Exception e){
            // fail to save :(
            AppLog.w(TAG,"push error:"+e.getMessage());
        }
        return -1;
    }

    // Update or Delete
    public void upsert(String table, String key, final JSONCursor obj) throws Exception{
        String data = obj.toString();
        upsert(table, key, data, obj._status);
    }

    // get the object stored under the key, or null
    public synchronized NoSQLObject get(String table, String key){
        try{
            // get the object
            final NoSQLObject obj = getRaw(NoSQLObject.encrypt(table), key);
            // set table
            obj.setCollection(table);
            // no exception
            return obj;
        }
        catch(Exception ex){}
        return null;
    }


    /**
     * Returns the first row under the key whose value is not null, in whatever order SQLite yields
     * them. A missing table makes rawQuery throw, which ends in null.
     */
    private synchronized NoSQLObject getRaw(String table, String key){
        try{
            final String querySql = "SELECT _id, _created_at, _updated_at, _status, _key, value FROM "+TABLE_PREFIX+table+" WHERE _key=?";
            final String xkey = NoSQLObject.encrypt(key);

            // table must have this name
            synchronized (mDB) {
                Cursor cursor = mDB.rawQuery(querySql, new String[]{xkey});
                // walk around
                while (cursor.moveToNext()) {
                    // we got the data object
                    NoSQLObject obj = new NoSQLObject(cursor);

                    // only if the object's value is non null
                    if (obj.getValue() != null) {

                        cursor.close();
                        return obj;
                    }
                }
                // no data
                cursor.close();
            }
        }
        catch(Exception ex){}

        return null;
    }

    // *alway will be saved*
    public synchronized void safePush(String table, String data, int status){
        try{
            // Each call adds a new row keyed by the current time in milliseconds, so two pushes
            // within the same millisecond share a key. Failures are logged and not rethrown.
            String encTable = NoSQLObject.encrypt(table);
            String tableName = TABLE_PREFIX + encTable;

            if(isTableUndefined(tableName)) {
                synchronized (mDB) {
                    mDBhelper.createCollection(mDB, table);
                }
            }

            // time
            final Long current_time = System.currentTimeMillis()/1000;

            // value to update
            ContentValues v = new ContentValues();

            // update time
            v.put("_updated_at", current_time);

            // creation time
            v.put("_created_at",current_time);

            // status
            v.put("_status", status);

            // key = current time in millis
            v.put("_key", NoSQLObject.encrypt("" + System.currentTimeMillis()));

            // value
            v.put("value", NoSQLObject.encrypt(data));

            synchronized (mDB) {
                mDB.beginTransaction();
                mDB.insert(TABLE_PREFIX + encTable, null, v);
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
            }
        }
        catch(Exception e){
            AppLog.w(TAG,"safePush error:"+e.getMessage());
        }
    }

    // always will be saved with an specific key
    public synchronized void safePushAs(String table, String key, String data, int status){
        try{
            if (Release.VERBOSE)
                AppLog.d(TAG,table + ".push["+data+"] as ["+key+"]");

            String encTable = NoSQLObject.encrypt(table);
            key = NoSQLObject.encrypt(key);
            String tableName = TABLE_PREFIX + encTable;

            if(isTableUndefined(tableName)) {
                synchronized (mDB) {
                    mDBhelper.createCollection(mDB, table);
                }
            }

            try {
                synchronized (mDB) {
                    // first delete all that has _key = KEY
                    mDB.delete(TABLE_PREFIX + encTable, "_key= ? ", new String[]{key});
                    mDB.execSQL("VACUUM");
                }
            }
            catch(Exception e){}

            // time
            final Long current_time = System.currentTimeMillis()/1000;

            // value to update
            ContentValues v = new ContentValues();

            // update time
            v.put("_updated_at", current_time);

            // creation time
            v.put("_created_at",current_time);

            // status
            v.put("_status", status);

            // key = the key
            v.put("_key", key);

            // value
            v.put("value", NoSQLObject.encrypt(data));

            synchronized (mDB) {
                mDB.beginTransaction();
                mDB.insert(TABLE_PREFIX + encTable, null, v);
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
            }
        }
        catch(Exception e){
            AppLog.w(TAG,"safePushAs error:"+e.getMessage());
        }
    }

    // pull everything
    public synchronized LinkedList<NoSQLObject> getAll(String table){
        LinkedList<NoSQLObject> list = new LinkedList<NoSQLObject>();

        try {
            table = NoSQLObject.encrypt(table);
            if(isTableUndefined(TABLE_PREFIX+table)) {
                return null;
            }

            synchronized (mDB) {
                Cursor cursor = mDB.query(TABLE_PREFIX + table, null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    NoSQLObject obj = new NoSQLObject(cursor);
                    if (obj.getValue() != null) {
                        list.add(obj);
                    }
                }
                cursor.close();
            }
        }
        catch(Exception e){e.printStackTrace();}

        return list;
    }


    // FIFO OPERATION : returns first inserted one, or returns null
    public synchronized NoSQLObject pull(String table){
        try {
            table = NoSQLObject.encrypt(table);
            return pullRaw(table);
        }
        catch(Exception e){}

        return null;
    }


    /**
     * Expects the encrypted table name. It holds only the mDB lock, because safePull calls it
     * without the instance lock. LIMIT 0,1 reads a single row, so if that row's value is null it
     * returns null even when later rows exist.
     */
    private NoSQLObject pullRaw(String table){
        try {
            String fullTable = TABLE_PREFIX + table;
            final String querySql = "SELECT _id, _created_at, _updated_at, _status, _key, value FROM "+fullTable+" ORDER BY _id LIMIT 0,1";


            // table must have this name
            synchronized (mDB) {
                Cursor cursor = mDB.rawQuery(querySql, null);
                // walk around
                while (cursor.moveToNext()) {
                    // we got the data object
                    NoSQLObject obj = new NoSQLObject(cursor);
                    // only if the object's value is non null
                    if (obj.getValue() != null) {
                        cursor.close();
                        // The cursor is closed before the delete runs on the same connection.
                        mDB.delete(fullTable, "_id=?", new String[]{Long.toString(obj.id)});
                        mDB.execSQL("VACUUM");
                        return obj;
                    }
                }
                // no data
                cursor.close();
            }
        }
        catch(Exception ex){ }
        return null;
    }


    // erase everything from the table
    public synchronized void truncate(String table){
        try{
            String fullTable = TABLE_PREFIX + NoSQLObject.encrypt(table);

            // table must have this name
            synchronized (mDB) {
                mDB.execSQL("DELETE FROM " + fullTable);
            }
        }
        catch(Exception ex){
        }
    }

    /**
     * Clears only the seven collections named here; tables such as documents or policy_actions
     * keep their rows. One VACUUM at the end compacts after all the deletes.
     */
    public synchronized void truncateAll(){
        try{
            // all tables
            truncate("key_values");
            truncate("messages");
            truncate("shortcut_requests");
            truncate("requests");
            truncate("activity");
            truncate("commands");
            truncate("apn_policies");

            // VACUUM
            synchronized (mDB) {
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception ex){}
    }

    // remove the record found under the key
    public void removeRaw(String table, String key){
        try {
            table = NoSQLObject.encrypt(table);
            // get the object
            NoSQLObject p = getRaw(table,key);
            if (p != null) {

                String fullTable = TABLE_PREFIX + table;

                // attempt to delete
                synchronized (mDB) {
                    mDB.delete(fullTable, "_id=?", new String[]{Long.toString(p.id)});
                    mDB.execSQL("VACUUM");
                }
            }
        }
        catch(Exception e){

        }
    }

    /**
     * A null id throws on unboxing inside Long.toString, and the catch swallows it.
     */
    public void removeById(String table, Long id){
        try {
            table = NoSQLObject.encrypt(table);

            synchronized (mDB) {
                String fullTable = TABLE_PREFIX + table;

                // attempt to delete
                mDB.delete(fullTable, "_id=?", new String[]{Long.toString(id)});
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Creates the table when missing, so deleting from a new collection leaves an empty table
     * behind. It logs through android.util.Log, not AppLog.
     */
    public void removeByKey(String table, String key) {
        try {
            String encTable = NoSQLObject.encrypt(table);
            String fullTable = TABLE_PREFIX + encTable;

            if(isTableUndefined(fullTable)) {
                synchronized (mDB) {
                    mDBhelper.createCollection(mDB, table);
                }
            }

            // attempt to delete
            Log.i(TAG,"Removing " + table + "." + key);
            String xkey = NoSQLObject.encrypt(key);
            synchronized (mDB) {
                mDB.delete(fullTable, "_key=?", new String[]{xkey});
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){

        }
    }

    // remove any object by key
    public synchronized void remove(String key){
        removeRaw("key_values", key);
    }

    // create or update
    public synchronized void upsert(String key, final JSONCursor obj){
        if(obj == null)
            remove(key);
        else{
            try {
                upsert("key_values", key, obj.toString(), obj._status);
            }
            catch(Exception ex){
            }
        }
    }


    // create or update
    public synchronized void upsert(String key, final JSONCursor obj, boolean ignoreIfNull){
        if(!ignoreIfNull && (obj == null))
            return;

        if(obj == null)
            remove(key);
        else{
            try {
                upsert("key_values", key, obj.toString(), obj._status);
            }
            catch(Exception ex){
            }
        }
    }


    // find object
    public synchronized JSONCursor find(String key){
        try {
            return find("key_values", key);
        }
        catch (Exception e) {

        }
        return null;
    }

    // find all objects with that state
    public synchronized LinkedList<JSONCursor> findWithStatus(String table, int status){
        LinkedList<JSONCursor> list = new LinkedList<>();

        try {
            table = NoSQLObject.encrypt(table);

            synchronized (mDB) {
                // table must have this name
                Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PREFIX + table + " WHERE _status= ?", new String[]{Integer.toString(status)});
                // walk around
                while (cursor.moveToNext()) {
                    // we got the data object
                    NoSQLObject obj = new NoSQLObject(cursor);

                    // only if the object's value is non null
                    if (obj.getValue() != null) {
                        try {
                            list.add(obj.toJSONCursor());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // no data
                cursor.close();
            }
        }
        catch(Exception ex){
        }

        return list;
    }


    // find all objects with an id greater than or equal to the given one
    public synchronized LinkedList<JSONCursor> findWithIdHigherOrEqual(String table, int status){
        LinkedList<JSONCursor> list = new LinkedList<JSONCursor>();

        try {
            table = NoSQLObject.encrypt(table);

            synchronized (mDB) {
                // table must have this name
                Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PREFIX + table + " WHERE _id >= ?", new String[]{Integer.toString(status)});
                // walk around
                while (cursor.moveToNext()) {
                    // we got the data object
                    NoSQLObject obj = new NoSQLObject(cursor);

                    // only if the object's value is non null
                    if (obj.getValue() != null) {
                        try {
                            list.add(obj.toJSONCursor());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // no data
                cursor.close();
            }
        }
        catch(Exception ex){
        }

        return list;
    }


    // find all objects with a different state
    public synchronized LinkedList<JSONCursor> findWithStatusDifferentFrom(String table, int status){
        LinkedList<JSONCursor> list = new LinkedList<JSONCursor>();

        try {
            table = NoSQLObject.encrypt(table);

            synchronized (mDB) {
                // table must have this name
                Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PREFIX + table + " WHERE _status<> ?", new String[]{Integer.toString(status)});
                // walk around
                while (cursor.moveToNext()) {
                    // we got the data object
                    NoSQLObject obj = new NoSQLObject(cursor);

                    // only if the object's value is non null
                    if (obj.getValue() != null) {
                        try {
                            list.add(obj.toJSONCursor());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // no data
                cursor.close();
            }
        }
        catch(Exception ex){
        }

        return list;
    }


    // find all objects
    public synchronized LinkedList<JSONCursor> findAll(String table){
        LinkedList<JSONCursor> list = new LinkedList<JSONCursor>();

        try {
            table = NoSQLObject.encrypt(table);

            synchronized (mDB) {
                // table must have this name
                Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PREFIX + table, new String[]{});
                // walk around
                while (cursor.moveToNext()) {
                    // we got the data object
                    NoSQLObject obj = new NoSQLObject(cursor);

                    // only if the object's value is non null
                    if (obj.getValue() != null) {
                        try {
                            list.add(obj.toJSONCursor());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // no data
                cursor.close();
            }
        }
        catch(Exception ex){
        }

        return list;
    }



    // update STATUS ONLY
    public void updateStatus(String table, final JSONCursor jsonCursor) throws Exception{
        table = NoSQLObject.encrypt(table);

        // create contents
        ContentValues v = new ContentValues();

        synchronized (mDB) {
            // set status
            v.put("_status", jsonCursor._status);

            // do update
            mDB.update(TABLE_PREFIX + table, v, "_id=" + jsonCursor._id, null);
        }
    }

    /**
     * Deletes every row whose status is not the given one, then runs VACUUM.
     */
    public void deleteWithStatusDifferentFrom(String table, int status) {
        try {
            table = NoSQLObject.encrypt(table);

            synchronized (mDB) {
                String fullTable = TABLE_PREFIX + table;
                // attempt to delete
                mDB.delete(fullTable, "_status<>?", new String[]{Long.toString(status)});
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){
            handleException(e);
        }
    }


    public void deleteWithStatus(String table, int status) {
        try {
            String fullTable = TABLE_PREFIX + NoSQLObject.encrypt(table);

            synchronized (mDB) {
                // attempt to delete
                mDB.delete(fullTable, "_status=?", new String[]{Long.toString(status)});
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){
            handleException(e);
        }
    }


    /**
     * Rewrites value, status and _updated_at of the row with jsonCursor._id, leaving _key and
     * _created_at as they were. Errors are thrown to the caller.
     */
    public synchronized void update(String table, final JSONCursor jsonCursor) throws Exception{
        table = NoSQLObject.encrypt(table);
        final Long current_time = System.currentTimeMillis()/1000;
        // get newest
        ContentValues v = new ContentValues();
        // update time
        v.put("_updated_at", current_time);
        // status
        v.put("_status", jsonCursor._status);
        // value
        v.put("value", NoSQLObject.encrypt(jsonCursor.toString()));
        // do update

        synchronized (mDB) {
            mDB.update(TABLE_PREFIX + table, v, "_id=" + jsonCursor._id, null);
        }
    }

    /**
     * N is a window in seconds and max caps the row count, newest first. For example, N=3600 and
     * max=10 return at most ten rows created in the last hour. Rows in that window whose value is
     * not valid JSON are deleted, and VACUUM runs only when any were deleted.
     */
    public List<JSONCursor> findMostRecent(String table, int N, int max) {
        LinkedList<JSONCursor> list = new LinkedList<>();
        LinkedList<NoSQLObject> deleteList = new LinkedList<>();
        try {
            String encTable = NoSQLObject.encrypt(table);

            // current time in secs
            Long current_time = System.currentTimeMillis() / 1000;
            // older than right now in secs
            current_time = current_time - N;

            synchronized (mDB) {

                Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PREFIX + encTable + " WHERE _created_at> ? ORDER BY _created_at DESC LIMIT 0,?", new String[]{Long.toString(current_time), Integer.toString(max)});
                while (cursor.moveToNext()) {
                    NoSQLObject obj = new NoSQLObject(cursor);
                    if (obj.getValue() != null) {
                        try {
                            list.add(obj.toJSONCursor());
                        } catch (Exception e) {
                            deleteList.add(obj);
                            MDMLogger.writeError(ApplicationContext.TAG, "Invalid JSON object at collection [" + table + "]=" + obj.value);
                            /// it exist but is invalid ...
                        }
                    }
                }
                cursor.close();

                // Remove invalid records
                // attempt to delete
                for (NoSQLObject obj : deleteList) {
                    String fullTable = TABLE_PREFIX + encTable;

                    mDB.delete(fullTable, "_id=?", new String[]{Long.toString(obj.id)});
                }
                if (deleteList.size() > 0) {
                    mDB.execSQL("VACUUM");
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Prunes four collections by age. Other collections keep their rows until removed elsewhere.
     */
    public void maintenance() {
        removeOld("messages");
        removeOld("requests");
        removeOld("commands");
        removeOld("activity");
    }

    /**
     * 7*24*3600 is 604800 seconds, so rows created more than a week ago are deleted.
     */
    private void removeOld(String table){
        try {
            table = NoSQLObject.encrypt(table);
            // current time in secs
            Long current_time = System.currentTimeMillis()/1000;
            // older than right now in secs
            current_time = current_time -7*24*3600;

            // attempt to delete
            String fullTable = TABLE_PREFIX + table;

            synchronized (mDB) {
                mDB.delete(fullTable, "_created_at< ? ", new String[]{Long.toString(current_time)});
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){

        }

    }

    // encrypt data
    public String encrypt(String data) throws Exception{
        return NoSQLObject.encrypt(data);
    }

    // shortcut
    public long getLong(String key, int def) {
        String dval = getString(key, ""+def);
        try{
            return Long.parseLong(dval);
        }
        catch(Exception e){}
        return def;
    }

    /**
     * Deletes the row with this _id, then runs VACUUM. Errors are swallowed.
     */
    public void delete(String table, int id) {
        try {
            table = NoSQLObject.encrypt(table);

            // attempt to delete
            synchronized (mDB) {
                String fullTable = TABLE_PREFIX + table;
                mDB.delete(fullTable, "_id= ? ", new String[]{Long.toString(id)});

                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){
        }
    }


    /**
     * Same effect as setLong: the decimal text is stored under the key in key_values.
     */
    public void putLong(String key, long value) {
        setString(key, Long.toString(value));
    }


    /**
     * A missing table returns null without creating it. On an empty table, pullRaw's null is
     * turned into a thrown exception that the catch maps to null. The row is removed before
     * toJSONCursor runs, so a row with bad JSON is gone and null is returned.
     */
    public JSONCursor safePull(String table) {
        try{
            table = NoSQLObject.encrypt(table);

            String fullTable = TABLE_PREFIX + table;

            if( isTableUndefined(fullTable) )
                return null;

            NoSQLObject noSQLObject =   pullRaw(table);
            if (noSQLObject == null)
                throw new NullPointerException();
            return noSQLObject.toJSONCursor();
        }
        catch(Exception e){
        }
        return null;

    }

    /**
     * The arithmetic is done in long. For example, 30 days is 2,592,000 seconds subtracted from
     * the current time.
     */
    public void removeOlderThanDays(String table, long days) {
        try {
            table = NoSQLObject.encrypt(table);
            // current time in secs
            Long current_time = System.currentTimeMillis()/1000;
            // older than right now in secs
            current_time = current_time - days*24*3600;

            // attempt to delete
            synchronized (mDB) {
                String fullTable = TABLE_PREFIX + table;
                mDB.delete(fullTable, "_created_at< ? ", new String[]{Long.toString(current_time)});
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Creates the table if it is missing, so a new collection counts 0. The count includes rows
     * with null values, which the finders skip. Any error returns 0.
     */
    public synchronized int getCount(String collection) {
        long n = -1;
        try {

            String encCollection = NoSQLObject.encrypt(collection);
            String fullTable = TABLE_PREFIX + encCollection;
            if (isTableUndefined(fullTable)) {
                synchronized (mDB){
                    mDBhelper.createCollection(mDB, collection);
                }
            }

                // table must have this name
            String query = "SELECT COUNT(*) FROM " + TABLE_PREFIX + encCollection;
            synchronized (mDB) {
                Cursor cursor = mDB.rawQuery(query, null);


                // walk around
                if (cursor.moveToNext()) {
                    n = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        catch(Exception e){
            Log.w(TAG, e.getMessage());
            return 0;
        }

        // The count was read with getInt, so this cast keeps its value.
        return (int)n;
    }

    /**
     * Iterates over all collections
     * Creates a file per collection with entries in plain text
     * Adds the created files to the given list
     * @throws  Exception
     */
    public void exportToFiles(ArrayList<File> files) throws Exception {

        // Each collection gets a text file under the app's files directory. A missing table yields
        // no file, while an empty one still yields an empty file. Each line holds
        // NoSQLObject.toString for one row.
        for( String collection : COLLECTIONS){
            // Create
            String path = ApplicationContext.getContext().getFilesDir().getAbsolutePath()+"/encrypted_collection_"+collection+".txt";
            StringBuilder sb = new StringBuilder();
            LinkedList<NoSQLObject> nosQLObjects = getAll(collection);
            if (nosQLObjects != null){
                for(NoSQLObject xobj :nosQLObjects){
                    sb.append(" - ").append(xobj.toString()).append("\n");
                }
                FileSystem.createTextFile(path, sb.toString());
                files.add(new File(path));
            }
        }
    }

    /**
     * Logs the id, the key field and the value of each key_values row that has a non-null value.
     */
    public void showKeys() {
        LinkedList<NoSQLObject> nosQLObjects = getAll("key_values");
        if (nosQLObjects != null){
            for(NoSQLObject xobj :nosQLObjects){
                Log.i(TAG," - " + xobj.id + ":"+xobj.key+":"+xobj.getValue());
            }
        }
    }

    /**
     * A missing or non-numeric value counts as 0 before amount is added. The read and the write
     * happen under one instance lock.
     */
    public synchronized void addLong(String key, int amount) {
        // For example, a stored "5" with amount 3 becomes "8". The sum is done in long.
        long l = getLong(key,0);
        setLong(key, l+amount);
    }

    /**
     * Removes every row under the key, like removeByKey, but does not create a missing table
     * first.
     */
    public void deleteWithKey(String collection, String key) {
        try {
            collection = NoSQLObject.encrypt(collection);

            // attempt to delete
            synchronized (mDB) {
                String fullTable = TABLE_PREFIX + collection;
                mDB.delete(fullTable, "_key= ? ", new String[]{NoSQLObject.encrypt(key)});
                mDB.execSQL("VACUUM");
            }
        }
        catch(Exception e){
        }
    }
}
