package com.acme.android.powermanagerpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * Database adapter for managing Profile and Event database.
 */
public class PowerDbAdapter
{
    public static final String KEY_ROWID = "_id";
    public static final String KEY_CTIME = "ctime";
    public static final String KEY_UPTIME = "uptime";
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_DATA = "data";
    public static final String KEY_STATUS = "status";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_HEALTH = "health";
    public static final String KEY_VOLTAGE = "voltage";
    public static final String KEY_TEMPERATURE = "temperature";

    public static final String KEY_PROFILE_NAME = "name";
    public static final String KEY_PROFILE_DESCRIPTION = "description";
    public static final String KEY_PROFILE_CREATED_DATE = "created_date";    
    public static final String KEY_PROFILE_MODIFIED_DATE = "modified_date";
    public static final String KEY_PROFILE_TRIGGER_TYPE = "type";
    public static final String KEY_PROFILE_TRIGGER_LEVEL = "level";
    public static final String KEY_PROFILE_VALUES = "val";

    public static final String KEY_STATUS_MONITOR = "monitor";
    public static final String KEY_STATUS_ACTIVATED = "activated";
    public static final String KEY_STATUS_CURRENT_PROFILE_ID = "current_profile_id";
    public static final String KEY_STATUS_INSTALLED_DATE = "installed_date";
    
    public static final String VALUE_MODE_RINGER = "mode_ringer";
    public static final String VALUE_SYNC_AUTO = "sync_auto";
    public static final String VALUE_WIFI = "wifi_on";
    public static final String VALUE_BLUETOOTH = "bluetooth_on";
    public static final String VALUE_SCREEN_OFF_TIMEOUT = "screen_off_timeout";
    public static final String VALUE_SCREEN_BRIGHTNESS = "screen_brightness";
    
    public static final String VALUE_WAKE_DURING_CALL_TIMEOUT = "during_call_timeout";
    public static final String VALUE_WAKE_WHILE_KEYBOARD_OPEN_TIMEOUT = "while_keyboard_open";
    
    // Location provider names.
    public static final String VALUE_GPS_PROVIDER = "gps";
    public static final String VALUE_NETWORK_PROVIDER = "network";

    public static final int COLUMN_INDEX_ROWID = 0;
    public static final int COLUMN_INDEX_EVENT_CTIME = 1;
    public static final int COLUMN_INDEX_EVENT_UTIME = 2;
    public static final int COLUMN_INDEX_EVENT_EVENT_TYPE = 3;
    public static final int COLUMN_INDEX_EVENT_DATA = 4;
    public static final int COLUMN_INDEX_EVENT_STATUS = 5;
    public static final int COLUMN_INDEX_EVENT_LEVEL = 6;
    public static final int COLUMN_INDEX_EVENT_HEALTH = 7;
    public static final int COLUMN_INDEX_EVENT_VOLTAGE = 8;
    public static final int COLUMN_INDEX_EVENT_TEMPERATURE = 9;
    
    public static final int COLUMN_INDEX_PROFILE_NAME = 1;
    public static final int COLUMN_INDEX_PROFILE_DESCRIPTION = 2;
    public static final int COLUMN_INDEX_PROFILE_TRIGGER_TYPE = 5;
    public static final int COLUMN_INDEX_PROFILE_TRIGGER_LEVEL = 6;
    public static final int COLUMN_INDEX_PROFILE_VALUES = 7;
    
    public static final int COLUMN_INDEX_STATUS_MONITOR = 1;
    public static final int COLUMN_INDEX_STATUS_ACTIVATED = 2;
    public static final int COLUMN_INDEX_STATUS_CURRENT_PROFILE_ID = 3;
    public static final int COLUMN_INDEX_STATUS_INSTALLED_DATE = 4;
    
    public static final String DATABASE_EVENTS_TABLE = "events";
    public static final String DATABASE_PROFILES_TABLE = "profiles";
    public static final String DATABASE_STATUS_TABLE = "status";
    
    private static final String DATABASE_NAME = "power";
    private static final int DATABASE_VERSION = 4;
    
    private static final String DATABASE_CREATE_EVENTS_TABLE =
        "create table events (_id integer primary key autoincrement, "
        + "ctime integer, uptime integer, event_type integer, data integer, "
        + "status integer, level integer, health integer, voltage integer, "
        + "temperature integer);";
    
    private static final String DATABASE_CREATE_PROFILES_TABLE =
        "create table profiles (_id integer primary key autoincrement, "
        + "name text, description text, created_date integer, modified_date integer, "
        + "type integer, level integer, val text);";

    private static final String DATABASE_CREATE_STATUS_TABLE =
        "create table status (_id integer primary key autoincrement, "
        + "monitor integer, activated integer, current_profile_id integer, "
        + "installed_date integer);";
    
    /**
     * Unterminated on purpose: callers append the installed-date millis followed by ");". The
     * status row always has _id 1.
     */
    private static final String DATABASE_INSERT_INITIAL_STATUS =
        "insert into status (_id,monitor,activated,current_profile_id,installed_date) values (1,1,0,0,";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    private final Context mCtx;
    
    /**
     * Produces "key=value" pairs separated by commas, for example {wifi_on=1, sync_auto=0} gives
     * "wifi_on=1,sync_auto=0". The order follows Hashtable iteration, not insertion. An empty
     * table gives "".
     */
    public static String hashtableToValueString(Hashtable<String,Integer> h) {
        String values = "";
        Set<Map.Entry<String,Integer>> s = h.entrySet();
        Iterator<Map.Entry<String,Integer>> i = s.iterator();
        while (i.hasNext()) {
            Map.Entry<String,Integer> e = i.next();
            values += e.getKey() + "=" + String.valueOf(e.getValue());
            if (i.hasNext()) {
                values += ",";
            }
        }
        return values;
    }
    
    /**
     * Reverse of hashtableToValueString. An empty string gives an empty table. A pair without "="
     * throws ArrayIndexOutOfBoundsException, and a value that is not an integer throws
     * NumberFormatException.
     */
    public static Hashtable<String,Integer> valueStringToHashtable(String s) {
        Hashtable<String,Integer> h = new Hashtable<String,Integer>(); 
        if (s.length() > 0) {
            String[] values = s.split(",");
            for (int i = 0 ; i < values.length ; i++) {
                String[] kv = values[i].split("=");
                // kv[0] = key, kv[1] = value.
                h.put(kv[0], Integer.valueOf(kv[1]));
            }
        }
        return h;
    }

    /**
     * Database helper class used to manage the creation, opening, upgrading, and
     * closing of the database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private Context mContext;
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        // Creates the tables, the initial status row and the sample profiles.
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tells the rest of the app that the tables were just created, so it can react to
            // first-time setup.
            Globals.mDbFirstTimeSetup = true;
            db.execSQL(DATABASE_CREATE_EVENTS_TABLE);
            db.execSQL(DATABASE_CREATE_PROFILES_TABLE);
            db.execSQL(DATABASE_CREATE_STATUS_TABLE);
            long now = System.currentTimeMillis();
            db.execSQL(DATABASE_INSERT_INITIAL_STATUS + now + ");");
            // Sample profiles are written through this same db handle, inside the creation
            // transaction.
            Profile.createSampleData(db, mContext);
        }

        // Runs when the stored database version is older than DATABASE_VERSION.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Set for every upgrade path, including ones that keep the profiles.
            Globals.mDbFirstTimeSetup = true;
            
            /* 1. If oldVersion == 3 the events are simply deleted.
            */
            
            /* 2. If oldVersion == 2
              1. Drop the status table
              2. Recreate the status table
              3. Insert the initial status record
              4. Leave the profiles table untouched. 
             */

            long now = System.currentTimeMillis();

            // Each branch handles one old version only; the code never steps through versions in
            // turn. Version 3 keeps profiles and status but loses all events.
            if (oldVersion == 3) {
                db.execSQL("DELETE FROM events");
            } else if (oldVersion == 2) {
                db.execSQL("DROP TABLE IF EXISTS status");
                db.execSQL(DATABASE_CREATE_STATUS_TABLE);
                db.execSQL(DATABASE_INSERT_INITIAL_STATUS + now + ");");
            } else if (oldVersion == 1) {
                // Add the status table.
                db.execSQL(DATABASE_CREATE_STATUS_TABLE);
                // Version 1 had no status table, so it is created here; events and profiles are
                // kept.
                db.execSQL(DATABASE_INSERT_INITIAL_STATUS + now + ");");
            } else {
                    // Any other old version loses the events and profiles tables and is rebuilt
                    // from scratch. The status table is not dropped, so onCreate's create status
                    // would fail if that table already exists.
                    db.execSQL("DROP TABLE IF EXISTS events");
                    db.execSQL("DROP TABLE IF EXISTS profiles");
                    onCreate(db);
            }         
        }
    }    

    public void clearEventsTable() {
        mDb.execSQL("DELETE FROM events");  
    }
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public PowerDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public PowerDbAdapter open() throws SQLException 
    {
        // A new helper is made on every open; close() only closes the most recent one.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    
    /**
     * Create a new event using the parameters provided. If the event is
     * successfully created return the new rowId for that event, otherwise return
     * a -1 to indicate failure.
     * 
     * @return rowId or -1 if failed
     */
    public long createEvent(long ctime, long uptime, int eventType, int data,
            int status, int level, int health, int voltage, int temperature) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CTIME, ctime);
        initialValues.put(KEY_UPTIME, uptime);
        initialValues.put(KEY_EVENT_TYPE, eventType);
        initialValues.put(KEY_DATA, data);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_LEVEL, level);
        initialValues.put(KEY_HEALTH, health);
        initialValues.put(KEY_VOLTAGE, voltage);
        initialValues.put(KEY_TEMPERATURE, temperature);
        return mDb.insert(DATABASE_EVENTS_TABLE, null, initialValues);        
    }
        
    /**
     * Create a new profile using the parameters provided. If the profile is
     * successfully created return the new rowId for that profile, otherwise return
     * a -1 to indicate failure.
     * 
     * @param name the name of the profile
     * @param description the description of the profile
     * @return rowId or -1 if failed
     */
    public long createProfile(String name, String description) {
        long now = System.currentTimeMillis();
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PROFILE_NAME, name);
        initialValues.put(KEY_PROFILE_DESCRIPTION, description);
        initialValues.put(KEY_PROFILE_CREATED_DATE, now);
        initialValues.put(KEY_PROFILE_MODIFIED_DATE, now);
        initialValues.put(KEY_PROFILE_TRIGGER_TYPE, Profile.TRIGGER_TYPE_NONE);
        // TRIGGER_LEVEL_NONE, 101, is one above a 0 to 100 battery level; no trigger type with no
        // level is the untriggered default.
        initialValues.put(KEY_PROFILE_TRIGGER_LEVEL, Profile.TRIGGER_LEVEL_NONE);
        initialValues.put(KEY_PROFILE_VALUES, "");
        return mDb.insert(DATABASE_PROFILES_TABLE, null, initialValues);        
    }

    /**
     * Delete the row with the given rowId from the given table
     * 
     * @param table name of the table
     * @param rowId id of row to delete
     * @return true if deleted, false otherwise
     */
    public boolean delete(String table, long rowId) {
            // Works on any table, since all three use _id as their key.
            return mDb.delete(table, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all events in the database
     * 
     * @return Cursor over all events
     */
    public Cursor fetchAllEvents() {
        return mDb.query(DATABASE_EVENTS_TABLE,
                new String[] { KEY_ROWID, KEY_CTIME, KEY_UPTIME, KEY_EVENT_TYPE, KEY_DATA,
                KEY_STATUS, KEY_LEVEL, KEY_HEALTH, KEY_VOLTAGE, KEY_TEMPERATURE}, 
                null, null, null, null, null);
    }

    /**
     * Return a Cursor over the list of all profiles in the database.
     * 
     * @return Cursor over all profiles
     */
    public Cursor fetchAllProfiles(String orderBy) {
        return mDb.query(DATABASE_PROFILES_TABLE, new String[] { KEY_ROWID, KEY_PROFILE_NAME,
                KEY_PROFILE_DESCRIPTION, KEY_PROFILE_CREATED_DATE, KEY_PROFILE_MODIFIED_DATE, 
                KEY_PROFILE_TRIGGER_TYPE, KEY_PROFILE_TRIGGER_LEVEL, KEY_PROFILE_VALUES}, 
                null, null, null, null, orderBy);
    }

    /**
     * Return a Cursor positioned at the event that matches the given rowId
     * 
     * @param rowId id of event to retrieve
     * @return Cursor positioned to matching event, if found
     * @throws SQLException if event could not be found/retrieved
     */
    public Cursor fetchEvent(long rowId) throws SQLException {
        Cursor cursor = mDb.query(true, DATABASE_EVENTS_TABLE, new String[] { KEY_ROWID,
                KEY_CTIME, KEY_UPTIME, KEY_EVENT_TYPE, KEY_DATA, KEY_STATUS,
                KEY_LEVEL, KEY_HEALTH, KEY_VOLTAGE, KEY_TEMPERATURE}, 
                KEY_ROWID + "=" + rowId, null, null, null, null, null);
        // moveToFirst returns false when no row matches. The cursor is still returned, and reading
        // from it then throws. Callers must close it.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    /**
     * Return a Cursor positioned at the profile that matches the given rowId
     * 
     * @param rowId id of profile to retrieve
     * @return Cursor positioned to matching profile, if found
     * @throws SQLException if profile could not be found/retrieved
     */
    public Cursor fetchProfile(long rowId) throws SQLException {
        Cursor cursor = mDb.query(true, DATABASE_PROFILES_TABLE, new String[] { KEY_ROWID,
                KEY_PROFILE_NAME, KEY_PROFILE_DESCRIPTION, KEY_PROFILE_CREATED_DATE,
                KEY_PROFILE_MODIFIED_DATE, KEY_PROFILE_TRIGGER_TYPE, 
                KEY_PROFILE_TRIGGER_LEVEL, KEY_PROFILE_VALUES }, KEY_ROWID
                + "=" + rowId, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Return a Cursor positioned at the status row that matches the given rowId
     * 
     * @param rowId id of status row to retrieve
     * @return Cursor positioned to matching status row, if found
     * @throws SQLException if status row could not be found/retrieved
     */
    public Cursor fetchStatus(long rowId) throws SQLException {
        Cursor cursor = mDb.query(true, DATABASE_STATUS_TABLE, new String[] { KEY_ROWID,
                KEY_STATUS_MONITOR, KEY_STATUS_ACTIVATED, KEY_STATUS_CURRENT_PROFILE_ID,
                KEY_STATUS_INSTALLED_DATE }, KEY_ROWID
                + "=" + rowId, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    public boolean profileTypeAndLevelExists(int triggerType, int triggerLevel) throws SQLException {
        // Matches on both type and level. Duplicates are not blocked by the schema, so callers use
        // this check first.
        Cursor cursor = mDb.query(true, DATABASE_PROFILES_TABLE, null,
                "type=" + triggerType + " and level=" + triggerLevel,
                null, null, null, null, null);
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    public boolean updateEvent(long rowId, long ctime, long uptime, int eventType, 
            int data, int status, int level, int health, int voltage,
            int temperature) {
        ContentValues args = new ContentValues();
        args.put(KEY_CTIME, ctime);
        args.put(KEY_UPTIME, uptime);
        args.put(KEY_EVENT_TYPE, eventType);
        args.put(KEY_DATA, data);
        args.put(KEY_STATUS, status);
        args.put(KEY_LEVEL, level);
        args.put(KEY_HEALTH, health);
        args.put(KEY_VOLTAGE, voltage);
        args.put(KEY_TEMPERATURE, temperature);
        return mDb.update(DATABASE_EVENTS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Update the profile using the details provided. The profile to be updated is
     * specified using the rowId; null strings and -1 values are left unchanged.
     * 
     * @param rowId id of profile to update
     * @param name name of profile to update
     * @param description value to set profile description to
     * @param triggerType trigger type, or -1 to keep it
     * @param triggerLevel trigger level, or -1 to keep it
     * @param values profile values string, or null to keep it
     * @return true if the profile was successfully updated, false otherwise
     */
    public boolean updateProfile(long rowId, String name, String description, 
            int triggerType, int triggerLevel, String values) {
        ContentValues args = new ContentValues();
        if (name != null) {
            args.put(KEY_PROFILE_NAME, name);
        }
        if (description != null) {
            args.put(KEY_PROFILE_DESCRIPTION, description);
        }
        long now = System.currentTimeMillis();
        args.put(KEY_PROFILE_MODIFIED_DATE, now);
        // -1 means leave the value unchanged, so -1 can never be stored this way. The modified
        // date is always updated.
        if (triggerType != -1) {
            args.put(KEY_PROFILE_TRIGGER_TYPE, triggerType);
        }
        if (triggerLevel != -1) {
            args.put(KEY_PROFILE_TRIGGER_LEVEL, triggerLevel);
        }
        if (values != null) {
            args.put(KEY_PROFILE_VALUES, values);
        }
        return mDb.update(DATABASE_PROFILES_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
  
    public boolean updateStatus(long rowId, int monitor, long currentProfileId, int activated) {
        ContentValues args = new ContentValues();
        if (monitor != -1) {
            args.put(KEY_STATUS_MONITOR, monitor);
        }
        // For the profile id the sentinel is -2, not -1, so -1 can be stored as a profile id. For
        // monitor and activated, -1 means leave unchanged.
        if (currentProfileId != -2) {
            args.put(KEY_STATUS_CURRENT_PROFILE_ID, currentProfileId);
        }
        if (activated != -1) {
            args.put(KEY_STATUS_ACTIVATED, activated);
        }
        return mDb.update(DATABASE_STATUS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
