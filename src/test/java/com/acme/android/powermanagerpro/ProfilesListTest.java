package com.acme.android.powermanagerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilesListTest {

	@Before
	public void newProcess() {
		Start.newProcess();
	}

	@Test
	public void firstRunListsSampleProfilesWelcomesAndShowsTheBattery() {
		ProfilesList activity = Start.launch();
		Start.batteryChanged(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);

		assertEquals("Power Manager v1.0", activity.getTitle().toString());
		List<String[]> rows = Start.rows(activity);
		assertEquals(6, rows.size());
		assertArrayEquals(new String[] { "Battery powered", "(Battery)", "*", "Dim screen" }, rows.get(0));
		assertArrayEquals(new String[] { "Low battery", "(Battery<=30)", "", "Dim screen and turn off wifi, bluetooth" }, rows.get(1));
		assertEquals("(A/C)", rows.get(2)[1]);
		assertEquals("(USB)", rows.get(3)[1]);
		assertEquals("Initial settings", rows.get(5)[0]);

		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals("Welcome", shadowOf(welcome).getTitle().toString());
		assertTrue(activity.mRemoteServiceController.getMonitorEnabled());

		TextView level = (TextView) activity.findViewById(R.id.battery_level_text);
		assertEquals("045", level.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.solid_yellow), level.getCurrentTextColor());
		assertEquals("Good", ((TextView) activity.findViewById(R.id.battery_health_text)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.monitor_led).getVisibility());
	}
}
