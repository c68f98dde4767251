/*
 * Drives ProfileEditor through its list rows and the dialogs they open. It checks the values
 * shown, the stored profile row, and side effects such as the ringer mode and the service binding.
 * tap clicks a child row and returns the newest dialog, choose and slide answer that dialog and
 * press OK, and stored reads the type, level and values columns straight from the database.
 * Profile ids 1, 3 and 5 are the battery, A/C and no-trigger profiles that each fresh start
 * provides.
 */
package com.acme.android.powermanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.acme.android.powermanagerpro.service.RemoteServiceController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditorTest {

	Application app;

	@Before
	public void newProcess() {
		// Each test starts from a fresh process state so that edits made by one test do not reach
		// the next.
		Start.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/** The editor as ProfilesList opens it, after the main screen has set the app up. */
	static ProfileEditor edit(long id) {
		Start.launch();
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ProfileEditor.class.getName())
				.putExtra("ID", id);
		ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, intent).setup().get();
		// Runs the work queued by setup, so the editor's rows are filled before anything is
		// asserted.
		Start.idle();
		return editor;
	}

	static String value(ProfileEditor editor, int group, int child) {
		// Passing a null convertView builds a new row, whose value text is what the user would
		// see.
		View row = editor.mAdapter.getChildView(group, child, false, null, null);
		return ((TextView) row.findViewById(R.id.setting_value)).getText().toString();
	}

	static AlertDialog tap(ProfileEditor editor, int group, int child) {
		// The child index doubles as the row id.
		editor.onChildClick(editor.getExpandableListView(), null, group, child, child);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		// Selecting an item alone saves nothing; only the OK button does.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
	}

	static void slide(AlertDialog dialog, boolean checked, int value) {
		((CheckBox) dialog.findViewById(R.id.dialog_slider_checkbox)).setChecked(checked);
		((SeekBar) dialog.findViewById(R.id.dialog_slider_seek)).setProgress(value);
		// The raw bar position is set here; the asserts below show these sliders start at 0, so 15
		// stays 15 and 200 stays 200.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** The stored profile row: type, level and values. */
	static String stored(long id) {
		Cursor c = Globals.mDbHelper.fetchProfile(id);
		// Columns 5, 6 and 7 are trigger type, trigger level and the value string.
		String s = c.getInt(5) + " " + c.getInt(6) + " " + c.getString(7);
		c.close();
		return s;
	}

	@Test
	public void showsTheSevenGroupsWithTheProfilesValues() {
		ProfileEditor editor = edit(1);
		assertEquals("Battery powered", editor.getTitle().toString());
		// Seven setting groups are shown, and the last is data synchronization.
		assertEquals(7, editor.mAdapter.getGroupCount());
		assertEquals("Data synchronization", editor.mAdapter.getGroup(6));
		// One row of expected text per group, one entry per child.
		String[][] values = {
			{ "Battery", "None" },
			{ "1 minute", "5 seconds" },
			{ "Do not change" },
			{ "63", "1 minute" },
			{ "Do not change", "Do not change" },
			{ "Do not change", "Do not change" },	// gps and network are dropped without the permission
			{ "Do not change" },
		};
		for (int group = 0; group < values.length; group++)
			for (int child = 0; child < values[group].length; child++)
				assertEquals(values[group][child], value(editor, group, child));
	}

	@Test
	public void triggerTypeClashIsRevertedOrMovedToAFreeBatteryLevel() {
		ProfileEditor editor = edit(5);		// Browsing mode, no trigger
		AlertDialog dialog = tap(editor, 0, 0);
		// The A/C type is already used by another profile, so the clash dialog appears.
		choose(dialog, Profile.TRIGGER_TYPE_AC);
		assertEquals(app.getString(R.string.dialog_trigger_not_unique), title(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("None", value(editor, 0, 0));
		// After the clash the type stays 0 and the level stays 101, the no-level value.
		assertTrue(stored(5).startsWith("0 101 "));

		// Battery clashes too, but is moved instead of reverted.
		choose(tap(editor, 0, 0), Profile.TRIGGER_TYPE_BATTERY);
		assertEquals(app.getString(R.string.dialog_battery_trigger_not_unique), title(ShadowAlertDialog.getLatestAlertDialog()));
		// Type 1 is saved with level 0, the level no other battery profile uses.
		assertTrue(stored(5).startsWith("1 0 "));

		choose(tap(editor, 0, 0), Profile.TRIGGER_TYPE_NONE);
		// Choosing none restores type 0 and level 101.
		assertTrue(stored(5).startsWith("0 101 "));

		AlertDialog cancelled = tap(editor, 0, 0);		// Cancel keeps the saved type for later saves
		shadowOf(cancelled).clickOnItem(Profile.TRIGGER_TYPE_AC);
		cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// This unrelated save would write the A/C type if the cancelled choice had stayed in the
		// editor.
		choose(tap(editor, 2, 0), ProfileEditor.CHOICELIST_RINGER_MODE_VIBRATE);
		assertTrue(stored(5).startsWith("0 101 "));
		cancelled = tap(editor, 0, 0);		// and so does the back key
		shadowOf(cancelled).clickOnItem(Profile.TRIGGER_TYPE_AC);
		cancelled.cancel();
		choose(tap(editor, 2, 0), ProfileEditor.CHOICELIST_RINGER_MODE_NORMAL);
		assertTrue(stored(5).startsWith("0 101 "));
	}

	@Test
	public void batteryLevelsAllTakenSavesNothing() {
		ProfileEditor editor = edit(5);
		// Giving one battery profile each level from 0 to 100 leaves no free level to move to.
		for (int level = 0; level <= 100; level++) {
			long id = Globals.mDbHelper.createProfile("Level " + level, "");
			Globals.mDbHelper.updateProfile(id, null, null, Profile.TRIGGER_TYPE_BATTERY, level, null);
		}
		choose(tap(editor, 0, 0), Profile.TRIGGER_TYPE_BATTERY);
		// With every level taken, nothing is saved and profile 5 keeps type 0 and level 101.
		assertTrue(stored(5).startsWith("0 101 "));
	}

	@Test
	public void triggerLevelSliderSetsOrClearsTheLevel() {
		ProfileEditor editor = edit(1);		// Battery powered, no level
		AlertDialog slider = tap(editor, 0, 1);
		assertEquals("Battery level <= %", title(slider));
		assertFalse(((CheckBox) slider.findViewById(R.id.dialog_slider_checkbox)).isChecked());
		// With no level, the box is clear and the slider shows 0.
		assertEquals("0", ((TextView) slider.findViewById(R.id.dialog_slider_progress)).getText().toString());
		slide(slider, true, 15);
		// Ticking the box at 15 saves type 1 with level 15.
		assertTrue(stored(1).startsWith("1 15 "));
		assertEquals("15", value(editor, 0, 1));

		AlertDialog unchanged = tap(editor, 0, 1);		// OK untouched: no save, no clash dialog
		unchanged.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
		assertTrue(stored(1).startsWith("1 15 "));
		assertSame(unchanged, ShadowAlertDialog.getLatestAlertDialog());

		slide(tap(editor, 0, 1), false, 40);
		// Clearing the box saves 101 even though the slider was at 40, and the row then reads
		// None.
		assertTrue(stored(1).startsWith("1 101 "));
		assertEquals("None", value(editor, 0, 1));

		editor = edit(3);		// A/C powered: no level to set
		// For an A/C profile the level row opens a different dialog.
		assertEquals(app.getString(R.string.dialog_level), title(tap(editor, 0, 1)));
	}

	@Test
	public void choiceListSavesTheIndexRemovesItemZeroAndReappliesTheActiveProfile() {
		ProfileEditor editor = edit(1);
		// A 45% discharging reading makes profile 1 the active one, so saving it applies its
		// settings right away.
		Start.batteryChanged(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		AlertDialog ringer = tap(editor, 2, 0);
		assertEquals("Ringer mode", title(ringer));
		choose(ringer, ProfileEditor.CHOICELIST_RINGER_MODE_VIBRATE);
		// The vibrate choice is stored as index 3, and the device ringer switches at once because
		// the edited profile is active.
		assertTrue(stored(1).contains("mode_ringer=3"));
		assertEquals("Vibrate", value(editor, 2, 0));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		choose(tap(editor, 2, 0), ProfileEditor.CHOICELIST_DIALOG_DO_NOT_CHANGE);
		// Choosing do-not-change removes the key instead of storing an index.
		assertFalse(stored(1).contains("mode_ringer"));

		choose(tap(editor, 3, 1), ProfileEditor.CHOICELIST_DIALOG_SCREEN_TIMEOUT_NEVER_TIMEOUT);
		// The never-timeout choice is stored as index 6.
		assertTrue(stored(1).contains("screen_off_timeout=6"));
		choose(tap(editor, 6, 0), ProfileEditor.CHOICELIST_DIALOG_ENABLE);
		assertTrue(stored(1).contains("sync_auto=1"));
	}

	@Test
	public void brightnessSliderStoresOrRemovesTheValue() {
		ProfileEditor editor = edit(1);
		AlertDialog slider = tap(editor, 3, 0);
		assertEquals("Brightness", title(slider));
		// The slider opens at profile 1's stored brightness.
		assertEquals("63", ((TextView) slider.findViewById(R.id.dialog_slider_progress)).getText().toString());
		slide(slider, true, 200);
		assertTrue(stored(1).contains("screen_brightness=200"));

		slide(tap(editor, 3, 0), false, 200);
		assertFalse(stored(1).contains("screen_brightness"));
	}

	@Test
	public void pausedEditorLetsGoOfTheServiceUntilItResumes() {
		Start.launch();
		ActivityController<ProfileEditor> screen = Robolectric.buildActivity(ProfileEditor.class,
				new Intent().setClassName(app, ProfileEditor.class.getName()).putExtra("ID", 1L)).setup();
		Start.idle();
		RemoteServiceController service = screen.get().mRemoteServiceController;
		assertTrue(service.isServiceBound());
		// Pausing unbinds the service.
		screen.pause();
		assertFalse(service.isServiceBound());
		screen.resume();
		Start.idle();
		// Resuming binds it again once the queued work has run.
		assertTrue(service.isServiceBound());
	}

	@Test
	public void locationRowsExplainWhyTheyAreUnsupported() {
		ProfileEditor editor = edit(3);
		// Group 5, child 1 is a location row on profile 3.
		AlertDialog dialog = tap(editor, 5, 1);
		assertEquals("Not supported", title(dialog));
		assertEquals(app.getString(R.string.dialog_unsupported_location_setting_text),
				((TextView) dialog.findViewById(R.id.url_text)).getText().toString());
	}

	@Test
	public void brightnessReachesTheScreenThroughBrightnessActivity() {
		ProfilesList list = Start.launch();
		// Clicks list position 2, whose row id is 3.
		list.getListView().performItemClick(null, 2, 3);	// A/C powered, brightness 192
		Intent intent;
		// Skips the other screens started before the brightness one.
		do {
			intent = shadowOf(app).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(BrightnessActivity.class.getName()));
		// Brightness 192 out of 255 is passed as a fraction, about 0.753.
		assertEquals(192 / 255f, intent.getFloatExtra("Brightness", 0), 0.001);

		BrightnessActivity brightness = Robolectric.buildActivity(BrightnessActivity.class, intent).setup().get();
		WindowManager.LayoutParams lp = brightness.getWindow().getAttributes();
		assertEquals(192 / 255f, lp.screenBrightness, 0.001);
		// The activity only sets the window brightness and then finishes.
		assertTrue(brightness.isFinishing());
	}
}
