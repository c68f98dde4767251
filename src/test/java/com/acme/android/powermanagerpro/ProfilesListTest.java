/*
 * Tests the main screen: the sample profile list, the status panel driven by battery, wifi and
 * bluetooth broadcasts, and the touch buttons drawn on the panel. It also covers the options and
 * context menus, shortcuts, the upgrade dialog and the preferences. contextItem fakes a long-press
 * menu choice carrying a row id, touch sends a press near a button's coordinates, and led reads
 * which LED image is showing. nextActivity skips the brightness screens that applying a profile
 * starts. install registers another package so that screens in other apps can be found.
 */
package com.acme.android.powermanagerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesListTest {

	Application app;

	@Before
	public void newProcess() {
		Start.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/** A context-menu choice on the row with the given id, as a long press gives it. */
	static MenuItem contextItem(int itemId, final long rowId) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Only the row id carries meaning here; the view is null and the position is 0.
				return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
			}
		};
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Start.idle();
	}

	static void touch(ProfilesList activity, int x, int y) {
		// The press lands 5 pixels right of and below the given button coordinates.
		activity.findViewById(R.id.panel).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 5, y + 5, 0));
		Start.idle();
	}

	static int led(ProfilesList activity, int id) {
		ImageView led = (ImageView) activity.findViewById(id);
		// Returns the resource id the LED's drawable was made from, or 0 when the LED is hidden.
		return led.getVisibility() == View.VISIBLE ? shadowOf(led.getDrawable()).getCreatedFromResId() : 0;
	}

	/** The next screen started, past the brightness changes that profiles make. */
	Intent nextActivity() {
		Intent intent;
		do {
			// Stops on null when no screens are left, on an intent without a component (such as a
			// data-only view intent), or on any screen other than the brightness one.
			intent = shadowOf(app).getNextStartedActivity();
		} while (intent != null && intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(BrightnessActivity.class.getName()));
		return intent;
	}

	/** Another app on the device, such as the system settings. */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Gives the fake package an existing file as its source path.
		info.applicationInfo.sourceDir = new File("target/resources.ap_").getAbsolutePath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void firstRunListsSampleProfilesWelcomesAndShowsTheBattery() {
		ProfilesList activity = Start.launch();
		Start.batteryChanged(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);

		// The title carries the app's version.
		assertEquals("Power Manager v1.0", activity.getTitle().toString());
		List<String[]> rows = Start.rows(activity);
		// Each row reads name, trigger, active marker and description, and a fresh start lists six
		// profiles.
		assertEquals(6, rows.size());
		// At 45% discharging, the plain battery profile is the active one.
		assertArrayEquals(new String[] { "Battery powered", "(Battery)", "*", "Dim screen" }, rows.get(0));
		// The low battery row is not active, since 45 is above its level of 30.
		assertArrayEquals(new String[] { "Low battery", "(Battery<=30)", "", "Dim screen and turn off wifi, bluetooth" }, rows.get(1));
		assertEquals("(A/C)", rows.get(2)[1]);
		assertEquals("(USB)", rows.get(3)[1]);
		assertEquals("", rows.get(4)[1]);
		assertEquals("Initial settings", rows.get(5)[0]);

		AlertDialog welcome = latestDialog();
		assertTrue(welcome.isShowing());
		assertEquals("Welcome", shadowOf(welcome).getTitle().toString());
		assertTrue(activity.mRemoteServiceController.getMonitorEnabled());

		TextView level = (TextView) activity.findViewById(R.id.battery_level_text);
		// The level is shown as "045" here, "07" at 7% and "100" when full.
		assertEquals("045", level.getText().toString());
		// Levels fall into colour bands: 7 shows red, 33 and 45 show yellow, and 66 shows green.
		assertEquals(activity.mSolidYellow, level.getCurrentTextColor());
		assertEquals("Good", ((TextView) activity.findViewById(R.id.battery_health_text)).getText().toString());
		// The red LED shows that monitoring starts enabled.
		assertEquals(R.drawable.red_led_on, led(activity, R.id.monitor_led));
	}

	@Test
	public void panelBandsAndPadsTheLevelAndColoursTheHealth() {
		ProfilesList activity = Start.launch();
		TextView level = (TextView) activity.findViewById(R.id.battery_level_text);
		TextView health = (TextView) activity.findViewById(R.id.battery_health_text);

		Start.batteryChanged(7, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_OVERHEAT);
		// Overheat health colours its text red, while good health shows green.
		assertEquals("07", level.getText().toString());
		assertEquals(activity.mSolidRed, level.getCurrentTextColor());
		assertEquals("Overheat", health.getText().toString());
		assertEquals(activity.mSolidRed, health.getCurrentTextColor());

		Start.batteryChanged(33, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals(activity.mSolidYellow, level.getCurrentTextColor());
		assertEquals(activity.mSolidGreen, health.getCurrentTextColor());
		Start.batteryChanged(66, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals(activity.mSolidGreen, level.getCurrentTextColor());
		Start.batteryChanged(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals("100", level.getText().toString());
	}

	@Test
	public void listMarksTheActiveProfileAndShowsTriggerLevels() {
		ProfilesList activity = Start.launch();
		Start.batteryChanged(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
		List<String[]> rows = Start.rows(activity);
		// At 20% the low battery profile takes the active marker.
		assertEquals("", rows.get(0)[2]);
		assertEquals("*", rows.get(1)[2]);

		// Type 1 with level 101 is a battery trigger with no level, so the row shows no "<=" part.
		Globals.mDbHelper.updateProfile(4, null, null, 1, 101, null);
		activity.updateStatusPanel();
		Start.idle();
		assertEquals("(Battery)", Start.rows(activity).get(3)[1]);
	}

	@Test
	public void tappingARowAppliesItsProfileAndKicksTheService() {
		ProfilesList activity = Start.launch();
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		wifi.setWifiEnabled(false);

		// Position 2 with id 3 is the A/C profile.
		activity.getListView().performItemClick(null, 2, 3);

		assertEquals("A/C powered profile", ShadowToast.getTextOfLatestToast());
		ContentResolver resolver = app.getContentResolver();
		// Applying it sets brightness 192, a 60000 ms timeout and wifi on.
		assertEquals(192, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
		assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
		assertTrue(wifi.isWifiEnabled());
		// The service is then started with a kick extra.
		Intent kick = shadowOf(app).getNextStartedService();
		assertEquals("com.acme.android.powermanagerpro.REMOTE_SERVICE", kick.getAction());
		assertTrue(kick.getBooleanExtra("kick", false));
	}

	@Test
	public void insertCreatesTheRowAndOpensTheEditor() {
		ProfilesList activity = Start.launch();
		assertTrue(shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_INSERT));
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.dialog_profile_name_edit)).setText("Night");
		((EditText) dialog.findViewById(R.id.dialog_profile_description_edit)).setText("Quiet");
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		// Requery reloads the cursor so the new row appears in the rows read below.
		activity.mCursor.requery();
		// The new row has no trigger and is not active.
		assertArrayEquals(new String[] { "Night", "", "", "Quiet" }, Start.rows(activity).get(6));
		Intent editor = nextActivity();
		assertEquals(ProfileEditor.class.getName(), editor.getComponent().getClassName());
		// After the six starting profiles, the new row gets id 7, and the editor opens on it.
		assertEquals(7, editor.getLongExtra("ID", -1));
	}

	@Test
	public void editShowsTheRowAndSavesTheNewNameBeforeOpeningTheEditor() {
		ProfilesList activity = Start.launch();
		activity.onContextItemSelected(contextItem(ProfilesList.MENU_ITEM_EDIT, 4));
		AlertDialog dialog = latestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.dialog_profile_name_edit);
		EditText description = (EditText) dialog.findViewById(R.id.dialog_profile_description_edit);
		// The edit dialog opens filled with profile 4's stored name and description.
		assertEquals("Computer powered", name.getText().toString());
		assertEquals("Set specialized settings", description.getText().toString());

		name.setText("Laptop");
		description.setText("On USB");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		activity.mCursor.requery();
		// The new name and description are saved before the editor opens.
		assertArrayEquals(new String[] { "Laptop", "(USB)", "", "On USB" }, Start.rows(activity).get(3));
		assertEquals(4, nextActivity().getLongExtra("ID", -1));
	}

	@Test
	public void deleteRemovesTheRowOnYes() {
		ProfilesList activity = Start.launch();
		// Deleting row id 2 and answering yes removes the Low battery profile.
		activity.onContextItemSelected(contextItem(ProfilesList.MENU_ITEM_DELETE, 2));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		List<String[]> rows = Start.rows(activity);
		// Five profiles remain.
		assertEquals(5, rows.size());
		for (String[] row : rows)
			assertFalse(row[0].equals("Low battery"));
	}

	@Test
	public void shortcutIsBroadcastToTheLauncherAndStartsItsProfile() {
		ProfilesList activity = Start.launch();
		// The shortcut dialog suggests the profile's name, which can then be changed.
		activity.onContextItemSelected(contextItem(ProfilesList.MENU_ITEM_SHORTCUT, 3));
		AlertDialog dialog = latestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.shortcut_name);
		assertEquals("A/C powered", name.getText().toString());
		name.setText("Wall");
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The install request is the last broadcast sent.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Wall", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut's intent carries the profile id.
		assertEquals(3, shortcut.getLongExtra("ID", -1));
		assertEquals("Shortcut created", ShadowToast.getTextOfLatestToast());

		// the launcher starts the shortcut's intent
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
		// Brightness 10 is set first so that a change to 192 proves the profile was applied.
		ProfilesList fromShortcut = Start.launch(shortcut);
		// Opening the main screen from the shortcut applies profile 3, and the screen then closes.
		assertEquals(192, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		assertTrue(fromShortcut.isFinishing());

		// a shortcut whose profile was deleted applies nothing and closes
		Globals.mDbHelper.delete(PowerDbAdapter.DATABASE_PROFILES_TABLE, 3);
		assertTrue(Start.launch(shortcut).isFinishing());
	}

	@Test
	public void panelButtonsToggleMonitorWifiAndBluetooth() {
		ProfilesList activity = Start.launch();
		Start.batteryChanged(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);

		// Touching the monitor button turns monitoring off and hides its LED.
		touch(activity, ProfilesList.MONITOR_BUTTON_X, ProfilesList.MONITOR_BUTTON_Y);
		assertFalse(activity.mRemoteServiceController.getMonitorEnabled());
		assertEquals(0, led(activity, R.id.monitor_led));

		// Wifi starts on, so the first touch turns it off and hides its LED.
		touch(activity, ProfilesList.WIFI_BUTTON_X, ProfilesList.WIFI_BUTTON_Y);	// wifi starts on
		assertEquals(0, led(activity, R.id.wifi_led));
		touch(activity, ProfilesList.WIFI_BUTTON_X, ProfilesList.WIFI_BUTTON_Y);
		// Turning wifi on shows yellow until the state broadcast arrives.
		assertEquals(R.drawable.yellow_led_on, led(activity, R.id.wifi_led));
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		Start.idle();
		// The enabled broadcast turns the LED green.
		assertEquals(R.drawable.green_led_on, led(activity, R.id.wifi_led));

		touch(activity, ProfilesList.BLUETOOTH_BUTTON_X, ProfilesList.BLUETOOTH_BUTTON_Y);
		assertEquals(R.drawable.yellow_led_on, led(activity, R.id.bluetooth_led));
		// Bluetooth is followed through this broadcast action, where state 2 turns its LED green.
		app.sendBroadcast(new Intent("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED")
				.putExtra("android.bluetooth.intent.BLUETOOTH_STATE", 2));
		Start.idle();
		assertEquals(R.drawable.green_led_on, led(activity, R.id.bluetooth_led));
	}

	@Test
	public void panelLocationAndNetworkButtonsOpenTheSystemSettings() {
		install("com.android.settings");
		install("com.android.phone");
		ProfilesList activity = Start.launch();
		Start.batteryChanged(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);

		// Both location buttons open the system security settings.
		touch(activity, ProfilesList.GPS_BUTTON_X, ProfilesList.GPS_BUTTON_Y);
		assertEquals("com.android.settings.SecuritySettings", nextActivity().getComponent().getClassName());
		touch(activity, ProfilesList.CELL_LOCATION_BUTTON_X, ProfilesList.CELL_LOCATION_BUTTON_Y);
		assertEquals("com.android.settings.SecuritySettings", nextActivity().getComponent().getClassName());

		// The network button opens the phone settings and waits for a result.
		touch(activity, ProfilesList.NETWORK_2G_3G_BUTTON_X, ProfilesList.NETWORK_2G_3G_BUTTON_Y);
		Intent phone = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.phone.Settings", phone.getComponent().getClassName());
		// An OK result shows the updated toast.
		shadowOf(activity).receiveResult(phone, Activity.RESULT_OK, null);
		assertEquals("Network settings updated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuOffersStatisticsAndOpensItsScreens() {
		install("com.android.settings");
		ProfilesList activity = Start.launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Statistics is a submenu holding Write CSV and Erase.
		MenuItem statistics = menu.findItem(ProfilesList.MENU_ITEM_STATISTICS);
		assertEquals("Statistics", statistics.getTitle().toString());
		assertEquals("Write CSV", statistics.getSubMenu().findItem(ProfilesList.MENU_ITEM_STATISTICS_WRITECSV).getTitle().toString());
		assertEquals("Erase", statistics.getSubMenu().findItem(ProfilesList.MENU_ITEM_STATISTICS_ERASE).getTitle().toString());

		// Battery info opens the system settings screen.
		shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_BATTERY_INFO);
		assertEquals("com.android.settings.BatteryInfo", nextActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_PREFERENCES);
		assertEquals(Preferences.class.getName(), nextActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_MORE_APPS);
		// These two items open store search pages, one for the publisher and one for this app.
		assertEquals("market://search?q=pub:\"Sample Apps, Inc.\"", nextActivity().getDataString());
		shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_CHECK_FOR_UPDATES);
		assertEquals("market://search?q=pname:com.acme.android.powermanagerpro", nextActivity().getDataString());

		// Help shows a dialog with a link; its neutral button opens the change history part of
		// that page.
		shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_HELP);
		AlertDialog help = latestDialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());
		assertEquals("http://www.vendor.example/pm.html", ((TextView) help.findViewById(R.id.url)).getText().toString());
		click(help, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("http://www.vendor.example/pm.html#Change_history", nextActivity().getDataString());

		shadowOf(activity).clickMenuItem(ProfilesList.MENU_ITEM_WELCOME);
		assertEquals("Welcome", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void upgradeDialogAsksToUninstallTheTrial() {
		// When the trial package is installed, the upgrade dialog opens instead of the normal
		// start.
		install("com.acme.android.powermanager");
		ProfilesList activity = Start.launch();
		AlertDialog upgrade = latestDialog();
		assertEquals("Upgrade", shadowOf(upgrade).getTitle().toString());
		// No service controller is made while upgrading.
		assertNull(activity.mRemoteServiceController);

		// Yes asks the system to uninstall the trial and closes this screen.
		click(upgrade, DialogInterface.BUTTON_POSITIVE);
		Intent uninstall = nextActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.acme.android.powermanager", uninstall.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void preferencesTurnOnDebugLogsAndTurnOffNotifications() {
		// The preferences screen sets the two check boxes before the main screen starts.
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		((CheckBoxPreference) preferences.findPreference("enable_debug")).setChecked(true);
		((CheckBoxPreference) preferences.findPreference("disable_notifications")).setChecked(true);
		File log = new File(Globals.POWER_MANAGER_DIR, "activityLog.txt");
		File serviceLog = new File(Globals.POWER_MANAGER_DIR, "serviceLog.txt");
		// Deleting the log first means any length found later was written by this run.
		log.delete();
		try {
			Start.launch();
			Start.batteryChanged(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
			// With debug on, a battery change writes to the activity log.
			assertTrue(log.length() > 0);
			NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
			// With notifications off, none are posted.
			assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		} finally {
			// Removes both logs and the two folders above them, so the next test starts clean.
			log.delete();
			serviceLog.delete();
			new File(Globals.POWER_MANAGER_DIR).delete();
			new File(Globals.POWER_MANAGER_DIR).getParentFile().delete();
		}
	}
}
