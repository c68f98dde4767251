package com.acme.android.powermanagerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


import com.acme.android.powermanagerpro.service.IRemoteService;
import com.acme.android.powermanagerpro.service.RemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here. It does Android's part and no more: it
 * launches ProfilesList from the launcher, creates and starts RemoteService for the start requests
 * the app sends and hands its binder to binds, delivers one battery broadcast and prints what the
 * main screen then shows. Run it with: mvn -q test -Dtest=Start
 * The tests use the same host part.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The one RemoteService, or null until a start request is delivered.
	 */
	static ServiceController<RemoteService> sService;

	/** A new process: the app's statics as Android would load them. */
	public static void newProcess() {
		// Each static goes back to its load-time value so the app runs its startup again.
		sService = null;
		Globals.mInitialized = false;
		Globals.mDbFirstTimeSetup = false;
		Globals.mFinishing = false;
		Globals.mExpired = false;
		Globals.mWriteSecureSettings = false;
		Globals.mService = null;
		Globals.mActivity = null;
		Globals.mProfilesList = null;
		Globals.mHandler = null;
		Globals.mDbHelper = null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is posted to the main thread, binds and broadcasts included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android's part for services: each start request the app made reaches RemoteService. */
	public static RemoteService deliverServiceStarts() {
		Intent intent;
		// Drains every queued start. Intents with any other action are dropped, not delivered.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (!"com.acme.android.powermanagerpro.REMOTE_SERVICE".equals(intent.getAction()))
				continue;
			// Only the first start creates the service and registers its binder for later
			// bindService calls. Later starts only reach onStartCommand.
			if (sService == null) {
				sService = Robolectric.buildService(RemoteService.class, intent).create();
				shadowOf(app()).setComponentNameAndServiceForBindService(
						new ComponentName(app(), RemoteService.class),
						sService.get().onBind(new Intent(IRemoteService.class.getName())));
			}
			// Every delivery passes flags 0 and start id 1.
			sService.withIntent(intent).startCommand(0, 1);
		}
		// Null when no matching start was ever requested.
		return sService == null ? null : sService.get();
	}

	/** Starts ProfilesList from the given intent, with the service as Android would run it. */
	public static ProfilesList launch(Intent intent) {
		if (sService == null) {
			// the service runs before the screen binds to it (ServiceController.create runs the
			// main looper, and a bind delivered before the binder is set would get none)
			app().startService(new Intent("com.acme.android.powermanagerpro.REMOTE_SERVICE").setPackage(app().getPackageName()));
			deliverServiceStarts();
		}
		// Makes the launcher intent explicit for ProfilesList.
		intent.setClassName(app(), ProfilesList.class.getName());
		ProfilesList activity = Robolectric.buildActivity(ProfilesList.class, intent).setup().get();
		// Delivers starts requested during setup, then idle runs the binds and posts they caused.
		deliverServiceStarts();
		idle();
		return activity;
	}

	public static ProfilesList launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The system's battery broadcast; level is out of 100. */
	public static void batteryChanged(int level, int status, int plugged, int health) {
		// Scale 100 makes level a percent. Voltage (3900 mV) and temperature (250, i.e. 25.0 C)
		// are fixed.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 250);
		app().sendBroadcast(battery);
		// The receiver may request a service start, so that start is delivered and the looper is
		// run again for what it posts.
		idle();
		deliverServiceStarts();
		idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String shows(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE ? "on" : "off";
	}

	/** Each list row as shown: name, trigger, active marker and description. */
	public static List<String[]> rows(ProfilesList activity) {
		List<String[]> rows = new ArrayList<String[]>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh (no recycled view), so it shows the adapter's current data.
			View row = adapter.getView(i, null, activity.getListView());
			rows.add(new String[] { text(row, R.id.profile_list_name), text(row, R.id.profile_list_trigger),
					text(row, R.id.profile_list_condition), text(row, R.id.profile_list_description) });
		}
		return rows;
	}

	/** The main screen as a user sees it. */
	public static String screen(ProfilesList activity) {
		StringBuilder s = new StringBuilder(activity.getTitle() + "\n");
		for (String[] row : rows(activity))
			s.append(String.format("  %-18s %-14s %1s  %s%n", (Object[]) row));
		View panel = activity.getWindow().getDecorView();
		TextView level = (TextView) panel.findViewById(R.id.battery_level_text);
		// Any colour other than the activity's red or yellow counts as green.
		String colour = level.getCurrentTextColor() == activity.mSolidRed ? "red"
				: level.getCurrentTextColor() == activity.mSolidYellow ? "yellow" : "green";
		s.append("Panel: battery " + level.getText() + " (" + colour + "), health "
				+ text(panel, R.id.battery_health_text) + "\n");
		s.append("LEDs: monitor " + shows(panel, R.id.monitor_led) + ", wifi " + shows(panel, R.id.wifi_led)
				+ ", bluetooth " + shows(panel, R.id.bluetooth_led) + ", gps " + shows(panel, R.id.gps_led)
				+ ", network location " + shows(panel, R.id.cell_location_led) + "\n");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			s.append("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
			// Only some dialogs have url_text. Without it, only the title is printed.
			View message = dialog.findViewById(R.id.url_text);
			if (message != null)
				s.append(": " + ((TextView) message).getText());
			s.append("\n");
		}
		return s.toString();
	}

	@Test
	public void start() {
		newProcess();
		ProfilesList activity = launch();
		batteryChanged(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
		System.out.print(screen(activity));
	}
}
