/*
 * Shows the saved power profiles as a list, with a touch-sensitive status panel above it for
 * battery level and health and for indicators of the monitor, Wi-Fi, Bluetooth, GPS, network
 * location and 2G/3G state. onCreate sets up Globals, the title and install checks. A shortcut
 * launch applies one profile and finishes early; otherwise it starts and binds the remote service,
 * sets the layout and binds the profile cursor to the list. All panel drawing runs in mHandler on
 * MSG_UPDATE_SCREEN, reading the service controller and SystemSettings. Options and context menus
 * both go through processMenuItem, which stores the target row id in a field before showDialog.
 * onPrepareDialog and the dialog buttons then read that field.
 */
package com.acme.android.powermanagerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.acme.android.powermanagerpro.service.RemoteServiceController;
import com.acme.android.powermanagerpro.settings.SystemSettings;
import com.acme.android.powermanagerpro.util.VersionManager;
import com.acme.android.powermanagerpro.util.Welcome;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProfilesList extends ListActivity {

	/**
	 * Request code for the phone settings screen opened from the 2G/3G panel button.
	 * onActivityResult shows a toast when that screen returns.
	 */
	private final static int REQUEST_UPDATE_NETWORK					= 1;

	/**
	 * Shares one id space with the other DIALOG_ constants below, because onCreateDialog switches
	 * on all of them together, so its value must not repeat any of theirs.
	 */
	public static final int DIALOG_WELCOME							= 8;

	/**
	 * The options menu and the row context menu both use these ids, and processMenuItem switches
	 * on them, so every value must be distinct.
	 */
	static final int MENU_ITEM_DELETE								= Menu.FIRST;
	static final int MENU_ITEM_INSERT								= Menu.FIRST + 1;
	static final int MENU_ITEM_EDIT									= Menu.FIRST + 2;
	static final int MENU_ITEM_SHORTCUT								= Menu.FIRST + 3;
	static final int MENU_ITEM_STATISTICS							= Menu.FIRST + 4;
	static final int MENU_ITEM_STATISTICS_WRITECSV					= Menu.FIRST + 5;
	static final int MENU_ITEM_STATISTICS_ERASE						= Menu.FIRST + 6;
	static final int MENU_ITEM_BATTERY_INFO							= Menu.FIRST + 7;
	static final int MENU_ITEM_PREFERENCES							= Menu.FIRST + 8;
	static final int MENU_ITEM_MORE_APPS							= Menu.FIRST + 9;
	static final int MENU_ITEM_CHECK_FOR_UPDATES					= Menu.FIRST + 10;
	static final int MENU_ITEM_WELCOME								= Menu.FIRST + 11;
	static final int MENU_ITEM_BUY									= Menu.FIRST + 12;
	static final int MENU_ITEM_HELP									= Menu.FIRST + 13;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. They must stay
	 * unique together with DIALOG_WELCOME.
	 */
	static final int DIALOG_PROFILE_EDIT							= 1;
	static final int DIALOG_PROFILE_INSERT							= 2;
	static final int DIALOG_PROFILE_DELETE							= 3;
	static final int DIALOG_STATISTICS_ERASE						= 4;
	static final int DIALOG_SHORTCUT_CREATE							= 5;
	static final int DIALOG_HELP									= 6;
	static final int DIALOG_UPDATE									= 7;
	static final int DIALOG_VERSION_CONFLICT						= 10;
	static final int DIALOG_UPGRADE									= 11;
	static final int DIALOG_UNSUPPORTED_FUNCTION					= 12;	
	
	/**
	 * Values for mMenuState, which records whether the edit, delete and shortcut items are
	 * currently in the options menu.
	 */
	private static final int MENU_STATE_INSERT						= 0;
	private static final int MENU_STATE_EDIT						= 1;
	
	/**
	 * Codes understood by mHandler. They are public so code holding the handler from getMsgHandler
	 * can post them.
	 */
	public static final int MSG_UPDATE_SCREEN						= 1;
	public static final int MSG_TOAST								= 2;
	public static final int MSG_SET_MONITOR_ENABLED					= 3;
	public static final int MSG_SHOW_UPDATE_DIALOG					= 4;
	public static final int MSG_FINISH								= 5;
	
	/**
	 * Hit rectangles in the panel image's own touch coordinates. Each button covers X up to
	 * X+BUTTON_WIDTH and Y up to Y+BUTTON_HEIGHT, with lower bounds inclusive and upper bounds
	 * exclusive. For example, a touch at (120, 70) is a monitor press, because 99 <= 120 < 159 and
	 * 52 <= 70 < 94.
	 */
	static final int MONITOR_BUTTON_X								= 99;
	static final int MONITOR_BUTTON_Y								= 52;
	static final int WIFI_BUTTON_X									= 175;
	static final int WIFI_BUTTON_Y									= 6;
	static final int GPS_BUTTON_X									= 250;
	static final int GPS_BUTTON_Y									= 52;
	static final int NETWORK_2G_3G_BUTTON_X							= 99;
	static final int NETWORK_2G_3G_BUTTON_Y							= 6;	
	static final int CELL_LOCATION_BUTTON_X							= 250;
	static final int CELL_LOCATION_BUTTON_Y							= 6;	
	static final int BLUETOOTH_BUTTON_X								= 175;
	static final int BLUETOOTH_BUTTON_Y								= 52;	
	static final int BUTTON_WIDTH									= 60;
	static final int BUTTON_HEIGHT									= 42;
	
	/**
	 * Color bands for the battery level text: below 33 is red, 33 to 65 is yellow, and 66 or more
	 * is green.
	 */
	static final int LOW_BATTERY									= 33;
	static final int MED_BATTERY									= 66;

	/**
	 * Set to MENU_STATE_INSERT when the options menu is built. onPrepareOptionsMenu flips it as it
	 * adds or removes the row-specific items, so each set is added or removed only once per
	 * change.
	 */
	int						mMenuState;
	
	ProgressDialog			mProgressDialog;	

	EditText				mShortcutEditTextView;
	
	/**
	 * Row ids that the edit, shortcut and delete dialogs act on. processMenuItem sets them before
	 * showDialog, and onPrepareDialog and the dialog buttons read them. onSaveInstanceState keeps
	 * them so a dialog shown again after recreation still acts on the same row. -1 in mEditRowId
	 * marks an insert.
	 */
	long					mEditRowId;
	long					mDeleteRowId;

	/**
	 * Carried across recreation through the instance-state bundle together with the row ids.
	 */
	String					mLatestVersionName;

	View					mShortcutDialogTextEntryView;
	View					mEditDialogTextEntryView;
	View					mInsertDialogTextEntryView;
	
	Context					mContext;
	
	/**
	 * The component of the launching intent. Shortcut intents target it, so a shortcut reopens
	 * this activity carrying a profile id.
	 */
	ComponentName			mComponent;
	/**
	 * Its bitmap becomes the launcher icon of shortcuts created here.
	 */
	BitmapDrawable			mIconDrawable;
	
	Cursor					mCursor;
		
	SimpleCursorAdapter		mListAdapter;

    /**
     * Resolved color ints cached in onCreate, so each panel refresh does not look them up again.
     */
    int						mSolidRed;
    int						mSolidGreen;
    int						mSolidYellow;

	TextView				mBatteryLevelText;
	TextView				mBatteryHealthText;
	
	ImageView				mPanelImage, mPanelExtendedImage;
	ImageView				mMonitorLedImage, mWifiLedImage, mGpsLedImage;
	ImageView				mNetworkKnobImage, mCellLocationLedImage, mBluetoothLedImage; 
	
	/**
	 * The last data connection state reported by the phone listener. Each change also queues a
	 * panel refresh.
	 */
	int						mPhoneDataConnectionState;
		
	LogManager				mLogManager;
	
	SystemSettings			mSystemSettings;
		
	//----------------------------------------------------------------
	// Remote service stuff
	//----------------------------------------------------------------

	RemoteServiceController	mRemoteServiceController = null;
	
	/**
	 * True while a Wi-Fi or Bluetooth switch-on started from the panel is pending. While set, taps
	 * on that button are ignored and refreshes leave its yellow LED alone. The "wifi_on" or
	 * "bluetooth_on" status message clears it.
	 */
	boolean					mWifiEnabling = false;
	boolean					mBluetoothEnabling = false;
	
	/** Called when the activity is first created. */
   @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// Cleared at every creation. The shortcut path and MSG_FINISH set it when finishing, and
		// onRestart reads it.
		Globals.mFinishing = false;
		
		mSystemSettings = new SystemSettings(this);
		// Must run before any use of Globals below: the package manager, resources, version
		// manager and database helper all come from it.
		Globals.setup(this, mSystemSettings);

		mContext = this;
    	mLogManager = new LogManager(this, "activityLog.txt");

        try {
        	Globals.mPackageInfo = Globals.mPackageManager.getPackageInfo( Globals.PACKAGE_NAME, 0);
		} 
        catch (Exception e) { }	 // should never really happen

		// Title is the app name, then " AD" or " TRIAL" for trial builds, then " v" and the
		// version name. For example, a trial build without ads at version 2.0 shows "<app name>
		// TRIAL v2.0".
		String version = Globals.mRes.getString(R.string.app_name);
		if (VersionManager.TRIAL_VERSION) {
			if (Globals.mVersionManager.getAdSupported())
				version += " AD";
			else
				version += " TRIAL";				
		}
		
		version += " v" + Globals.mPackageInfo.versionName;
		Log.i("PowerManager", "Version=" + version);
		setTitle(version);

    	// Check to see if both the trial and full versions are installed at the
    	// same time.  If so, then force the user to uninstall one version
		if (VersionManager.TRIAL_VERSION) {
			// getPackageInfo throws when the package is absent, so found becomes true only if the
			// other package is installed. Returning here skips the service, the layout and the
			// list, leaving only the dialog, whose buttons finish the activity.
			boolean found = false;
			try {
				Globals.mPackageManager.getPackageInfo("com.acme.android.powermanagerpro", 0);
				found = true;
			} catch (Exception e) {}
			if (found) {
				showDialog(DIALOG_VERSION_CONFLICT);
				return;
			}
		}
       	else {
			// Same probe for the full build, checking the other package name. If it is present,
			// the upgrade dialog is shown instead and nothing else is set up.
			boolean found = false;
			try {
				Globals.mPackageManager.getPackageInfo("com.acme.android.powermanager", 0);
				found = true;
			} catch (Exception e) {}
			if (found) {
				showDialog(DIALOG_UPGRADE);
				return;
			}
    	}

		// Restore any information that may have been stored if the activity 
		// was killed during its lifecycle
		//
        if (savedInstanceState != null) {
        	// Each key is checked separately. A missing key leaves the field at its default of 0
        	// or null.
        	if (savedInstanceState.containsKey("mEditRowId")) {
        		mEditRowId = savedInstanceState.getLong("mEditRowId");
        	}
        	if (savedInstanceState.containsKey("mDeleteRowId")) {
        		mDeleteRowId = savedInstanceState.getLong("mDeleteRowId");
        	}
        	if (savedInstanceState.containsKey("mLatestVersionName")) {
        		mLatestVersionName = savedInstanceState.getString("mLatestVersionName");
        	}
        }
		
    	//--------------------------------------------------------------------------
    	// Run the shortcut if there was one
    	//--------------------------------------------------------------------------
        
        long rowId;
        
    	Intent intent = getIntent();
    	mComponent = intent.getComponent();
    	// -1 means an ordinary launch. Shortcut intents built by the shortcut dialog carry the
    	// profile row id under "ID".
    	rowId = intent.getLongExtra("ID", -1);
    	
    	// check the trial period
    	if (Globals.mVersionManager.checkTrialPeriod(Globals.mDbHelper)) {    
			// The message is queued, so the handler sees it only after onCreate has created the
			// service controller. The handler needs that controller for every code except
			// MSG_FINISH.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_UPDATE_DIALOG));
    	}
    	else if (rowId != -1) {
			// An id that was deleted after the shortcut was made has no row, and nothing is applied.
			Cursor c = Globals.mDbHelper.fetchProfile(rowId);
			if (c.getCount() > 0) {
				String profileName = c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME);
				mLogManager.write("applying profile from shortcut: " + profileName);
				Profile.apply(this, mSystemSettings, profileName, c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_VALUES));
			}
			c.close();
			
			// A shortcut launch never shows the list. On BASE and BASE_1_1 it finishes at once. On
			// later SDKs it posts MSG_FINISH, so finish happens after onCreate returns. Both
			// branches return before the service is started.
			switch (Globals.mDeviceSDK) {
			case Build.VERSION_CODES.BASE:
			case Build.VERSION_CODES.BASE_1_1:				
				Globals.mFinishing = true;
				finish();
				return;
			default:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH));
				return;
			}
		}    	

    	// start the remote service
		mRemoteServiceController = new RemoteServiceController(this);
		mRemoteServiceController.startService();
		mRemoteServiceController.bindWithService(Context.BIND_AUTO_CREATE);			

		// The PhoneStateListener updates our EDGE/3G knob
		mSystemSettings.getTelehonySettings().registerListener(new PhoneStateListener() {			
			@Override
			public void onDataConnectionStateChanged(int state) {
				mPhoneDataConnectionState = state;
				updateStatusPanel();
			}
    	}, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);


    	//--------------------------------------------------------------------------
    	// Create the list adapter for displaying the string array that has all
    	// of our profiles.
    	//--------------------------------------------------------------------------

    	setContentView(R.layout.profiles_list_view);

		mSolidRed = getResources().getColor(R.color.solid_red);
		mSolidYellow = getResources().getColor(R.color.solid_yellow);
		mSolidGreen = getResources().getColor(R.color.solid_green);		

    	mIconDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.battery_icon_48x48);
    	
		// Has to follow setContentView, because it looks up the panel views. It also assigns
		// mPanelExtendedImage, which the orientation check just below uses.
		setupPanel();
		// The extended panel image is shown only in landscape.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mPanelExtendedImage.setVisibility(View.VISIBLE);
		else
			mPanelExtendedImage.setVisibility(View.GONE);
		
    	// Row long-presses open the menu built in onCreateContextMenu.
    	getListView().setOnCreateContextMenuListener(this);

		// The activity manages this cursor's lifecycle. The delete dialog and each panel refresh
		// call requery, so the list follows database changes.
		mCursor = Globals.mDbHelper.fetchAllProfiles(null);
    
    	startManagingCursor(mCursor);
    	// Maps the name, description, type and _id columns to the four row views. The _id column
    	// feeds the condition view, which the binder below turns into an active-profile marker.
    	mListAdapter = new SimpleCursorAdapter(this,
    			R.layout.profiles_list, mCursor, 
    			new String[] {"name", "description", "type", "_id"}, 
    			new int[] {R.id.profile_list_name, R.id.profile_list_description, 
    			R.id.profile_list_trigger, R.id.profile_list_condition});

    	// set the ViewBinder to format the trigger column and mark the active profile
    	//
    	mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Always returns true, so the adapter never applies its default binding. Each case
			// sets the text itself, including empty text, which clears values left in a recycled
			// row view.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				int code;
				long activeProfile;
				
				String s = "";
				
				if (columnIndex == PowerDbAdapter.COLUMN_INDEX_PROFILE_TRIGGER_TYPE) {
					code = cursor.getInt(columnIndex);
					// A profile without a trigger leaves s empty, so the trigger view is cleared.
					if (code != Profile.TRIGGER_TYPE_NONE) {
						int level = cursor.getInt(PowerDbAdapter.COLUMN_INDEX_PROFILE_TRIGGER_LEVEL);
						s = "(" + Profile.TRIGGER_TYPES[code];
						
						// A battery trigger shows its threshold, for example "(<type><=20)". A
						// level of TRIGGER_LEVEL_NONE means no threshold, so none is shown.
						if (code == Profile.TRIGGER_TYPE_BATTERY && level != Profile.TRIGGER_LEVEL_NONE)
							s += "<=" + level;
						
						s += ")";
					}
					((TextView) view).setText(s);
				}
				else if (columnIndex == PowerDbAdapter.COLUMN_INDEX_ROWID) {
					long id = cursor.getLong(columnIndex);
					// Asks the service for the active profile on every bind. The matching row
					// shows "*" and every other row gets the empty string.
					activeProfile = mRemoteServiceController.getActiveProfile();
					if (id == activeProfile)
						((TextView) view).setText("*");
					else
						((TextView) view).setText(s);
				}
				else {
					// Name and description are shown exactly as stored.
					s = cursor.getString(columnIndex);
					((TextView) view).setText(s);
				}
				return true;
		}});
    	setListAdapter(mListAdapter);

    	// Passes false here; the Welcome menu item calls the same method with true.
    	Welcome.display(false);
        
    }
	
   @Override
   public void onResume() {
	   super.onResume();
	   
	   // Queues a refresh, so returning to the screen shows the current battery and radio states.
	   updateStatusPanel();	   
   }
	
   @Override
   public void onPause() {
      super.onPause();
   }
   
   @Override
   public void onRestart() {
	   super.onRestart();
	   // Finishes a shortcut-launched instance that comes back to the foreground. The flag is
	   // reset first, so a later creation starts clean.
	   if (Globals.mFinishing == true) {
		   Globals.mFinishing = false;
		   finish();
	   }
   }    
   
   @Override
   public void onSaveInstanceState(Bundle state) {
	   // Keeps the dialog target rows and version name. onCreate restores each key only if it is
	   // present.
	   state.putLong("mEditRowId", mEditRowId);
	   state.putLong("mDeleteRowId", mDeleteRowId);
	   state.putString("mLatestVersionName", mLatestVersionName);
	   super.onSaveInstanceState(state);
   }
   
   @Override
   public void onDestroy() {
	   // The controller is null when onCreate returned early, because of a version conflict, an
	   // upgrade or a shortcut. In that case none of the service, cursor, Globals or listener
	   // setup below happened.
	   if (mRemoteServiceController != null) {
		   // Removes the notification posted under the app_name id.
		   Globals.mNotificationManager.cancel(R.string.app_name);
		   if (mRemoteServiceController.isServiceBound()) {
			   // The service is stopped only when monitoring is off. The connection is unbound in
			   // both cases.
			   boolean b = mRemoteServiceController.getMonitorEnabled();
			   mLogManager.write("PowerManager: getMonitorEnabled returned " + b);
			   if (!b) // don't stop the service if it needs to be keeping track of statistics!
				   mRemoteServiceController.stopService();
			   mRemoteServiceController.unbindWithService();
		   }
		   stopManagingCursor(mCursor);		   
		   
		   Globals.cleanup();
		   
		   mSystemSettings.getTelehonySettings().unRegisterListener();
	   }		   		
	   
	   super.onDestroy();
   }   
   
   // returns a single object that implements the system
   // settings interface specific to the current platform
   public SystemSettings getSystemSettings() {
	   return mSystemSettings;
   }

	private void setupPanel() {
		// With ads, the inflated ad view pushes every panel label and LED down by the ad height.
		// For example, a 50-pixel ad moves the battery level text from y 12 to y 62.
		int adoffset = 0;
		if (Globals.mVersionManager.getAdSupported()) {
			ViewStub stub = (ViewStub) findViewById(R.id.profile_list_stub);
			stub.inflate();
			adoffset = Globals.mVersionManager.getAdHeight();
		}
		
    	mBatteryLevelText = (TextView)findViewById(R.id.battery_level_text);
    	// AbsoluteLayout places each view at fixed pixel x and y values, so these numbers must
    	// match the panel artwork.
    	mBatteryLevelText.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 32, 12 + adoffset));     	
    	mBatteryHealthText = (TextView)findViewById(R.id.battery_health_text);
    	mBatteryHealthText.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 21, 57 + adoffset));     	
    	
    	mNetworkKnobImage = (ImageView)findViewById(R.id.network_knob);
    	mNetworkKnobImage.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 105, 11 + adoffset));     	
    	mMonitorLedImage = (ImageView)findViewById(R.id.monitor_led);
    	mMonitorLedImage.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 140, 61 + adoffset));     	    	
    	mWifiLedImage = (ImageView)findViewById(R.id.wifi_led);
    	mWifiLedImage.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 213, 15 + adoffset));     	
    	mBluetoothLedImage = (ImageView)findViewById(R.id.bluetooth_led);
    	mBluetoothLedImage.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 212, 59 + adoffset));     	    	
    	mCellLocationLedImage = (ImageView)findViewById(R.id.cell_location_led);
    	mCellLocationLedImage.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 293, 15 + adoffset));     	
    	mGpsLedImage = (ImageView)findViewById(R.id.gps_led);
    	mGpsLedImage.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				   AbsoluteLayout.LayoutParams.WRAP_CONTENT, 293, 60 + adoffset));     	    	

		mPanelExtendedImage = (ImageView)findViewById(R.id.panel_extended);
		mPanelImage = (ImageView)findViewById(R.id.panel);
		// Registers the panel image in its own touchables list, so it receives the touches handled
		// below.
		ArrayList<View> touchablesList = new ArrayList<View>();
		touchablesList.add(mPanelImage);
		mPanelImage.addTouchables(touchablesList);
		mPanelImage.setOnTouchListener(new View.OnTouchListener() {

			// Only ACTION_DOWN is handled. The buttons are tested in order, network, monitor, cell
			// location, GPS, Wi-Fi and Bluetooth, and at most one fires. It returns true only when
			// an action queued a refresh; otherwise the event is left for other handlers.
			public boolean onTouch(View v, MotionEvent event) {
				boolean doUpdate = false;
				float x = event.getX();
				float y = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					//networkButton
					if (x >= NETWORK_2G_3G_BUTTON_X && x < NETWORK_2G_3G_BUTTON_X + BUTTON_WIDTH &&
						y >= NETWORK_2G_3G_BUTTON_Y && y < NETWORK_2G_3G_BUTTON_Y + BUTTON_HEIGHT) {
						// this will bring up the system telephony settings so the user can
						// change either 2G or 3G
						mSystemSettings.getSoundAndDisplaySettings().playSoundEffect(AudioManager.FX_KEY_CLICK);
						// Opens the phone settings screen through that package's context. A
						// failure is ignored, but a refresh is still queued. The request code
						// leads to the toast in onActivityResult.
						Context otherContext;
						try {
							otherContext = createPackageContext("com.android.phone", Context.CONTEXT_IGNORE_SECURITY);
							Intent intent = new Intent();
							intent.setClassName(otherContext, "com.android.phone.Settings");
							startActivityForResult(intent, REQUEST_UPDATE_NETWORK);
						} catch (Exception e1) {
						}
						doUpdate = true;
					}
					
					//monitormButton
					else if (x >= MONITOR_BUTTON_X && x < MONITOR_BUTTON_X + BUTTON_WIDTH &&
							y >= MONITOR_BUTTON_Y && y < MONITOR_BUTTON_Y + BUTTON_HEIGHT) {
						mSystemSettings.getSoundAndDisplaySettings().playSoundEffect(AudioManager.FX_KEY_CLICK);
						// Flips monitoring in the service. The refresh below then shows or hides
						// the monitor LED from the service's answer.
						mRemoteServiceController.toggleMonitorEnabled();
						
						doUpdate = true;
					}
					
					//cellLocationButton
					else if (x >= CELL_LOCATION_BUTTON_X && 
							 x < CELL_LOCATION_BUTTON_X + BUTTON_WIDTH &&
							 y >= CELL_LOCATION_BUTTON_Y && 
							 y < CELL_LOCATION_BUTTON_Y + BUTTON_HEIGHT) {
						mSystemSettings.getSoundAndDisplaySettings().playSoundEffect(AudioManager.FX_KEY_CLICK);
						// On BASE and BASE_1_1 the setting is toggled directly. On later SDKs it
						// is toggled only if Globals.mWriteSecureSettings is true; otherwise the
						// system security settings screen opens so the user can change it there.
						switch (Globals.mDeviceSDK) {
						case Build.VERSION_CODES.BASE:
						case Build.VERSION_CODES.BASE_1_1:
							// toggle the action without giving an alert
							mSystemSettings.getLocationSettings().toggleNetworkEnabled();
							break;		
						default:
							if (Globals.mWriteSecureSettings == true) {
								// toggle the action without giving an alert
								mSystemSettings.getLocationSettings().toggleNetworkEnabled();
							}
							else {
								// bring up the locations setting so the user can turn this on if they want to
								Context otherContext;
								try {
									otherContext = createPackageContext(Globals.SETTINGS_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
									Intent intent = new Intent();
									intent.setClassName(otherContext, "com.android.settings.SecuritySettings");
									startActivity(intent);
								} catch (Exception e1) {
								}								
							}
							break;
						}
						
						doUpdate = true;
					}
					
					//gpsButton
					else if (x >= GPS_BUTTON_X && x < GPS_BUTTON_X + BUTTON_WIDTH &&
							y >= GPS_BUTTON_Y && y < GPS_BUTTON_Y + BUTTON_HEIGHT) {
						mSystemSettings.getSoundAndDisplaySettings().playSoundEffect(AudioManager.FX_KEY_CLICK);
						// Same SDK and permission branching as the cell location button, applied
						// to GPS.
						switch (Globals.mDeviceSDK) {
						case Build.VERSION_CODES.BASE:
						case Build.VERSION_CODES.BASE_1_1:
							// toggle the action without giving an alert
							mSystemSettings.getLocationSettings().toggleGpsEnabled();
							break;		
						default:
							if (Globals.mWriteSecureSettings == true) {
								// toggle the action without giving an alert
								mSystemSettings.getLocationSettings().toggleGpsEnabled();
							}
							else {
								// bring up the locations setting so the user can turn this on if they want to
								Context otherContext;
								try {
									otherContext = createPackageContext(Globals.SETTINGS_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
									Intent intent = new Intent();
									intent.setClassName(otherContext, "com.android.settings.SecuritySettings");
									startActivity(intent);
								} catch (Exception e1) {
								}								
							}
							break;
						}
						
						doUpdate = true;
					}
					
					//wifiButton
					else if (x >= WIFI_BUTTON_X && x < WIFI_BUTTON_X + BUTTON_WIDTH &&
							y >= WIFI_BUTTON_Y && y < WIFI_BUTTON_Y + BUTTON_HEIGHT) {
						mSystemSettings.getSoundAndDisplaySettings().playSoundEffect(AudioManager.FX_KEY_CLICK);
						// Ignored while a switch-on is pending. A true result from
						// toggleWifiEnabled starts that pending state: the LED turns yellow until
						// the handler receives "wifi_on". Any other result lets the refresh show
						// the real state.
						if (mWifiEnabling == false) {
							mWifiEnabling = mSystemSettings.getWifiSettings().toggleWifiEnabled();
							if (mWifiEnabling) {
								mWifiLedImage.setImageResource(R.drawable.yellow_led_on);
								mWifiLedImage.setVisibility(View.VISIBLE);
								Toast.makeText(mContext, "Enabling Wifi", Toast.LENGTH_SHORT).show();						
							}		
							doUpdate = true;
						}
					}
					
					//bluetoothButton
					else if (x >= BLUETOOTH_BUTTON_X && x < BLUETOOTH_BUTTON_X + BUTTON_WIDTH &&
							y >= BLUETOOTH_BUTTON_Y && y < BLUETOOTH_BUTTON_Y + BUTTON_HEIGHT) {
						mSystemSettings.getSoundAndDisplaySettings().playSoundEffect(AudioManager.FX_KEY_CLICK);						
						// Same pending-state handling as Wi-Fi, for Bluetooth, ending on the
						// "bluetooth_on" message.
						if (mBluetoothEnabling == false) {
							mBluetoothEnabling = mSystemSettings.getBluetoothSettings().toggleBluetoothEnabled();
							if (mBluetoothEnabling) {
								mBluetoothLedImage.setImageResource(R.drawable.yellow_led_on);
								mBluetoothLedImage.setVisibility(View.VISIBLE);
								Toast.makeText(mContext, "Enabling Bluetooth", Toast.LENGTH_SHORT).show();					
							}
							doUpdate = true;
						}
					}
				}

				// result stays false when no button was hit or when a Wi-Fi or Bluetooth press was
				// ignored because a switch-on is pending.
				boolean result = false;
				if (doUpdate) {
					updateStatusPanel();
					result = true;
				}
				
				return result;
			}
			
		});
	}

	public void updateStatusPanel() {
		// Only queues a request; the actual drawing happens in handleMessage. Listener callbacks
		// and touch handlers can therefore ask for a refresh the same way.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SCREEN));	
	}
	
	public Handler getMsgHandler() {
		return mHandler;
	}

	/**
	 * Built with the no-argument Handler constructor during activity construction, so it runs on
	 * the looper of the thread that created the activity.
	 */
	public Handler mHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {	

			// optional status text sent along with the message
			String s = (String)msg.obj;
			
    		// Handled before the controller check, because the shortcut path posts MSG_FINISH
    		// without ever creating a controller.
    		if (msg.what == MSG_FINISH) {
    			Globals.mFinishing = true;
    			finish();
    		}
    		else if (mRemoteServiceController != null) {		
    			switch (msg.what) {
    			case MSG_UPDATE_SCREEN:
    				{	    				
    	    			int level = mRemoteServiceController.getBatteryLevel();
    	    			// -1 means the service has no values yet, so the panel keeps its previous
    	    			// contents.
    	    			if (level == -1) {
    	    				mLogManager.write("Service not ready yet so values are invalid");
    	    			}
    	    			else {
    	            		// For example, level 20 is red, 50 is yellow and 80 is green.
    	            		if (level < LOW_BATTERY)
    		            		mBatteryLevelText.setTextColor(mSolidRed);
    	        			else if (level < MED_BATTERY)
    		            		mBatteryLevelText.setTextColor(mSolidYellow);
    	        			else
    		            		mBatteryLevelText.setTextColor(mSolidGreen);
    	        			
    	        			// Pads with one leading zero below 100. For example, 5 becomes "05",
    	        			// 42 becomes "042" and 100 stays "100".
    	        			String hundreds = "";
    	        			if (level < 100)
    	        				hundreds = "0";
    	        			mBatteryLevelText.setText(hundreds + level);
    	        			
    	        			int health = mRemoteServiceController.getBatteryHealth();
    	        			mBatteryHealthText.setText(Battery.batteryHealthToShortString(health));
    	        			
    	        			// Only BATTERY_HEALTH_GOOD is green; every other health value is red.
    	        			if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
    		            		mBatteryHealthText.setTextColor(mSolidGreen);
    	        			}
    	        			else
    	        				mBatteryHealthText.setTextColor(mSolidRed);

			    			// Update the 2G/3G/4G switch based on the current network type
			    			if (mSystemSettings.getTelehonySettings().getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS)
			    				mNetworkKnobImage.setVisibility(View.VISIBLE);
			    			else
			    				mNetworkKnobImage.setVisibility(View.GONE);

    	        			if (mRemoteServiceController.getMonitorEnabled())
    							mMonitorLedImage.setVisibility(View.VISIBLE);
    	        			else
    	    					mMonitorLedImage.setVisibility(View.GONE);
    	        			
    	                	// if GPS is enabled, GPS enabled will be true
    	        			if (mSystemSettings.getLocationSettings().getGpsEnabled())
    	    					mGpsLedImage.setVisibility(View.VISIBLE);
    	        			else
    	    					mGpsLedImage.setVisibility(View.GONE);			    			

    	        			if (mSystemSettings.getLocationSettings().getNetworkEnabled())
    	    					mCellLocationLedImage.setVisibility(View.VISIBLE);
    	        			else
    	    					mCellLocationLedImage.setVisibility(View.GONE);			    			
    	        				       
    			    		// update the Wifi master (turn it on and freeze it until the service 
    	        			// completes).  But if the service completes Wifi on, it will turn it off
	        				if (mWifiEnabling == false) {
						    	if (mSystemSettings.getWifiSettings().isWifiEnabled())
	    							mWifiLedImage.setVisibility(View.VISIBLE);
	    						else
	    							mWifiLedImage.setVisibility(View.GONE);
	        				}
						    		
					    	// reflect any messages from the service here on 
	    					//the status board
    						if (s != null && s.equals("wifi_on")) {
   							 	mWifiLedImage.setImageResource(R.drawable.green_led_on);
    						 	mWifiLedImage.setVisibility(View.VISIBLE);
   							 	mWifiEnabling = false;
    						}

    						// update the Bluetooth LED (turn it on and freeze it until the service completes, and then set it back to the correct state)
			    			if (mBluetoothEnabling == false) {
					    		// Bluetooth gets the same freeze-and-release handling as Wi-Fi.
					    		if (mSystemSettings.getBluetoothSettings().getBluetoothEnabled())
    								mBluetoothLedImage.setVisibility(View.VISIBLE);
					    		else
									mBluetoothLedImage.setVisibility(View.GONE);
			    			}						    			
				    		if (s != null && s.equals("bluetooth_on")) {
				    		 	mBluetoothLedImage.setImageResource(R.drawable.green_led_on);
				    		 	mBluetoothLedImage.setVisibility(View.VISIBLE);
				    		 	mBluetoothEnabling = false;
				    		}
				    		
        					// Re-reads the profiles so the "*" marker moves to whichever profile
        					// the service now reports as active.
        					mCursor.requery();
    	    			}    					
    				}					
    				break;
    				
    			case MSG_TOAST:
    				Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
    				break;
    				
    			case MSG_SET_MONITOR_ENABLED:
    				// Retries once per Globals.MS_ONE_SEC until the service is bound, then turns
    				// monitoring on. There is no retry limit.
    				if (mRemoteServiceController.isServiceBound())
    					mRemoteServiceController.setMonitorEnabled(true);
    				else
    					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_MONITOR_ENABLED), Globals.MS_ONE_SEC);
    				break;

    			case MSG_SHOW_UPDATE_DIALOG:
        			showDialog(DIALOG_UPDATE);
    				break;    				
    			default:
    				// Unknown codes go to the base Handler.
    				super.handleMessage(msg);
    			}    			
	    	}  
		}
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long rowId) {
		
		// Applies the tapped profile right away, then refreshes the panel and calls kickService on
		// the controller. The list row id is the profile's database row id.
		Cursor c = Globals.mDbHelper.fetchProfile(rowId);
		String name = c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME);
		Toast.makeText(this, name + " profile", Toast.LENGTH_LONG ).show();
		Profile.apply(this, mSystemSettings, name, c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_VALUES));
		c.close();
		
		// updates the UI 
		updateStatusPanel();
		mRemoteServiceController.kickService();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Orders 5 to 13 fix the layout. The row-specific items added later in
		// onPrepareOptionsMenu use order 0, so they come first.
		menu.add(0, MENU_ITEM_INSERT, 5, R.string.menu_insert).setIcon(android.R.drawable.ic_menu_add);

		// The Buy item appears only when the build is neither the full version nor ad-supported.
		if (!Globals.mVersionManager.isFullVersion()) {
			if (!Globals.mVersionManager.getAdSupported())
				menu.add(0, MENU_ITEM_BUY, 6, R.string.menu_buy).setIcon(android.R.drawable.ic_menu_upload);
		}

		SubMenu statistics = menu.addSubMenu(0, MENU_ITEM_STATISTICS, 7, R.string.menu_statistics).setIcon(android.R.drawable.ic_menu_agenda);
		statistics.add(0, MENU_ITEM_STATISTICS_WRITECSV, 0, R.string.menu_statistics_writecsv);
		statistics.add(0, MENU_ITEM_STATISTICS_ERASE, 1, R.string.menu_statistics_erase);

		menu.add(0, MENU_ITEM_BATTERY_INFO, 8, R.string.menu_battery_info).setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, MENU_ITEM_PREFERENCES, 9, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		
		menu.add(0, MENU_ITEM_MORE_APPS, 10, R.string.menu_more_apps).setIcon(R.drawable.ic_menu_windows);
		menu.add(0, MENU_ITEM_CHECK_FOR_UPDATES, 11, R.string.menu_check_for_updates).setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_ITEM_WELCOME, 12, R.string.menu_welcome).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_ITEM_HELP, 13, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
				
		// A freshly built menu has no row-specific items, so the state starts at insert.
		mMenuState = MENU_STATE_INSERT;
		
		return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	ListAdapter la = getListAdapter();
    	// pos is -1 when no row is selected. Edit, delete and shortcut are added when a selection
    	// appears and removed when it goes. With an empty list the menu is left as it is.
    	boolean haveProfiles = la.getCount() > 0;
    	
    	int pos = getSelectedItemPosition();
    	
    	if (haveProfiles) {
			if (pos > -1) { 
				if (mMenuState == MENU_STATE_INSERT) {
					menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
					menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
					menu.add(0, MENU_ITEM_SHORTCUT, 0, R.string.shortcut).setIcon(android.R.drawable.ic_menu_set_as);
					mMenuState = MENU_STATE_EDIT;
				}
			}
			else {
				if (mMenuState == MENU_STATE_EDIT) {
			        menu.removeItem(MENU_ITEM_EDIT);
		    		menu.removeItem(MENU_ITEM_DELETE);
					menu.removeItem(MENU_ITEM_SHORTCUT);
					mMenuState = MENU_STATE_INSERT;
				}
			}
		}
    	
    	return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		long id = -1;
		ListAdapter la = getListAdapter();
    	int pos = getSelectedItemPosition();
    	// The selected row's id goes to processMenuItem, which uses it only for edit, delete and
    	// shortcut.
    	id = la.getItemId(pos);

    	return processMenuItem(item, id);
	}	

	@Override
	public Dialog onCreateDialog(int id) {
        // The activity builds each dialog once per id and reuses it. Values that change from one
        // showing to the next are therefore filled in onPrepareDialog, using views kept in fields
        // here.
        LayoutInflater factory = LayoutInflater.from(this);

		switch(id) {
    	case DIALOG_SHORTCUT_CREATE:
    		{
	 			final View  textEntryView = factory.inflate(R.layout.shortcut_editor, null);
	    		// Kept so onPrepareDialog can put the profile name in the text field on each
	    		// showing.
	    		mShortcutDialogTextEntryView = textEntryView;
			    ImageView i = (ImageView)textEntryView.findViewById(R.id.shortcutIcon);
			    i.setImageResource(R.drawable.battery_icon_48x48);
			    mShortcutEditTextView = (EditText)textEntryView.findViewById(R.id.shortcut_name);
	    		return new AlertDialog.Builder(ProfilesList.this)
	        		 .setIcon(android.R.drawable.ic_menu_edit)
	        		 .setTitle(R.string.dialog_profile_shortcut_create_title)
	        		 .setView(textEntryView)
					 .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() { 
						 public void onClick(DialogInterface dialog, int whichButton) {
						}})
					 .setPositiveButton(R.string.dialog_ok,  new DialogInterface.OnClickListener() { 
						 public void onClick(DialogInterface dialog, int whichButton) {
							 EditText nameEdit = (EditText)textEntryView.findViewById(R.id.shortcut_name);
							 String name = nameEdit.getText().toString();
							 // the shortcut relaunches this activity with the profile id to apply
							 Intent shortcutIntent = new Intent();
							 // The inner intent reopens this component with "ID" set to
							 // mEditRowId, which onCreate reads to apply the profile. The outer
							 // broadcast gives the launcher's install-shortcut action the name and
							 // icon bitmap.
							 shortcutIntent.setComponent(mComponent);
							 shortcutIntent.putExtra("ID", mEditRowId);
							 Intent result = new Intent();
							 result.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
							 result.putExtra("android.intent.extra.shortcut.NAME", name);
							 result.putExtra("android.intent.extra.shortcut.ICON", mIconDrawable.getBitmap());
							 result.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							 sendBroadcast(result);
							 mHandler.sendMessage(mHandler.obtainMessage(MSG_TOAST, getText(R.string.shortcut_created)));
						 }
					 })
					 .create();
    		}

    	case DIALOG_HELP:
    		{
    			final View  alHelpView = factory.inflate(R.layout.dialog_with_url, null);
    			TextView text = (TextView)alHelpView.findViewById(R.id.url_text);
    			String helpText = getText(R.string.dialog_help_msg).toString();
    			
    			// Trial builds without a fixed expiration date get the remaining hours in front of
    			// the help text. Integer division truncates: 5,400,000 ms gives 1 hour, and
    			// 3,000,000 ms gives 0, which shows "< 1 hour(s) remaining".
    			if (VersionManager.TRIAL_VERSION && VersionManager.MS_EXPIRATION_DATE == 0) {
       				String hours = "< 1 hour(s) remaining";
        			long hoursRemaining = Globals.mVersionManager.getTrialPeriodRemaining() / (1000 * 60 * 60);
        			if (hoursRemaining > 0)
        				hours = hoursRemaining + " hour(s) remaining";
        			
        			helpText = "TRIAL: " + hours + "\n\n" + helpText;
            	}
    			
    			text.setText(helpText);
    			
    			TextView url = (TextView)alHelpView.findViewById(R.id.url);
    	        // Turns web addresses in the url view into tappable links.
    	        Linkify.addLinks(url, Linkify.WEB_URLS);
    	        
    			AlertDialog alHelp = new AlertDialog.Builder(ProfilesList.this)
    				 .setIcon(android.R.drawable.ic_menu_help)
    				 .setTitle(R.string.dialog_help_title)
    				 .setView(alHelpView)
    				 .setNeutralButton(R.string.change_log, new DialogInterface.OnClickListener() {
    					 public void onClick(DialogInterface dialog, int whichButton) {
    						 displayChangeLog();
    					 }
    				 })
				 	 .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) {
        				 }
					 }).create();
    			return alHelp;
    		}
    		
		case DIALOG_PROFILE_EDIT:
			// Next saves the new name and description, passing -1, -1 and null for updateProfile's
			// other arguments, then opens ProfileEditor on the same row. If the update fails, it
			// is logged and the editor is not opened.
			final View  editTextEntryView = factory.inflate(R.layout.profile_dialog, null);
    		mEditDialogTextEntryView = editTextEntryView;
            return new AlertDialog.Builder(ProfilesList.this)
        		 .setIcon(android.R.drawable.ic_menu_edit)
        		 .setTitle(R.string.dialog_profile_edit_title)
        		 .setView(editTextEntryView)
				 .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() { 
					 public void onClick(DialogInterface dialog, int whichButton) {
					}})
				 .setPositiveButton(R.string.dialog_next,  new DialogInterface.OnClickListener() { 
					 public void onClick(DialogInterface dialog, int whichButton) {
						 EditText nameEdit = (EditText)editTextEntryView.findViewById(R.id.dialog_profile_name_edit);
						 String name = nameEdit.getText().toString();
						 EditText descriptionEdit = (EditText)editTextEntryView.findViewById(R.id.dialog_profile_description_edit);
						 String description = descriptionEdit.getText().toString();
						 if (!Globals.mDbHelper.updateProfile(mEditRowId, name, description, -1, -1, null)) {
							 mLogManager.write("PowerManager: Unable to update profile - rowid = " + mEditRowId);
						 }
						 else {
							 Intent i = new Intent().setClassName(ProfilesList.this, "com.acme.android.powermanagerpro.ProfileEditor")
							. putExtra("ID", mEditRowId);
							 startActivity(i);
						 }
					 }
				 })
				 .create();

		// createProfile returns the new row id or -1. Only a real id opens ProfileEditor; -1 is
		// logged.
		case DIALOG_PROFILE_INSERT:
			final View  insertTextEntryView = factory.inflate(R.layout.profile_dialog, null);
    		mInsertDialogTextEntryView = insertTextEntryView;
			return new AlertDialog.Builder(ProfilesList.this)
        		 .setIcon(android.R.drawable.ic_menu_add)
        		 .setTitle(R.string.dialog_profile_insert_title)
        		 .setView(insertTextEntryView)
				 .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() { 
					 public void onClick(DialogInterface dialog, int whichButton) {
					}})
				 .setPositiveButton(R.string.dialog_next,  new DialogInterface.OnClickListener() { 
					 public void onClick(DialogInterface dialog, int whichButton) {
						 EditText nameEdit = (EditText)insertTextEntryView.findViewById(R.id.dialog_profile_name_edit);
						 String name = nameEdit.getText().toString();
						 EditText descriptionEdit = (EditText)insertTextEntryView.findViewById(R.id.dialog_profile_description_edit);
						 String description = descriptionEdit.getText().toString();
						 long rowId = Globals.mDbHelper.createProfile(name, description);
						 if (rowId != -1) {
						 	 Intent i = new Intent().setClassName(ProfilesList.this, "com.acme.android.powermanagerpro.ProfileEditor")
								. putExtra("ID", rowId);
							 startActivity(i);
						 }
						 else {
							 mLogManager.write("Error creating profile");
						 }
					}})
				 .create();
			
		case DIALOG_PROFILE_DELETE:
			return new AlertDialog.Builder(ProfilesList.this)
				 .setIcon(R.drawable.alert_dialog_icon)
				 .setTitle(R.string.dialog_profile_delete_title)
				 .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 // Deletes the row stored by processMenuItem, then requeries so the row
						 // leaves the list.
						 Globals.mDbHelper.delete("profiles", mDeleteRowId);
						 mCursor.requery();
					}})
				 .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
				}})
				 .create();
	

		case DIALOG_STATISTICS_ERASE:
			return new AlertDialog.Builder(ProfilesList.this)
				 .setIcon(R.drawable.alert_dialog_icon)
				 .setTitle(R.string.dialog_statistics_erase_title)
				 .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 // The service clears its event statistics; the list itself is untouched.
						 mRemoteServiceController.clearEventsTable();
					}})
				 .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() { 
					 public void onClick(DialogInterface dialog, int whichButton) {
				}})
				 .create();			

		case DIALOG_UPDATE:
		 	{
				final View alUpdateView = factory.inflate(R.layout.dialog_with_url, null);
				TextView utext = (TextView)alUpdateView.findViewById(R.id.url_text);
      			String msg = Globals.mRes.getString(R.string.dialog_expired_msg);
      			
        		// without an expiration date, fill in the number of days remaining
				if (VersionManager.MS_EXPIRATION_DATE == 0)	 {
	        		msg = getResources().getString(R.string.dialog_expired_msg);
	        		long days = 0;
	        		msg = MessageFormat.format(msg, days);
				}

				utext.setText(msg);
				utext.setTextColor(getResources().getColor(R.color.solid_yellow));        	
				
				TextView uurl = (TextView)alUpdateView.findViewById(R.id.url);
	    	    uurl.setText("");
	    	        
    			AlertDialog alUpdate = new AlertDialog.Builder(ProfilesList.this)
    					.setIcon(R.drawable.alert_dialog_icon)
    					.setTitle(R.string.dialog_expired_title)
    					.setView(alUpdateView)				
            		 	.setPositiveButton(R.string.dialog_download, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 		// Opens a market search for this package. When Globals.mExpired is
						 		// set, every exit, whether download, cancel or back, finishes the
						 		// activity.
						 		Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:" + Globals.PACKAGE_NAME));						 		
						 		startActivity(i);
						 		if (Globals.mExpired)
						 			finish();
 							}})
 						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 		if (Globals.mExpired)
						 			finish();
						 	}})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
						 		if (Globals.mExpired)
						 			finish();
							}})
						.create();

    			return alUpdate;
		 	}


		case DIALOG_WELCOME:
		 	{
				final View  alWelcomeView = factory.inflate(R.layout.dialog_with_url, null);
				TextView text = (TextView)alWelcomeView.findViewById(R.id.url_text);
      			String msg = getText(R.string.dialog_welcome_msg).toString();
      			
        		// trial builds get a preamble in front of the welcome text
				if (VersionManager.TRIAL_VERSION)	 {
					if (Globals.mVersionManager.getAdSupported()) {
						msg = getText(R.string.dialog_welcome_preamble_ad_supported).toString() + msg;
						msg = MessageFormat.format(msg, "and expires " + new Date(VersionManager.MS_EXPIRATION_DATE).toLocaleString());					
					}
					else {
						msg = getText(R.string.dialog_welcome_preamble_trial).toString() + msg;
					}				
				}

				text.setText(msg);
				text.setTextColor(getResources().getColor(R.color.solid_yellow));        	
				
				TextView url = (TextView)alWelcomeView.findViewById(R.id.url);
	    	    url.setText("");
	    	        
    			AlertDialog.Builder alert = new AlertDialog.Builder(ProfilesList.this)
    					.setTitle(R.string.dialog_welcome_title)
    					.setView(alWelcomeView)	
								
            		 	.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 	}});
    			
    			// The change-log button is present on every variant of the welcome dialog.
    			alert.setNeutralButton(R.string.change_log, new DialogInterface.OnClickListener() {
    				 public void onClick(DialogInterface dialog, int whichButton) {
						 displayChangeLog();
    				 }
				});
    			
    			// only offer the market link for trial builds without ads
				if (!Globals.mVersionManager.getAdSupported()) {
					// The market button is added only for trial builds without ads.
					if (VersionManager.TRIAL_VERSION) {													
    					alert.setPositiveButton(R.string.dialog_market, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    							// switches to the market page of the full version
    							Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:com.acme.android.powermanagerpro"));
    				     		startActivity(i);			 			
    						}});
					}
				}
				AlertDialog alWelcome = alert.create();
    			return alWelcome;
		 	}
		 	
		case DIALOG_VERSION_CONFLICT:
		 	{
				final View  alVersionConflictView = factory.inflate(R.layout.dialog_with_url, null);
				TextView text = (TextView)alVersionConflictView.findViewById(R.id.url_text);
      			String msg = getText(R.string.dialog_version_conflict_msg).toString();
      			
				text.setText(msg);
				text.setTextColor(getResources().getColor(R.color.solid_yellow));        	
				
				TextView url = (TextView)alVersionConflictView.findViewById(R.id.url);
	    	    url.setText("");
	    	        
    			// Reached only from onCreate's early return, so all three exits finish the
    			// activity. The uninstall button also starts removal of the other package first.
    			AlertDialog alVersionConflict = new AlertDialog.Builder(ProfilesList.this)
    					.setTitle(R.string.dialog_version_conflict_title)
    					.setView(alVersionConflictView)								
            		 	.setPositiveButton(R.string.dialog_uninstall, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 		// Force an uninstall of the trial PowerManager version
						 		uninstallTrial(mContext);
						 		finish();
						 	}})
 						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 		finish();
						 	}})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
						 		finish();
							}})
						.create();

    			return alVersionConflict;
		 	}
		 	
		case DIALOG_UPGRADE:
		 	{
				final View  alUpgradeView = factory.inflate(R.layout.upgrade_dialog, null);
    			// Like the conflict dialog: every exit finishes, and the upgrade button first asks
    			// to remove the other package.
    			AlertDialog alUpgradeVersion = new AlertDialog.Builder(ProfilesList.this)
    					.setTitle(R.string.dialog_upgrade_title)
    					.setView(alUpgradeView)								
            		 	.setPositiveButton(R.string.dialog_upgrade_button_text, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 		uninstallTrial(mContext);
						 		finish();
						 	}})
 						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 		finish();
						 	}})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
						 		finish();
							}})
						.create();

    			return alUpgradeVersion;
		 	}
		
		case DIALOG_UNSUPPORTED_FUNCTION:
		 	{
				final View  alUnsupportedFunctionView = factory.inflate(R.layout.dialog_with_url, null);
				
				TextView utext = (TextView)alUnsupportedFunctionView.findViewById(R.id.url_text);
             	utext.setText(R.string.dialog_unsupported_function_text);     	
    			TextView uurl = (TextView)alUnsupportedFunctionView.findViewById(R.id.url);
    			uurl.setText("");
    	        
    			// Shown instead of insert or delete when the build is not the full version. Its
    			// positive button opens the full version's market page.
    			AlertDialog alUnsupportedFunction = new AlertDialog.Builder(ProfilesList.this)
    					.setIcon(R.drawable.alert_dialog_icon)
    					.setTitle(R.string.dialog_unsupported_title)
    					.setView(alUnsupportedFunctionView)				
            		 	.setPositiveButton(R.string.dialog_market, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 		// switches to the market page of the full version
						 		Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:com.acme.android.powermanagerpro"));						 		
						 		startActivity(i);
 							}})
 						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton) {
						 	}})
						 .create();

    			return alUnsupportedFunction;
		 	}		
		 	
		 default:
			 return null;
		}
	}
	
	private void displayChangeLog() {
		// Starts the viewer through Globals.mContext rather than this activity.
		Uri uri = Uri.parse("http://www.vendor.example/pm.html#Change_history");
		Context context = Globals.mContext;
		Intent i = new Intent("android.intent.action.VIEW", uri);
		context.startActivity(i);
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		
		Cursor c;
		
		// Runs on every showing, after onCreateDialog. The shortcut name and the edit fields are
		// loaded from the row in mEditRowId, so that id must be set before showDialog. The insert
		// fields are cleared.
		switch (id) {
		case DIALOG_SHORTCUT_CREATE:			
			c = Globals.mDbHelper.fetchProfile(mEditRowId);
			String name = c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME);
			c.close();
			mShortcutEditTextView.setText(name);
			break;

		case DIALOG_PROFILE_EDIT:
			EditText e1 = (EditText)mEditDialogTextEntryView.findViewById(R.id.dialog_profile_name_edit);
			EditText e2 = (EditText)mEditDialogTextEntryView.findViewById(R.id.dialog_profile_description_edit);
			c = Globals.mDbHelper.fetchProfile(mEditRowId);
			String nameEd = c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME);
			String descEd = c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_DESCRIPTION);
			c.close();
			e1.setText(nameEd);
			e2.setText(descEd);
			e1.requestFocus();
			break;

		case DIALOG_PROFILE_INSERT:
			EditText e3 = (EditText)mInsertDialogTextEntryView.findViewById(R.id.dialog_profile_name_edit);
			e3.setText("");
			EditText e4 = (EditText)mInsertDialogTextEntryView.findViewById(R.id.dialog_profile_description_edit);
			e4.setText("");
			e3.requestFocus();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
         AdapterView.AdapterContextMenuInfo info;
         try {
             // Menus from anything other than an adapter view are logged and get no items.
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         } catch (ClassCastException e) {
        	 mLogManager.write("bad menuInfo " + e);
             return;
         }
         
         // The adapter returns its cursor moved to the pressed row, so the header shows that row's
         // name. The item ids match the options menu, so processMenuItem handles both menus.
         Cursor c = (Cursor)getListAdapter().getItem(info.position);
         if (c != null) {
        	 menu.setHeaderTitle(c.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME));
        	 menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);
        	 menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
        	 menu.add(0, MENU_ITEM_SHORTCUT, 0, R.string.menu_shortcut);
         }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
         	 
         AdapterView.AdapterContextMenuInfo info;
         try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         } catch (ClassCastException e) {
        	 mLogManager.write("bad menuInfo " + e);
             return false;
         }
         
         // The adapter's row id, which is the profile's database row id.
         long id = info.id;
         
         return processMenuItem(item, id);
         
    }
	
	/**
	 * Returns true when it handled the item. Insert and delete need the full version and show the
	 * unsupported dialog otherwise. Edit in trial builds without ads skips the rename dialog and
	 * opens ProfileEditor directly.
	 */
	boolean processMenuItem(MenuItem item, long id) {
		boolean finished = false;
		
		switch(item.getItemId()) {
    	case MENU_ITEM_DELETE:    		
    		if (!Globals.mVersionManager.isFullVersion()) {
    			showDialog(DIALOG_UNSUPPORTED_FUNCTION);
    			return true;
    		}
    		else {
    			mDeleteRowId = id;
				showDialog(DIALOG_PROFILE_DELETE);
    			finished = true;
    		}
    		break;
    	case MENU_ITEM_INSERT:
    		if (!Globals.mVersionManager.isFullVersion()) {
    			showDialog(DIALOG_UNSUPPORTED_FUNCTION);
    			return true;
    		}
    		else {
    			// -1 marks an insert, since the new row id is not known until createProfile
    			// returns.
    			mEditRowId = -1;
				showDialog(DIALOG_PROFILE_INSERT);
    			finished = true;
    		}
    		break;
    	case MENU_ITEM_EDIT:
    		mEditRowId = id;
    		if (VersionManager.TRIAL_VERSION  
    				&& !Globals.mVersionManager.getAdSupported()) {
				Intent i = new Intent().setClassName(ProfilesList.this, "com.acme.android.powermanagerpro.ProfileEditor")
					. putExtra("ID", mEditRowId);
				startActivity(i);
				finished = true;
    		}
    		else {
				showDialog(DIALOG_PROFILE_EDIT);
				finished = true;
    		}
    		break;  
    	case MENU_ITEM_SHORTCUT:
    		// The shortcut dialog's onPrepareDialog reads this id to fill in the default shortcut
    		// name.
    		mEditRowId = id;
			showDialog(DIALOG_SHORTCUT_CREATE);
    		break;
    		
    	case MENU_ITEM_STATISTICS_WRITECSV:
    		mRemoteServiceController.writeEventsToCSVFile();
    		finished = true;
    		break;
    		
    	case MENU_ITEM_STATISTICS_ERASE:
    		showDialog(DIALOG_STATISTICS_ERASE);
    		finished = true;
    		break;
    		
    	case MENU_ITEM_BATTERY_INFO:
    		try {
				// Opens the system battery information screen through the settings package; any
				// failure is ignored.
				Context otherContext = createPackageContext(Globals.SETTINGS_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
				Intent intent = new Intent();				
				intent.setClassName(otherContext, "com.android.settings.BatteryInfo");
				startActivity(intent);
			} catch (Exception e1) {
			}	
    		
    		finished = true;
    		break;
    		
    	case MENU_ITEM_PREFERENCES:
			Intent set = new Intent().setClassName(ProfilesList.this, "com.acme.android.powermanagerpro.Preferences");
			startActivity(set);
			finished = true;
    		break;
    	case MENU_ITEM_MORE_APPS:
    		{
    			// switches to the market window and shows the publisher's apps
    			Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pub:\"Sample Apps, Inc.\""));
				startActivity(i);
				finished = true;
    		}
    		break;
    	case MENU_ITEM_CHECK_FOR_UPDATES:
    		{
				Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:" + Globals.PACKAGE_NAME));				
	    		startActivity(i);
				finished = true;
    		}
    		break;
    	case MENU_ITEM_WELCOME:
    		{
    			// Passes true, unlike the false passed from onCreate.
    			Welcome.display(true);
				finished = true;
    		}
    		break;
    	case MENU_ITEM_BUY:
    		{
    			// switches to the market page of the full version
    			Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:com.acme.android.powermanagerpro"));
				startActivity(i);
				finished = true;
    		}
    		break; 
    	case MENU_ITEM_HELP:
    		showDialog(DIALOG_HELP);
    		finished = true;
    		
    	default:
    			
		}
		
		return finished;
	}
	
	/**
	 * Uninstall the trial version
	 */
	static void uninstallTrial(Context context) {
		// make sure the trial version is here first
		try {
			// getPackageInfo throws when the package is absent. That skips the delete request and
			// falls into the empty catch, so the call is harmless when nothing is installed.
			Globals.mPackageManager.getPackageInfo("com.acme.android.powermanager", 0);
			Intent intent = new Intent("android.intent.action.DELETE");
			intent.setData(Uri.parse("package:com.acme.android.powermanager"));
			context.startActivity(intent);
		}
		catch (Exception e) {
			// the trial version is not here, just ignore 
			// it and move on
		}
	}
	
  	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// The toast shows whenever the phone settings screen returns, whatever resultCode is.
		switch (requestCode) {
		case REQUEST_UPDATE_NETWORK:
			Toast.makeText(this, R.string.network_update, Toast.LENGTH_LONG).show();
			break;
		}    	
    }    
}
