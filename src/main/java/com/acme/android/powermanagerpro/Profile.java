/*
 * Stores and applies power profiles: named sets of device settings, each with a trigger type and
 * battery level, kept as rows in a profiles table. createSampleData seeds that table with default
 * rows and encodes each profile's settings as small integer codes through
 * PowerDbAdapter.hashtableToValueString. process takes the current battery status, plug source,
 * level and keyboard state, walks the rows in trigger order and picks the first whose trigger
 * matches. apply then decodes that row's value string and pushes each setting through the
 * SystemSettings helpers. Codes are translated through the static lookup arrays that
 * createSampleData and apply both use.
 */
package com.acme.android.powermanagerpro;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.acme.android.powermanagerpro.settings.SystemSettings;
import com.acme.android.powermanagerpro.settings.WakeSettings;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Profile {

	/* Types of triggers */
	public static final int TRIGGER_TYPE_NONE = 0;
	/**
	 * Rows are fetched sorted by type, so the type also sets the order in which process checks
	 * them: battery, A/C and USB rows are tried before keyboard rows, and the first match wins.
	 */
	public static final int TRIGGER_TYPE_BATTERY = 1;
	public static final int TRIGGER_TYPE_AC = 2;
	public static final int TRIGGER_TYPE_USB = 3;
	public static final int TRIGGER_TYPE_KEYBOARD_OPEN = 4;
	public static final int TRIGGER_TYPE_KEYBOARD_CLOSED = 5;
	
	/* Array of strings for the triggers */
	public static final String[] TRIGGER_TYPES = {"None", "Battery", "A/C", "USB"}; 
	
	/* Level used for no battery level trigger */
	public static final int TRIGGER_LEVEL_NONE = 101;
	
	/* Mapping of UI value to ringer mode. */
	static int[] ringerModeValues = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE};
	/* Mapping of UI value to screen timeout value. */
	static int[] screenTimeoutValues = {0, Globals.MS_FIFTEEN_SECS, Globals.MS_THIRTY_SECS, Globals.MS_ONE_MIN, Globals.MS_TWO_MINS, Globals.MS_TEN_MINS, -1};
	/* Mapping of UI value to wake timeout value. */
	static int[] wakeTimeoutValues = {Globals.MS_TEN_SECS, Globals.MS_THIRTY_SECS, Globals.MS_ONE_MIN, Globals.MS_TWO_MINS};

	
	/**
	 * Create default, sample profiles for this application.
	 */
	public static void createSampleData(SQLiteDatabase db, Context context) {
		// Ids start at 1 and are written explicitly. The same timestamp string fills both time
		// columns, and each row's values run as id, name, description, the two times, trigger
		// type, trigger level and settings string.
		long profileId = 1;
		String INSERT_SAMPLE_QUERY = "INSERT INTO profiles values(";
		Hashtable<String,Integer> settings = new Hashtable<String,Integer>();
		
		/* Set the battery power profile */
		settings.put("during_call_timeout", 2);
		// Codes are indexes into the static arrays or on/off flags that apply decodes:
		// during_call_timeout 2 is wakeTimeoutValues[2], one minute, and screen_off_timeout 3 is
		// screenTimeoutValues[3], also one minute. A code of 2 for network or gps means off, since
		// apply treats only 1 as on.
		settings.put("screen_brightness", 63);
		settings.put("screen_off_timeout", 3);
		settings.put("network", 2);
		settings.put("gps", 2);
		String valueStr = PowerDbAdapter.hashtableToValueString(settings);
		String timestamp = Long.toString(System.currentTimeMillis());
		String description = "Dim screen";
		// The locations part of the description is added only under the same condition apply
		// checks before it changes network or gps, so the text matches what the profile can
		// change.
		if (Globals.mDeviceSDK < Globals.ANDROID_1_5 || Globals.mWriteSecureSettings)
		    description += " and disable locations";
		 // A battery trigger at level 101 matches any discharging level from 0 to 100, so it
		 // catches every level the 30 percent row below does not.
		 db.execSQL(INSERT_SAMPLE_QUERY + profileId + ", 'Battery powered','" + description + "'," +
		 		timestamp + "," + timestamp + ",1,"+TRIGGER_LEVEL_NONE+",'"+valueStr+"');");
		profileId++;
		
		/* Set the low battery profile */
		settings.clear();
		settings.put("screen_brightness", 0);
		settings.put("screen_off_timeout", 1);
		settings.put("wifi_on", 2);
		settings.put("bluetooth_on", 2);
		settings.put("network", 2);
		settings.put("gps", 2);
		valueStr = PowerDbAdapter.hashtableToValueString(settings);
		// Both battery rows have trigger type 1, and process sorts them by level ascending, so
		// this 30 percent row is checked first and wins whenever the level is 30 or below.
		int battery_level = 30;
		timestamp = Long.toString(System.currentTimeMillis());
		description = "Dim screen and turn off wifi, bluetooth";
		if (Globals.mDeviceSDK < Globals.ANDROID_1_5 || Globals.mWriteSecureSettings)
		    description += ", locations";
		db.execSQL(INSERT_SAMPLE_QUERY + profileId + ", 'Low battery','" + description + "'," + 
				timestamp + "," + timestamp + ",1,"+battery_level+",'"+valueStr+"');");
		profileId++;
		
		/* Set the wall power profile */
		settings.clear();
		settings.put("screen_brightness", 192);
		settings.put("screen_off_timeout", 3);
		settings.put("wifi_on", 1);
		settings.put("network", 1);
		settings.put("gps", 1);
		valueStr = PowerDbAdapter.hashtableToValueString(settings);
		timestamp = Long.toString(System.currentTimeMillis());
		description = "Brighten screen and enable wifi";
        if (Globals.mDeviceSDK < Globals.ANDROID_1_5 || Globals.mWriteSecureSettings)
		    description += ", locations";
		// Trigger type 2 matches only while charging from the wall or from a source that is not
		// reported.
		db.execSQL(INSERT_SAMPLE_QUERY + profileId + ", 'A/C powered','" + description + "'," + 
				timestamp + "," + timestamp + ",2,"+TRIGGER_LEVEL_NONE+",'"+valueStr+"');");
		profileId++;
		
		/* Set the computer powered profile */
		settings.clear();
		settings.put("screen_brightness", 192);
		settings.put("screen_off_timeout", 5);
		valueStr = PowerDbAdapter.hashtableToValueString(settings);
		timestamp = Long.toString(System.currentTimeMillis());
		// Trigger type 3 matches while charging from any source other than the wall.
		db.execSQL(INSERT_SAMPLE_QUERY + profileId + ", 'Computer powered','Set specialized settings'," + 
				timestamp + "," + timestamp + ",3,"+TRIGGER_LEVEL_NONE+",'"+valueStr+"');");
		profileId++;
		
		/* The full version also gets a browsing profile and a profile with the current settings */
		if (Globals.mVersionManager.isFullVersion())
		{
			settings.clear();
			settings.put("while_keyboard_open", 1);
			settings.put("wifi_on", 1);
			settings.put("network", 1);
			settings.put("gps", 1);
			valueStr = PowerDbAdapter.hashtableToValueString(settings);
			timestamp = Long.toString(System.currentTimeMillis());
			description = "Awake while keyboard open, enable wifi";
            if (Globals.mDeviceSDK < Globals.ANDROID_1_5 || Globals.mWriteSecureSettings)
    			description += ", locations";
			// Trigger type 0 matches no case in process, so this profile is never picked there and
			// only takes effect through a direct call to apply.
			db.execSQL(INSERT_SAMPLE_QUERY + profileId + ", 'Browsing mode','" + description + "'," +
						 timestamp + "," + timestamp + ",0,"+TRIGGER_LEVEL_NONE+",'"+valueStr+"');");
			profileId++;
			
			/* Finally, add a row for the current values the system has */ 
			settings.clear();
			// Reads the live device state and records it in the same codes apply expects, so
			// applying this row restores the settings present at seeding time.
			SystemSettings s = new SystemSettings(context);
			// The ringer mode is stored as its index into ringerModeValues, searched from 1 so
			// silent gives 2, as the editor's choice list stores it.
			int ringerIndex;
			for (ringerIndex = 1; ringerIndex < ringerModeValues.length; ringerIndex++) {
				if (ringerModeValues[ringerIndex] == s.getSoundAndDisplaySettings().getRingerMode())
					break;
			}
			settings.put("mode_ringer", ringerIndex);
			settings.put("screen_brightness",  s.getSoundAndDisplaySettings().getCurrentBrightness());
			int timeout = s.getSoundAndDisplaySettings().getScreenOffTimeout();
			int timeoutIndex;
			// The search begins at index 1, and a timeout not found in the table falls back to
			// index 1, the fifteen-second entry.
			for (timeoutIndex = 1; timeoutIndex < Profile.screenTimeoutValues.length; timeoutIndex++) {
				if (Profile.screenTimeoutValues[timeoutIndex] == timeout)
					break;
			}
			if (timeoutIndex == Profile.screenTimeoutValues.length)
				timeoutIndex = 1;
			settings.put("screen_off_timeout", timeoutIndex);
			// Only enabled features get a key. A missing key leaves that setting untouched when
			// apply runs.
			if (s.getWifiSettings().isWifiEnabled())
				settings.put("wifi_on", 1);
			if (s.getBluetoothSettings().getBluetoothEnabled())
				settings.put("bluetooth_on", 1);
			if (s.getLocationSettings().getNetworkEnabled())
				settings.put("network", 1);
			if (s.getLocationSettings().getGpsEnabled())
				settings.put("gps", 1);
			if (s.getSyncSettings().getAutoSyncEnabled())
				settings.put("sync_auto", 1);

			valueStr = PowerDbAdapter.hashtableToValueString(settings);
			timestamp = Long.toString(System.currentTimeMillis());
			db.execSQL(INSERT_SAMPLE_QUERY + profileId + ", 'Initial settings','Settings when app was installed'," +
					 timestamp + "," + timestamp + ",0,"+TRIGGER_LEVEL_NONE+",'"+valueStr+"');");
			profileId++;
		}
	}

	/**
	 * Picks the first profile row whose trigger fits the given state and applies it unless its id
	 * equals lastProfileId, then returns that id. It returns -1 without changing settings when
	 * level is -1 or no row matches, including when the table is empty.
	 */
	public static int process(PowerDbAdapter dbHelper, Context context, SystemSettings s, 
            int status, int plugged, int level, int keyboardHidden, long lastProfileId) {
		int acState, plugState;
		Cursor c;
		if (level != -1) {
			/* Get the profile matching */			
			c = dbHelper.fetchAllProfiles("type,level asc");
			// Full counts as charging, and every other status, including not charging or unknown,
			// counts as discharging. A plugged value of 0 becomes wall power, so a charging device
			// with no reported source matches A/C rows, not USB ones.
			if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
				acState = BatteryManager.BATTERY_STATUS_CHARGING;
				if (plugged > 0)
					plugState = plugged;
				else
					/* If we don't know which cable has charge, assume wall charge. */ 
					plugState = BatteryManager.BATTERY_PLUGGED_AC;
			} else {
				acState = BatteryManager.BATTERY_STATUS_DISCHARGING;
				if (plugged > 0)
					plugState = plugged;
				else
					plugState = BatteryManager.BATTERY_PLUGGED_AC;
			}
			// Rows come ordered by type and then level, and the loop stops at the first match.
			// Example: discharging at 25 percent matches the 30 percent row before the 101 row,
			// while at 50 percent only the 101 row matches.
			int pCount = c.getCount();
			boolean found = false;
			c.moveToFirst();
			/* No profile matched yet */ 
			int profile_id = -1;
			for (int i = 0; i < pCount; i++) {
				int type = c.getInt(PowerDbAdapter.COLUMN_INDEX_PROFILE_TRIGGER_TYPE);
				int prof_level = c.getInt(PowerDbAdapter.COLUMN_INDEX_PROFILE_TRIGGER_LEVEL);
				switch (type)
				{
			        case TRIGGER_TYPE_BATTERY:
			        	// The level must be at or below the row's level, so each row's level is
			        	// the top of the range it covers.
			        	if (acState == BatteryManager.BATTERY_STATUS_DISCHARGING && level <= prof_level) 
			        		found = true;
			        	break;
			        case TRIGGER_TYPE_AC:
			        	if (acState == BatteryManager.BATTERY_STATUS_CHARGING && plugState == BatteryManager.BATTERY_PLUGGED_AC)
			        		found = true;
			        	break;
			        case TRIGGER_TYPE_USB:
			        	/* Any charging source other than the wall counts as USB */
			        	if (acState == BatteryManager.BATTERY_STATUS_CHARGING && plugState != BatteryManager.BATTERY_PLUGGED_AC)	
			        		found = true;
			        	break;
			        case TRIGGER_TYPE_KEYBOARD_OPEN:
			        	if (keyboardHidden == Configuration.KEYBOARDHIDDEN_NO)	
			        		found = true;
			        	break;
			        case TRIGGER_TYPE_KEYBOARD_CLOSED:
			        	if (keyboardHidden == Configuration.KEYBOARDHIDDEN_YES)	
			        		found = true;
			        	break;
				}
				if (found) {
		        	profile_id = c.getInt(PowerDbAdapter.COLUMN_INDEX_ROWID);
					// The id is returned even when the profile is not reapplied, so a caller that
					// passes it back as lastProfileId applies a profile only when the match
					// changes.
					if (profile_id != lastProfileId) 
						/* Only apply if the profile is changing */
						Profile.apply(context, s, c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME), c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_VALUES));
					break;
				}
				c.moveToNext();
			}
			// Reached both after a match and after the loop runs out, so the cursor is closed on
			// every path that opened it.
			c.close();
			return profile_id;
		}
		else {
			return -1;
		}
	}

	/**
	 * Decodes valueStr into key and code pairs and applies each one. Keys the string lacks are
	 * left alone, apart from the two wake settings that are reset first.
	 */
	public static void apply(Context context, SystemSettings s, String name, String valueStr) {
		Hashtable<String,Integer> settings = PowerDbAdapter.valueStringToHashtable(valueStr);
		boolean writeChanges = 
			Globals.mDeviceSDK < Globals.ANDROID_1_5 || Globals.mWriteSecureSettings;
		
		// These are reset before the loop, so a profile without during_call_timeout or
		// while_keyboard_open drops any wake behaviour the previous profile set.
		s.getWakeSettings().setWakeDuringCallTimeout(WakeSettings.TIMEOUT_DEFAULT);
		s.getWakeSettings().setWakeWhileKeyboardOpen(0);

		Set<Map.Entry<String, Integer>> entries = settings.entrySet();
		Iterator<Map.Entry<String, Integer>> it = entries.iterator();
		// Hashtable iteration order is not fixed, so settings are applied in no set order.
		while (it.hasNext()) {
			Map.Entry<String, Integer> pairs = it.next();
			String key = pairs.getKey();
        	int value = pairs.getValue().intValue();
			// Only code 1 means on. The sample data uses 2 for off, and any other code also reads
			// as off.
			boolean boolVal = value == 1;
			if (key.equals("mode_ringer")) {
				// Codes 0 and 2 both map to silent, 1 to normal and 3 to vibrate.
				value = ringerModeValues[value];
	        	s.getSoundAndDisplaySettings().setRingerMode(value);
			} else if (key.equals("screen_brightness")) {
				s.getSoundAndDisplaySettings().setBrightness(value);
			} else if (key.equals("screen_off_timeout")) {
				// Example: code 3 becomes MS_ONE_MIN, code 6 gives -1 and code 0 gives 0.
				value = Profile.screenTimeoutValues[value];
				s.getSoundAndDisplaySettings().setScreenOffTimeout(value);
			} else if (key.equals("wifi_on")) {
				s.getWifiSettings().setWifiEnabled(boolVal);
			} else if (key.equals("bluetooth_on")) {
				s.getBluetoothSettings().setBluetoothEnabled(boolVal);
			} else if (key.equals("network")) {
				// Location providers are written only on platforms older than ANDROID_1_5 or when
				// Globals.mWriteSecureSettings is set, which is the same condition
				// createSampleData checks for its descriptions.
				if (writeChanges)
				    s.getLocationSettings().setNetworkEnabled(boolVal);
			} else if (key.equals("gps")) {
				if (writeChanges)	
				    s.getLocationSettings().setGpsEnabled(boolVal);
			} else if (key.equals("sync_auto")) {
				s.getSyncSettings().setAutoSyncEnabled(boolVal);	
			} 
        	// This second chain handles the wake keys, which the chain above never matches. A
        	// during_call_timeout code indexes wakeTimeoutValues, so 2 gives MS_ONE_MIN, while a
        	// while_keyboard_open code is passed on unchanged.
        	if (key.equals("during_call_timeout")) {
				value = Profile.wakeTimeoutValues[value];
        		s.getWakeSettings().setWakeDuringCallTimeout(value);
        	} else if (key.equals("while_keyboard_open")) {
        		s.getWakeSettings().setWakeWhileKeyboardOpen(value);
        	}
		}
	}
	
}
