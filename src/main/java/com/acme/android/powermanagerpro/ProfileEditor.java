/*
 * Activity that edits one stored power profile, chosen by the "ID" extra of its launching intent.
 * onCreate copies the profile's name, description, trigger type and level and parsed value table
 * out of the database, and an expandable list adapter renders them as seven setting groups. A
 * click on a child row records its group, position and key, then opens a choice list, slider or
 * info dialog. The Ok handlers change the working fields and call update, which checks trigger
 * conflicts, writes the row back, resets the active profile through the bound service and
 * refreshes the clicked group. The database stays open from onCreate to onDestroy, and the service
 * is bound only between onResume and onPause.
 */
package com.acme.android.powermanagerpro;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.acme.android.powermanagerpro.service.RemoteServiceController;
import com.acme.android.powermanagerpro.settings.SoundAndDisplaySettings;

import java.util.Hashtable;

public class ProfileEditor extends ExpandableListActivity {
	public static final int DIALOG_SLIDER_BRIGHTNESS = 1;
	public static final int DIALOG_SLIDER_RINGER_VOLUME = 2;
	public static final int DIALOG_SLIDER_MEDIA_VOLUME = 3;
	
	/**
	 * Item 0 of every choice list; picking it makes the Ok handler remove the key from
	 * mProfileValues instead of storing 0.
	 */
	public static final int CHOICELIST_DIALOG_DO_NOT_CHANGE = 0;
	
	public static final int CHOICELIST_DIALOG_ENABLE = 1;
	public static final int CHOICELIST_DIALOG_DISABLE = 2;
	
	public static final int CHOICELIST_DIALOG_WAKE_TIMEOUT_10_SECS = 0;
	public static final int CHOICELIST_DIALOG_WAKE_TIMEOUT_30_SECS = 1;
	public static final int CHOICELIST_DIALOG_WAKE_TIMEOUT_1_MIN = 2;
	public static final int CHOICELIST_DIALOG_WAKE_TIMEOUT_2_MINS = 3;
	
	public static final int CHOICELIST_DIALOG_WAKE_KEYBOARD_5_SECS = 0;
	public static final int CHOICELIST_DIALOG_WAKE_KEYBOARD_ALWAYS = 1;

	/**
	 * Ringer and screen timeout choices start at 1 because index 0 of those lists is the item that
	 * removes the key.
	 */
	public static final int CHOICELIST_RINGER_MODE_NORMAL = 1;
	public static final int CHOICELIST_RINGER_MODE_SILENT = 2;
	public static final int CHOICELIST_RINGER_MODE_VIBRATE = 3;
	
	public static final int CHOICELIST_DIALOG_SCREEN_TIMEOUT_15_SECS = 1;
	public static final int CHOICELIST_DIALOG_SCREEN_TIMEOUT_30_SECS = 2;
	public static final int CHOICELIST_DIALOG_SCREEN_TIMEOUT_1_MIN = 3;
	public static final int CHOICELIST_DIALOG_SCREEN_TIMEOUT_2_MINS = 4;
	public static final int CHOICELIST_DIALOG_SCREEN_TIMEOUT_10_MINS = 5;
	public static final int CHOICELIST_DIALOG_SCREEN_TIMEOUT_NEVER_TIMEOUT = 6;

	/**
	 * Last saved trigger type and level. Cancel and a rejected update revert the working fields to
	 * these, and a successful write moves them forward.
	 */
	int mInitialTriggerType;
	int mInitialTriggerLevel;
	/**
	 * Working trigger values, shown by the adapter's trigger rows and written by update.
	 */
	int mTriggerType;
	int mTriggerLevel;
	/**
	 * Selected index in the open choice list dialog; read by its Ok handler.
	 */
	int mWhichButton;

	/**
	 * Set by onChildClick before any dialog opens, so later handlers know which key to change and
	 * which group to refresh.
	 */
	int mCurrentChildPosition;
	int mCurrentGroupPosition;
	String mCurrentKey;

	/**
	 * -1 when the intent carries no "ID" extra.
	 */
	long mRowId;

	LogManager mLogManager;
	PowerDbAdapter	mDbHelper;
	String mProfileName;
	String mProfileDescription;
	/**
	 * Setting key to integer: a choice list index, or a raw 0 to 255 value for screen_brightness.
	 * A missing key is shown as item 0 of the row's list.
	 */
	Hashtable<String, Integer> mProfileValues;
	RemoteServiceController mRemoteServiceController;

    MyExpandableListAdapter mAdapter;

    SoundAndDisplaySettings mSoundAndDisplaySettings;

    String mActivityLaunch = null;
    String mActivityOnReturn = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mLogManager = new LogManager(this, "activityLog.txt");

		// expecting Profile ID
		Intent i = getIntent();
		// -1 is passed straight to fetchProfile when the extra is missing.
		mRowId = i.getLongExtra("ID", -1);

		mDbHelper = new PowerDbAdapter(this);
		mDbHelper.open();
		
		// Values are read by fixed column index constants, and the cursor is closed once
		// everything needed has been copied into fields.
		Cursor profileCursor = mDbHelper.fetchProfile(mRowId);
		mProfileName = profileCursor.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME);
		setTitle(mProfileName);
		mProfileDescription = profileCursor.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_DESCRIPTION);
		mTriggerType = profileCursor.getInt(PowerDbAdapter.COLUMN_INDEX_PROFILE_TRIGGER_TYPE);
		mTriggerLevel = profileCursor.getInt(PowerDbAdapter.COLUMN_INDEX_PROFILE_TRIGGER_LEVEL);
		// The baseline starts equal to the stored values, so a trigger dialog with no change
		// triggers no write.
		mInitialTriggerType = mTriggerType;
		mInitialTriggerLevel = mTriggerLevel;
		
		String values = profileCursor.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_VALUES);
		// The stored values string is turned into the key to integer table that every row and
		// dialog reads and update serializes back.
		mProfileValues = PowerDbAdapter.valueStringToHashtable(values);
		
		if (Globals.mDeviceSDK > Globals.ANDROID_1_1 && !Globals.mWriteSecureSettings)
		{
			// do not present Location settings without WRITE_SECURE_SETTINGS
			mProfileValues.remove("network");
			mProfileValues.remove("gps");
		}
		profileCursor.close();

		// The adapter reads mProfileValues and the trigger fields when rows are drawn, so these
		// are loaded before it is attached.
		mAdapter = new MyExpandableListAdapter();
		setListAdapter(mAdapter);

		mSoundAndDisplaySettings = new SoundAndDisplaySettings(this);
		mRemoteServiceController = new RemoteServiceController(this);
		
		setContentView(R.layout.profile_editor_view);
		
		// if this is an AD supported version of the app inflate the AD layout and show.
		if (Globals.mVersionManager.getAdSupported())
		{
			ViewStub stub = (ViewStub)findViewById(R.id.profile_editor_stub);
			stub.inflate();
		}
    }

    public void onResume() {
    	super.onResume();
    	// Bound on each resume and unbound on each pause, so the service connection used by update
    	// exists only while the editor is in front.
    	mRemoteServiceController.bindWithService(Context.BIND_AUTO_CREATE);
    }

    public void onPause() {
    	super.onPause();
    	mRemoteServiceController.unbindWithService();
    }
    
    public void onDestroy() {
		// Closes the database opened in onCreate.
		mDbHelper.close();
		super.onDestroy();
    }

    /**
     * groups, children and childrenKeys are parallel: the group index picks the row, and the child
     * index picks the label and the hashtable key. The trigger rows have null keys because their
     * values live in separate columns, not in mProfileValues.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        // children[i] contains the children (String[]) for groups[i].
        final static int GROUP_POSITION_TRIGGER = 0;
        final static int GROUP_POSITION_STAY_AWAKE = 1;
        final static int GROUP_POSITION_SOUND = 2;
        final static int GROUP_POSITION_DISPLAY = 3;
        final static int GROUP_POSITION_WIRELESS = 4;
        final static int GROUP_POSITION_LOCATION = 5;
        final static int GROUP_POSITION_DATA_SYNC = 6;

        final static int CHILD_POSITION_TRIGGER_TYPE = 0;
    	final static int CHILD_POSITION_TRIGGER_LEVEL = 1;

        final static int CHILD_POSITION_WAKE_DURING_CALL_TIMEOUT = 0;
    	final static int CHILD_POSITION_WAKE_WHILE_KEYBOARD_OPEN_TIMEOUT = 1;

    	final static int CHILD_POSITION_RINGER_MODE = 0;

    	final static int CHILD_POSITION_BRIGHTNESS = 0;
    	final static int CHILD_POSITION_SCREEN_OFF_TIMEOUT = 1;

        final static int CHILD_POSITION_WIFI = 0;
    	final static int CHILD_POSITION_BLUETOOTH = 1;

        final static int CHILD_POSITION_NETWORK_LOCATION = 0;
    	final static int CHILD_POSITION_GPS_LOCATION = 1;

        final static int CHILD_POSITION_AUTO_SYNC = 0;

        private String[] groups = { "Trigger", "Stay awake", "Sound", "Display",
        		"Wireless", "Location", "Data synchronization" };
        
        private String[][] children = {
            { "Type", "Battery level <= %" },
            { "During call", "While keyboard open" },
            { "Ringer mode" },
            { "Brightness", "Screen timeout" },
            { "Wi-Fi", "Bluetooth" },
            { "Use wireless networks", "GPS satellites" },
            { "Auto-sync" },
        };

        /**
         * Keys into mProfileValues for each child row. The network and gps keys may already have
         * been removed in onCreate.
         */
        String[][] childrenKeys = {
            { null, null, },
            { "during_call_timeout", "while_keyboard_open"},
            { "mode_ringer" },
            { "screen_brightness", "screen_off_timeout" },
            { "wifi_on", "bluetooth_on" },
            { "network", "gps" },
            { "sync_auto" },
        };

        public Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        /**
         * A child's id is just its position inside its group.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return children[groupPosition].length;
        }

        /**
         * A new TextView is built on every call, and convertView is never reused. Rows are 64
         * pixels high, and text starts 36 pixels from the left.
         */
        public TextView getGroupView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 64);
            TextView textView = new TextView(ProfileEditor.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(36, 0, 0, 0);
            return textView;
        }

        /**
         * Inflates the child row layout and fills its name and value text views.
         */
        public View getChildView(String displayValue, String displayRealValue) {
        	View v = LayoutInflater.from(ProfileEditor.this).inflate(R.layout.profile_editor_child, null);
    		TextView textView = (TextView)v.findViewById(R.id.setting_name);
    		textView.setText(displayValue);
    		textView = (TextView)v.findViewById(R.id.setting_value);
    		textView.setText(displayRealValue);
            return v;
        }

        /**
         * Works out the value text for a row. Trigger rows read mTriggerType and mTriggerLevel.
         * Every other row takes the string array matching its dialog and indexes it with the
         * stored integer, falling back to item 0 when no value is stored.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
        	
    		String displayValue = null;
    		String displayRealValue = null;

    		displayValue = getChild(groupPosition, childPosition).toString();
    		if (groupPosition == GROUP_POSITION_TRIGGER)
    		{
        		if (childPosition == CHILD_POSITION_TRIGGER_TYPE)
        		{
        			// mTriggerType indexes TRIGGER_TYPES directly, the same array the trigger type
        			// dialog lists.
        			displayRealValue = Profile.TRIGGER_TYPES[mTriggerType];
        		}
        		else
        		{
        			displayRealValue = mTriggerLevel + "";
        			// TRIGGER_LEVEL_NONE is the "no level" marker set for non-battery triggers.
        			if (mTriggerLevel == Profile.TRIGGER_LEVEL_NONE) displayRealValue = "None";
        		}
    		}
    		else
			{
        		String key = childrenKeys[groupPosition][childPosition];
        		// Boolean items are the default and also serve Wireless, Location and Data sync;
        		// the branches below swap in other arrays.
        		String[] itemsArray = getResources().getStringArray(R.array.select_boolean_items);
        		if (groupPosition == GROUP_POSITION_STAY_AWAKE) 
        		{
        			if (childPosition == CHILD_POSITION_WAKE_DURING_CALL_TIMEOUT)
        				itemsArray = getResources().getStringArray(R.array.select_stay_awake_call_items);
        			else 
        				itemsArray = getResources().getStringArray(R.array.select_stay_awake_keyboard_items);
        		}
        		else if (groupPosition == GROUP_POSITION_SOUND) 
        		{
        			itemsArray = getResources().getStringArray(R.array.select_ringer_mode_items);
        		}
        		else if (groupPosition == GROUP_POSITION_DISPLAY) 
        		{
        			// Brightness keeps the boolean array only so that item 0 can be shown when no
        			// value is stored.
        			if (childPosition != CHILD_POSITION_BRIGHTNESS)
        				itemsArray = getResources().getStringArray(R.array.select_screen_timeout_items);
        		}

        		// Shown when the key is absent or null, for example wifi_on missing gives the
        		// first boolean item.
        		displayRealValue = itemsArray[0];
            	if (key != null && mProfileValues.containsKey(key)) 
            	{
            		if (groupPosition == GROUP_POSITION_DISPLAY && childPosition == CHILD_POSITION_BRIGHTNESS) 
            		{
            			// Brightness is shown as its raw number, for example a stored 128 shows
            			// "128".
            			displayRealValue = mProfileValues.get(key).toString();
            		}
            		else
            		{
	            		// A stored index picks the label, for example mode_ringer = 2 shows item 2
	            		// of the ringer array, which matches CHOICELIST_RINGER_MODE_SILENT.
	            		int itemIndex = mProfileValues.get(key);
		        		displayRealValue = itemsArray[itemIndex];
            		}
            	}
    		}
    		return getChildView(displayValue, displayRealValue);
        }

        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        public int getGroupCount() {
            return groups.length;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView textView = getGroupView();
            textView.setText(getGroup(groupPosition).toString());
            return textView;
        }
        /**
         * Every child returns true so that onChildClick receives clicks on all rows.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
        public boolean hasStableIds() {
            return true;
        }
        
    }
    
    /* launch a dialog
     * based upon the group/child position and
     * key. 
     * 
     * @see android.app.ExpandableListActivity#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
    		int childPosition, long id) {

		// Saved before any dialog is shown, because the dialog callbacks and update read these
		// fields after this method returns.
		mCurrentGroupPosition = groupPosition;
		mCurrentChildPosition = childPosition;
    	// Null for the two trigger rows.
    	mCurrentKey = mAdapter.childrenKeys[groupPosition][childPosition];
		
		// dialogs for functions not available in the standard AD supported version of the app
		if (!Globals.mVersionManager.isFullVersion())
		{
			// Outside the full version every child click ends here, and nothing is edited.
			unsupportedFunctionDialog();
			return true;
		}
		
		if (groupPosition == mAdapter.GROUP_POSITION_TRIGGER)
		{
			if (childPosition == mAdapter.CHILD_POSITION_TRIGGER_TYPE)
			{
				// Single choice list of trigger types, preselected at the current working type.
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.dialog_trigger_type_title)
						
						.setSingleChoiceItems(Profile.TRIGGER_TYPES, mTriggerType,
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
				                    // Only the working field changes while the user picks. Cancel
				                    // sets it back, and the Ok handler compares it against
				                    // mInitialTriggerType.
				                    mTriggerType = whichButton;
				               	}
						    }
						)
						.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// try setting the trigger type.  if it's successfully updated, update the object variable
									if (mTriggerType != mInitialTriggerType)
									{
										// not a battery level trigger, reset level to 'None'
										if (mTriggerType != Profile.TRIGGER_TYPE_BATTERY)
										{
											// Only battery triggers carry a level, so other types
											// get the "None" marker before the conflict check.
											mTriggerLevel = Profile.TRIGGER_LEVEL_NONE;
										}
										// true asks update to check that no other profile already
										// uses this type and level.
										update(true);
									}
								}
								}
						)
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// use original value
								mTriggerType = mInitialTriggerType;
							}
							}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// the back key cancels like the Cancel button
								mTriggerType = mInitialTriggerType;
							}
							}
						)
						.create()
						.show();
			}
			else	// childPosition == mAdapter.CHILD_POSITION_TRIGGER_LEVEL
			{
				// Slider start used when the level is "None".
				int level = 0;
				// 1 ticks the dialog's enable box, and 0 leaves it clear.
				int checked = 1;
				int sliderValue = mTriggerLevel;
				// TRIGGER_LEVEL_NONE (101) means "None". The slider starts at 0 with
				// its box unchecked instead of showing the out-of-range 101.
				if (mTriggerLevel == Profile.TRIGGER_LEVEL_NONE)
				{
					sliderValue = level;
					checked = 0;
				}
				// The level can only be edited for a battery trigger. Other types only get an
				// informational dialog.
				if (mTriggerType == Profile.TRIGGER_TYPE_BATTERY)
				{
					// The key argument is null here, unlike the brightness slider, which passes
					// mCurrentKey; the range is 0 to 100.
					DialogWithSlider dialog = new DialogWithSlider(this, R.string.dialog_trigger_level_title, null,
							checked, "Enable:", sliderValue, 0, 100);
					dialog.show();
				}
				else
				{
					// Non-battery triggers only get this title-only dialog, and nothing changes.
					new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_level)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// user clicked Ok
						}
					})
					.create()
					.show();
				}
			}
		}
		else if (groupPosition == mAdapter.GROUP_POSITION_STAY_AWAKE)
		{
			if (childPosition == mAdapter.CHILD_POSITION_WAKE_DURING_CALL_TIMEOUT)
			{
				// displayChoiceListDialog uses mCurrentKey, which was set above from this row.
				displayChoiceListDialog(R.string.dialog_stay_awake_during_call_title, R.array.select_stay_awake_call_items);
			}
			else // === CHILD_POSITION_WAKE_WHILE_KEYBOARD_OPEN_TIMEOUT
			{
				displayChoiceListDialog(R.string.dialog_stay_awake_while_keyboard_title, R.array.select_stay_awake_keyboard_items);
			}
		}
		else if (groupPosition == mAdapter.GROUP_POSITION_SOUND)
		{	// CHILD_POSITION_RINGER_MODE
			displayChoiceListDialog(R.string.dialog_ringer_mode_title, R.array.select_ringer_mode_items);
		}
		else if (groupPosition == mAdapter.GROUP_POSITION_DISPLAY)
		{
			if (childPosition == mAdapter.CHILD_POSITION_BRIGHTNESS)
			{
				// With no stored brightness the slider starts at the device's current brightness.
				int sliderValue = mSoundAndDisplaySettings.getCurrentBrightness();
				int checked = 0;
				if (mProfileValues.containsKey(mCurrentKey)) 
				{
					checked = 1;
					sliderValue = mProfileValues.get(mCurrentKey);
				}
				// Brightness uses a 0 to 255 slider. When the profile has no value yet, it starts
				// at the device's current brightness with its box unchecked.
				DialogWithSlider dialog = new DialogWithSlider(this, R.string.dialog_slider_brightness_title, mCurrentKey,
					checked, "Change:", sliderValue, 0, 255);
				dialog.show();
			}
			else // === CHILD_POSITION_SCREEN_OFF_TIMEOUT
			{
				displayChoiceListDialog(R.string.dialog_screen_timeout_title, R.array.select_screen_timeout_items);
			}
		}
		else if (groupPosition == mAdapter.GROUP_POSITION_WIRELESS)
		{
			if (childPosition == mAdapter.CHILD_POSITION_WIFI) // CHILD_POSITION_WIFI
			{
				displayChoiceListDialog(R.string.dialog_wifi_title, R.array.select_boolean_items);
			}
			else // === CHILD_POSITION_BLUETOOTH
			{
				displayChoiceListDialog(R.string.dialog_bluetooth_title, R.array.select_boolean_items);
			}
		}
		else if (groupPosition == mAdapter.GROUP_POSITION_LOCATION)
		{
			// Same condition under which onCreate removed the network and gps keys, so these rows
			// would always show item 0.
			if (Globals.mDeviceSDK > Globals.ANDROID_1_1 && !Globals.mWriteSecureSettings)
			{
				// location settings not supported without WRITE_SECURE_SETTINGS
			    LayoutInflater factory = LayoutInflater.from(this);
			    final View url_dialog = factory.inflate(
			        R.layout.dialog_with_url, null);
			    TextView message = (TextView)url_dialog.findViewById(R.id.url_text);
			    String dialogText = getText(R.string.dialog_unsupported_location_setting_text).toString();
			    message.setText(dialogText);

				TextView textView = (TextView) url_dialog.findViewById(R.id.url);
        		// Turns web addresses in the url text view into clickable links.
        		Linkify.addLinks(textView, Linkify.WEB_URLS);
            
                new AlertDialog.Builder(this)
                	.setTitle(R.string.dialog_unsupported_title)
                    .setView(url_dialog)
				    .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		return;
				    	}
				   	})
					.create()
					.show();
			}
			else
			{
				if (childPosition == mAdapter.CHILD_POSITION_NETWORK_LOCATION)
					displayChoiceListDialog(R.string.dialog_location_wireless_title, R.array.select_boolean_items);
				else
					displayChoiceListDialog(R.string.dialog_location_gps_title, R.array.select_boolean_items);
			}
		}
		else if (groupPosition == mAdapter.GROUP_POSITION_DATA_SYNC)
		{
			displayChoiceListDialog(R.string.dialog_auto_sync_title, R.array.select_boolean_items);
		}
		
		// The click is always consumed, including the unsupported and info cases.
		return true;
    }
    
    /**
     * Same url layout as the location notice, but the link view is emptied. The positive button
     * opens a market search intent for this package, and Cancel just closes the dialog.
     */
    private void unsupportedFunctionDialog() {
	    LayoutInflater factory = LayoutInflater.from(this);
	    final View url_dialog = factory.inflate(
	        R.layout.dialog_with_url, null);
	    TextView message = (TextView)url_dialog.findViewById(R.id.url_text);
	    String dialogText = getText(R.string.dialog_unsupported_function_text).toString();
	    message.setText(dialogText);

	    TextView textView = (TextView) url_dialog.findViewById(R.id.url);
		textView.setText("");
    
        new AlertDialog.Builder(this)
        	.setTitle(R.string.dialog_unsupported_title)
            .setView(url_dialog)
		    .setPositiveButton(R.string.dialog_market, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.acme.android.powermanagerpro"));
		    		startActivity(i);
		    	}
		   	})
		    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		return;
		    	}
		   	})
			.create()
			.show();
    }
    
    /**
     * Preselects the stored index, or 0 when the key is absent, and seeds mWhichButton with it so
     * that Ok without a new pick rewrites the same choice. Only mWhichButton changes while the
     * user picks, so Cancel leaves the profile untouched.
     */
    void displayChoiceListDialog(int titleResId, int choiceItemsResId)
    {
    	int currentItem = 0;
    	if (mProfileValues.containsKey(mCurrentKey)) 
    	{
    		currentItem = mProfileValues.get(mCurrentKey);
    	}
    	// start from the preselected item so Ok without a new choice keeps it
    	mWhichButton = currentItem;
    	
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.arrow_down_float)
		.setTitle(titleResId)
		
		.setSingleChoiceItems(choiceItemsResId, currentItem,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mWhichButton = whichButton;
				}
		    }
		)
		.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// For example, picking item 2 for mode_ringer stores 2, and picking item 0
					// removes mode_ringer so the row falls back to item 0. update(false) then
					// saves without the trigger check.
					if (mWhichButton == 0) removeValueFromHashtable(mCurrentKey);
					else updateValueInHashtable(mCurrentKey, mWhichButton);
					update(false);
				}
				}
		)
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// use original value by doing nothing here
			}
		}
		)
		.create()
		.show();
    }
    
	public void removeValueFromHashtable(String key)
	{
		mProfileValues.remove(key);
	}

	public void updateValueInHashtable(String key, Integer value)
	{
		mProfileValues.put(key, value);
	}

	/**
	 * Persists the working fields. With checkTriggerDefinition set and a real trigger type, it
	 * first looks for another profile with the same type and level: a clash for a non-battery type
	 * reverts and aborts, and a clash for a battery type moves to the first free level.
	 */
	public void update(boolean checkTriggerDefinition)
	{
		ExpandableListView lv = getExpandableListView();
		// when updating the trigger make sure it doesn't conflict with another profile
		if (checkTriggerDefinition && mTriggerType != Profile.TRIGGER_TYPE_NONE)
		{
	    	// Asks the database whether a profile with this trigger type and level already exists.
	    	if (mDbHelper.profileTypeAndLevelExists(mTriggerType, mTriggerLevel)) 
	    	{
	    		// A non-battery trigger can't be moved to another level, so the change is rejected
	    		// and nothing is written.
	    		if (mTriggerType != Profile.TRIGGER_TYPE_BATTERY)
	    		{
	    			new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.alert_dialog_icon)
	    			.setTitle(R.string.dialog_trigger_not_unique)
	    			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					// user clicked Ok
	    				}
	    			})
	    			.create()
	    			.show();
	    			
	    			// Collapsing and expanding the trigger group rebuilds its child views, so the rows
	    			// show the reverted type and level again.
	    			mTriggerType = mInitialTriggerType;
	    			mTriggerLevel = mInitialTriggerLevel;
	    			// Collapsing and expanding the trigger group redraws its rows with the
	    			// reverted values.
	    			lv.collapseGroup(mAdapter.GROUP_POSITION_TRIGGER);
	    			lv.expandGroup(mAdapter.GROUP_POSITION_TRIGGER);
	    			return;
	    		}
	    		
				// find a battery level that's free
				int level;
				// Scans levels upward from 0 and stops at the first one no profile uses. For
				// example, if 0 and 1 are taken, the loop breaks with level 2. Reaching
				// TRIGGER_LEVEL_NONE means every level from 0 to 100 is taken.
				for(level=0; level != Profile.TRIGGER_LEVEL_NONE; level++)
				{
			    	if (!mDbHelper.profileTypeAndLevelExists(mTriggerType, level)) break; 
				}
				if (level != Profile.TRIGGER_LEVEL_NONE)
				{
		    		// The free level replaces the requested one. The notice dialog does not block,
		    		// so the write below runs at once with this level.
		    		mTriggerLevel = level;
		    		new AlertDialog.Builder(this)
		    		.setIcon(R.drawable.alert_dialog_icon)
		    		.setTitle(R.string.dialog_battery_trigger_not_unique)
		    		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				// user clicked Ok
		    			}
		    		})
		    		.create()
		    		.show();
				}
				else
				{
					// No free battery level: returns without writing, and the working fields keep
					// the edited type.
					return;
				}
	    	}
		}
		
		// Writes every column at once, serializing the hashtable back into the values string.
		if (!mDbHelper.updateProfile(mRowId, mProfileName, mProfileDescription,
				mTriggerType, mTriggerLevel, PowerDbAdapter.hashtableToValueString(mProfileValues))) 
		{
			// On failure the error is only logged. The edited in-memory values stay, and the
			// baseline is not moved.
			mLogManager.write("Unable to update profile - rowid = " + mRowId);
		}
		else
		{
			// The baseline moves only after a successful write, so a later Cancel reverts to what
			// is stored.
			mInitialTriggerType = mTriggerType;
			mInitialTriggerLevel = mTriggerLevel;
			// Asks the bound service to reset its active profile after the stored profile changes.
			mRemoteServiceController.resetActiveProfile();
			// Redraws the group that was clicked so its rows show the saved values.
			lv.collapseGroup(mCurrentGroupPosition);
			lv.expandGroup(mCurrentGroupPosition);
		}
	}
}
