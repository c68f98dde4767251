/*
 * Robolectric tests that drive RemoteService through the Start host. Each test resets the process
 * statics, then launches ProfilesList, which starts the service first when none runs. It then
 * feeds battery, call, keyboard, boot and menu events, and checks the stored status row,
 * notifications, wake locks, CSV files and the events table. Globals and Start.sService carry
 * state between steps, so restart must destroy and clear the controller before a new start request
 * is delivered.
 */
package com.acme.android.powermanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.acme.android.powermanagerpro.service.IRemoteService;
import com.acme.android.powermanagerpro.service.RemoteService;
import com.acme.android.powermanagerpro.settings.SystemSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

	Application app;

	@Before
	public void newProcess() {
		Start.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the name of the first row whose marker column reads "*", or null when none is
	 * marked. The columns follow Start.rows: name, trigger, marker, description.
	 */
	static String marked(ProfilesList activity) {
		for (String[] row : Start.rows(activity))
			if (row[2].equals("*"))
				return row[0];
		return null;
	}

	/**
	 * Reads column 3 of status row 1, which the assertions compare with profile ids 2 and 3. Each
	 * call opens a new cursor, so it is closed here.
	 */
	long storedProfile() {
		Cursor status = Globals.mDbHelper.fetchStatus(1);
		long id = status.getLong(3);
		status.close();
		return id;
	}

	/**
	 * Reaches by reflection into the running service's mSystemSettings and then its wake settings.
	 * It needs a service built by Start, and name is the private wake-lock field, such as
	 * mWakeLockDim.
	 */
	PowerManager.WakeLock wakeLock(String name) {
		SystemSettings settings = ReflectionHelpers.getField(Start.sService.get(), "mSystemSettings");
		return ReflectionHelpers.getField(settings.getWakeSettings(), name);
	}

	@Test
	public void batteryBroadcastsApplyTheMatchingProfile() {
		ProfilesList activity = Start.launch();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

		// Level 25 of 100, discharging and unplugged, should mark Low battery, store id 2 and post
		// a notification naming it.
		Start.batteryChanged(25, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals("Low battery", marked(activity));
		assertEquals(2, storedProfile());
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		// Only the newest notification is checked, since the shadow keeps every one posted so far.
		assertEquals("Low battery profile applied", shown.get(shown.size() - 1).tickerText.toString());

		// Plugged into AC at level 26, the mark and stored id should move to A/C powered, id 3.
		Start.batteryChanged(26, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals("A/C powered", marked(activity));
		assertEquals(3, storedProfile());
		shown = shadowOf(notifications).getAllNotifications();
		assertEquals("A/C powered profile applied", shown.get(shown.size() - 1).tickerText.toString());
	}

	/**
	 * Simulates the system restarting the service. Clearing Start.sService makes
	 * deliverServiceStarts build a new RemoteService from the fresh start request instead of
	 * sending it to the destroyed controller. It returns that instance's binder as the interface.
	 */
	IRemoteService restart() {
		Start.sService.destroy();
		Start.sService = null;
		app.startService(new Intent("com.acme.android.powermanagerpro.REMOTE_SERVICE").setPackage(app.getPackageName()));
		return IRemoteService.Stub.asInterface(Start.deliverServiceStarts().onBind(new Intent(IRemoteService.class.getName())));
	}

	@Test
	public void serviceRestoresMonitorAndActiveProfileFromTheStatusRow() throws RemoteException {
		Start.launch();
		// Status row 1 gets monitor flag 1 and profile 2, so the restarted service must read both
		// back from the database.
		Globals.mDbHelper.updateStatus(1, 1, 2, -1);
		IRemoteService service = restart();
		assertTrue(service.getMonitorEnabled());
		assertEquals(2, service.getActiveProfile());
		// Low battery is already the active profile, so it is not applied again
		Start.batteryChanged(25, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// Same row with the monitor flag set to 0, so the next restart should report monitoring
		// off.
		Globals.mDbHelper.updateStatus(1, 0, 2, -1);
		assertFalse(restart().getMonitorEnabled());
	}

	@Test
	public void callsAndTheOpenKeyboardKeepTheScreenAwake() {
		ProfilesList activity = Start.launch();
		activity.getListView().performItemClick(null, 0, 1);	// Battery powered: awake 1 minute in a call
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		// Going off-hook should take the dim wake lock for the profile's one minute.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		PowerManager.WakeLock dim = wakeLock("mWakeLockDim");
		assertTrue(dim.isHeld());
		// Running the main looper 61 seconds, one past the minute, lets the delayed release run.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertFalse(dim.isHeld());

		activity.getListView().performItemClick(null, 4, 5);	// Browsing mode: awake while the keyboard is open
		// Only hardKeyboardHidden is set. NO should take the full wake lock and YES release it.
		Configuration keyboard = new Configuration();
		keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		Start.sService.get().onConfigurationChanged(keyboard);
		PowerManager.WakeLock full = wakeLock("mWakeLockFull");
		assertTrue(full.isHeld());
		keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		Start.sService.get().onConfigurationChanged(keyboard);
		assertFalse(full.isHeld());
	}

	/**
	 * Reads the first file in dir whose name ends with suffix, splits it on newlines and deletes
	 * it, so the next read sees only the next export's file. Returns null when no name matches.
	 */
	static String[] lines(File dir, String suffix) throws Exception {
		for (File f : dir.listFiles())
			if (f.getName().endsWith(suffix)) {
				String[] lines = new String(Files.readAllBytes(f.toPath())).split("\n");
				f.delete();
				return lines;
			}
		return null;
	}

	@Test
	public void statisticsAreWrittenToCsvAndErased() throws Exception {
		ProfilesList activity = Start.launch();
		// The CSV export writes into this folder. The test creates its parent and removes both
		// afterwards.
		File dir = new File(Globals.POWER_MANAGER_DIR);
		try {
			dir.getParentFile().mkdirs();
			dir.createNewFile();	// a file holds the folder's name, so nothing can be written
			shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_STATISTICS_WRITECSV);
			Start.idle();
			// Removing the blocking file lets the next export create the folder itself.
			dir.delete();
			assertEquals("Unable to write to /sdcard/power_manager", ShadowToast.getTextOfLatestToast());
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));	// and capture stays off
			Start.idle();
			Cursor none = Globals.mDbHelper.fetchAllEvents();
			assertEquals(0, none.getCount());
			none.close();

			shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_STATISTICS_WRITECSV);
			Start.idle();
			assertEquals("Wrote to /sdcard/power_manager", ShadowToast.getTextOfLatestToast());
			// Each export writes one .power.csv and one .events.csv, and lines deletes each after
			// reading it.
			assertEquals("id,date,time,uptime-ms,event,status,batt-level,batt-health,voltage-mV,temp-C",
					lines(dir, ".power.csv")[0]);
			assertEquals("id,date,time,uptime-ms,event,data", lines(dir, ".events.csv")[0]);

			// Start.batteryChanged sends voltage 3900 and temperature 250. The power row should
			// show 3900 and 25.0, which is 250 tenths of a degree.
			Start.batteryChanged(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
			Start.idle();
			shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_STATISTICS_WRITECSV);
			Start.idle();
			String[] power = lines(dir, ".power.csv");
			// Header plus one row each. The battery change took id 1 and the battery-low event id
			// 2, in the order they were recorded.
			assertEquals(2, power.length);
			assertTrue(power[1], power[1].matches("1,[0-9/]+,[0-9:]+,[0-9]+,EVENT_TYPE_ACTION_BATTERY_CHANGED,Discharging,45,Good,3900,25.0"));
			String[] events = lines(dir, ".events.csv");
			assertEquals(2, events.length);
			assertTrue(events[1], events[1].matches("2,[0-9/]+,[0-9:]+,[0-9]+,EVENT_TYPE_ACTION_BATTERY_LOW,0,"));

			// Erase asks for confirmation. The positive button confirms it, and idle runs the
			// posted work before the count is checked.
			shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_STATISTICS_ERASE);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Start.idle();
			Cursor events2 = Globals.mDbHelper.fetchAllEvents();
			assertEquals(0, events2.getCount());
			events2.close();
		} finally {
			// listFiles returns null unless dir is a directory, so the guard covers a run that
			// failed while the plain file stood there.
			for (File f : dir.isDirectory() ? dir.listFiles() : new File[0])
				if (f.getName().endsWith(".csv"))
					f.delete();
			dir.delete();
			// File.delete removes the parent only if it is empty.
			dir.getParentFile().delete();
		}
	}

	@Test
	public void bootStartsTheServiceWhichStopsItselfWhenMonitoringIsOff() throws RemoteException {
		// The boot broadcast leads to a start request, which deliverServiceStarts turns into a
		// created and started RemoteService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Start.idle();
		RemoteService service = Start.deliverServiceStarts();
		IRemoteService binder = IRemoteService.Stub.asInterface(service.onBind(new Intent(IRemoteService.class.getName())));
		assertTrue(binder.getMonitorEnabled());
		// On a new database monitoring is on, so the service keeps running.
		assertFalse(shadowOf(service).isStoppedBySelf());

		// The flag is stored in the database, which survives newProcess; newProcess clears only
		// the statics.
		binder.setMonitorEnabled(false);
		Start.sService.destroy();
		Start.newProcess();		// the next boot
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Start.idle();
		// On this boot the service reads monitoring as off and stops itself during its start.
		assertTrue(shadowOf(Start.deliverServiceStarts()).isStoppedBySelf());
	}
}
