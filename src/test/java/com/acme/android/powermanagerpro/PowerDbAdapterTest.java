/*
 * Checks PowerDbAdapter's conversion between value tables and comma-separated strings, and what
 * opening it does to a database left at schema versions 1, 2 and 3. Each upgrade case deletes the
 * "power" database and rebuilds it at the old version with a throwaway SQLiteOpenHelper, whose
 * onCreate runs the given SQL. It then closes that helper and opens the file through
 * PowerDbAdapter, so the adapter's own upgrade runs on it. The helpers read the status row, the
 * event count and the kept profile's name and values.
 */
package com.acme.android.powermanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerDbAdapterTest {

	/**
	 * Column order matters: the helpers below read columns by index, for example status columns 1
	 * to 3 are monitor, activated and current_profile_id.
	 */
	static final String EVENTS = "create table events (_id integer primary key autoincrement, ctime integer, "
			+ "uptime integer, event_type integer, data integer, status integer, level integer, health integer, "
			+ "voltage integer, temperature integer)";
	static final String PROFILES = "create table profiles (_id integer primary key autoincrement, name text, "
			+ "description text, created_date integer, modified_date integer, type integer, level integer, val text)";
	static final String STATUS = "create table status (_id integer primary key autoincrement, monitor integer, "
			+ "activated integer, current_profile_id integer, installed_date integer)";
	static final String PROFILE = "insert into profiles values (1, 'Kept', '', 0, 0, 0, 101, 'wifi_on=1')";
	static final String EVENT = "insert into events values (1, 0, 0, 2, 0, 3, 50, 2, 3900, 250)";
	/**
	 * This row holds monitor 0, activated 1 and profile 5, so a later "0 1 5" shows the row
	 * survived.
	 */
	static final String STATUS_ROW = "insert into status values (1, 0, 1, 5, 7)";

	@Test
	public void valueStringsRoundTrip() {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		values.put("wifi_on", 1);
		values.put("screen_brightness", 192);
		String s = PowerDbAdapter.hashtableToValueString(values);
		// Two entries give two comma-separated key=value pairs.
		assertEquals(2, s.split(",").length);
		assertEquals(values, PowerDbAdapter.valueStringToHashtable(s));
		assertEquals("", PowerDbAdapter.hashtableToValueString(new Hashtable<String, Integer>()));
		assertTrue(PowerDbAdapter.valueStringToHashtable("").isEmpty());
	}

	/** Opens, with this version, the database that an older version left. */
	static PowerDbAdapter upgrade(int version, final String... sql) {
		Application app = RuntimeEnvironment.getApplication();
		// Deleting first makes the helper's onCreate run with this case's SQL instead of reusing
		// the previous file, which also keeps the empty onUpgrade from ever being needed.
		app.deleteDatabase("power");
		SQLiteOpenHelper old = new SQLiteOpenHelper(app, "power", null, version) {
			public void onCreate(SQLiteDatabase db) {
				for (String s : sql)
					db.execSQL(s);
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Getting the database forces it to be created; closing it frees the file for the adapter
		// to open.
		old.getWritableDatabase();
		old.close();
		return new PowerDbAdapter(app).open();
	}

	static String status(PowerDbAdapter db) {
		Cursor c = db.fetchStatus(1);
		// Prints monitor, activated and current profile id.
		String s = c.getInt(1) + " " + c.getInt(2) + " " + c.getLong(3);
		c.close();
		return s;
	}

	static int events(PowerDbAdapter db) {
		Cursor c = db.fetchAllEvents();
		int n = c.getCount();
		c.close();
		return n;
	}

	static String profile(PowerDbAdapter db) {
		Cursor c = db.fetchProfile(1);
		// Columns 1 and 7 are the name and the value string.
		String s = c.getString(1) + " " + c.getString(7);
		c.close();
		return s;
	}

	@Test
	public void upgradesKeepTheProfiles() {
		PowerDbAdapter db = upgrade(1, EVENTS, PROFILES, PROFILE, EVENT);	// version 1 had no status table
		// A version 1 file has no status table, yet after opening the row reads monitor 1,
		// activated 0, profile 0.
		assertEquals("1 0 0", status(db));
		assertEquals(1, events(db));
		assertEquals("Kept wifi_on=1", profile(db));
		db.close();

		db = upgrade(2, EVENTS, PROFILES, STATUS, PROFILE, EVENT, STATUS_ROW);	// its status row is rebuilt
		// The version 2 row (0, 1, 5) is replaced by the defaults, while events and profiles stay.
		assertEquals("1 0 0", status(db));
		assertEquals(1, events(db));
		assertEquals("Kept wifi_on=1", profile(db));
		db.close();

		db = upgrade(3, EVENTS, PROFILES, STATUS, PROFILE, EVENT, STATUS_ROW);	// its events are dropped
		// At version 3 the status row stays as it was and only the events are dropped.
		assertEquals("0 1 5", status(db));
		assertEquals(0, events(db));
		assertEquals("Kept wifi_on=1", profile(db));
		db.close();
	}
}
