/*
 * Tests Profile.apply, which writes a profile's "key=index" value string onto the device settings,
 * and Profile.process, which picks the profile for a battery state and returns its id. The asserts
 * show how stored indexes turn into real values, for example timeout index 6 becomes -1. They also
 * show that some settings absent from the string are still reset, and that location is only
 * written with the secure-settings flag. Each test starts a fresh process and launches the main
 * screen first.
 */
package com.acme.android.powermanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.acme.android.powermanagerpro.settings.LocationSettings;
import com.acme.android.powermanagerpro.settings.SystemSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	Application app;
	ContentResolver resolver;
	SystemSettings settings;

	@Before
	public void newProcess() {
		Start.newProcess();
		Start.launch();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		settings = new SystemSettings(app);
	}

	int setting(String name) {
		// -2 marks an absent setting, so it cannot be confused with -1 (never time out) or 0.
		return Settings.System.getInt(resolver, name, -2);
	}

	int process(int status, int plugged, int level, long lastProfileId) {
		// Passes 0 for the remaining argument; the last argument is the id applied last time, or
		// -1 for none.
		return Profile.process(Globals.mDbHelper, app, settings, status, plugged, level, 0, lastProfileId);
	}

	@Test
	public void applyMapsStoredIndexesAndResetsTheWakeSettings() {
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		Settings.System.putInt(resolver, "while_keyboard_open", 1);

		// Ringer 3 gives vibrate, timeout 6 gives never, in-call timeout 3 gives 120000 ms,
		// bluetooth 1 turns it on and wifi 2 turns it off.
		Profile.apply(app, settings, "Test", "mode_ringer=3,screen_off_timeout=6,during_call_timeout=3,bluetooth_on=1,wifi_on=2");
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(-1, setting(Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(120000, setting("during_call_timeout"));
		// while_keyboard_open is absent from the string, yet it is reset from 1 to 0.
		assertEquals(0, setting("while_keyboard_open"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(false, wifi.isWifiEnabled());

		Profile.apply(app, settings, "Test", "mode_ringer=1,screen_off_timeout=1,while_keyboard_open=1");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// Timeout index 1 is 15000 ms.
		assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
		// An absent in-call timeout falls back to 10000 ms.
		assertEquals(10000, setting("during_call_timeout"));
		assertEquals(1, setting("while_keyboard_open"));

		Profile.apply(app, settings, "Test", "mode_ringer=2");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void initialSettingsKeepTheRingerModeOfTheInstall() {
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Cursor c = Globals.mDbHelper.fetchProfile(6);	// made while the ringer was normal
		// Columns 1 and 7 are the profile's name and values.
		Profile.apply(app, settings, c.getString(1), c.getString(7));
		c.close();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void applyWritesLocationOnlyWithTheSecureSettingsPermission() {
		final List<String> writes = new ArrayList<String>();
		final LocationSettings location = new LocationSettings(app) {
			@Override
			public void setGpsEnabled(boolean enabled) {
				writes.add("gps=" + enabled);
			}

			@Override
			public void setNetworkEnabled(boolean enabled) {
				writes.add("network=" + enabled);
			}
		};
		SystemSettings recording = new SystemSettings(app) {
			@Override
			public LocationSettings getLocationSettings() {
				return location;
			}
		};
		Profile.apply(app, recording, "Test", "gps=1,network=2");
		// Without the secure-settings flag, gps and network are skipped entirely.
		assertTrue(writes.isEmpty());

		Globals.mWriteSecureSettings = true;
		// With the flag set, index 1 writes true and index 2 writes false.
		Profile.apply(app, recording, "Test", "gps=1,network=2");
		assertTrue(writes.contains("gps=true"));
		assertTrue(writes.contains("network=false"));
	}

	@Test
	public void processTakesTheFirstMatchByTypeThenLevel() {
		// Level 30 still matches the Low battery profile's level of at most 30, which comes first;
		// 31 falls through to the plain battery profile.
		assertEquals(2, process(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 30, -1));	// Low battery
		assertEquals(1, process(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 31, -1));	// Battery powered
		assertEquals(3, process(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 100, -1));
		// Charging with plug value 0 is treated as A/C.
		assertEquals(3, process(BatteryManager.BATTERY_STATUS_CHARGING, 0, 50, -1));	// unknown plug: A/C
		assertEquals(4, process(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 50, -1));
		// A level of -1 matches nothing, and the result is -1.
		assertEquals(-1, process(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, -1, -1));
	}

	@Test
	public void processDoesNotApplyTheActiveProfileAgain() {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 10);
		// When the match is already the last applied profile, its id comes back but its settings
		// are not written again, so the brightness stays at 10.
		assertEquals(3, process(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 50, 3));
		assertEquals(10, setting(Settings.System.SCREEN_BRIGHTNESS));
		// With no last id the same profile is applied, and its brightness of 192 is written.
		assertEquals(3, process(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 50, -1));
		assertEquals(192, setting(Settings.System.SCREEN_BRIGHTNESS));
	}
}
