/*
 * A background Android service that watches battery, Bluetooth and Wi-Fi broadcasts, applies a
 * profile through Profile.process when the battery's status, data or level changes while
 * monitoring is on, and can record each handled broadcast as a row through PowerDbAdapter.
 * onCreate builds the settings, battery, database and log objects and then starts itself, so
 * onStart reads the monitor flag and current profile from status row 1 and registers the receiver,
 * or stops at once on a boot start with monitoring off. Bound clients get a binder that reads
 * state, switches monitoring, resets the profile, clears events or exports them to CSV, and
 * registered callbacks receive screen-update and toast messages. The monitor flag, profile id and
 * previous battery readings are shared by binder threads and the receiver; the monitor calls and
 * the receiver's battery branch change the profile id while holding the service's lock.
 */
package com.acme.android.powermanagerpro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.acme.android.powermanagerpro.Battery;
import com.acme.android.powermanagerpro.Globals;
import com.acme.android.powermanagerpro.LogManager;
import com.acme.android.powermanagerpro.PowerDbAdapter;
import com.acme.android.powermanagerpro.Preferences;
import com.acme.android.powermanagerpro.Profile;
import com.acme.android.powermanagerpro.ProfilesList;
import com.acme.android.powermanagerpro.R;
import com.acme.android.powermanagerpro.settings.SystemSettings;
import com.acme.android.powermanagerpro.settings.WakeSettings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;

public class RemoteService extends Service {
    private static final String TAG = "RemoteService";
    /**
     * Service states; mState holds one of these as a long and is reported by getState.
     */
    public static final int SERVICE_STATE_UNKNOWN = -1;
    public static final int SERVICE_STATE_STOPPED = 0;
    public static final int SERVICE_STATE_RUNNING = 1;
    /**
     * Event type codes stored with each recorded event and used as indexes into eventNames during
     * export.
     */
    public static final int EVENT_TYPE_INVALID = 0;
    public static final int EVENT_TYPE_ACTION_AIRPLANE_MODE_CHANGED = 1;
    public static final int EVENT_TYPE_ACTION_BATTERY_CHANGED = 2;
    public static final int EVENT_TYPE_ACTION_BATTERY_LOW = 3;
    public static final int EVENT_TYPE_ACTION_CAMERA_BUTTON = 4;
    public static final int EVENT_TYPE_ACTION_DATE_CHANGED = 5;
    public static final int EVENT_TYPE_ACTION_HEADSET_PLUG = 6;
    public static final int EVENT_TYPE_ACTION_NEW_OUTGOING_CALL = 7;
    public static final int EVENT_TYPE_ACTION_SCREEN_OFF = 8;
    public static final int EVENT_TYPE_ACTION_SCREEN_ON = 9;
    public static final int EVENT_TYPE_ACTION_TIMEZONE_CHANGED = 10;
    public static final int EVENT_TYPE_ACTION_TIME_CHANGED = 11;
    public static final int EVENT_TYPE_BLUETOOTH_ENABLED = 12;
    public static final int EVENT_TYPE_WIFI_CHANGED_ACTION = 13;
    /**
     * Indexed by event type code when writing the event column of the CSV files, so entry n must
     * stay in step with the code n above; a stored code outside 0 to 13 throws, and the export's
     * catch turns that into an error toast.
     */
    public static String[] eventNames = { "EVENT_TYPE_INVALID", "EVENT_TYPE_ACTION_AIRPLANE_MODE_CHANGED", "EVENT_TYPE_ACTION_BATTERY_CHANGED", "EVENT_TYPE_ACTION_BATTERY_LOW", "EVENT_TYPE_ACTION_CAMERA_BUTTON", "EVENT_TYPE_ACTION_DATE_CHANGED", "EVENT_TYPE_ACTION_HEADSET_PLUG", "EVENT_TYPE_ACTION_NEW_OUTGOING_CALL", "EVENT_TYPE_ACTION_SCREEN_OFF", "EVENT_TYPE_ACTION_SCREEN_ON", "EVENT_TYPE_ACTION_TIMEZONE_CHANGED", "EVENT_TYPE_ACTION_TIME_CHANGED", "EVENT_TYPE_ACTION_BLUETOOTH_ENABLED", "EVENT_TYPE_ACTION_WIFI_CHANGED_ACTION" };
	private LogManager mLogManager;
	/**
	 * Becomes RUNNING only once onStart has registered the receiver; onDestroy tears things down
	 * only in that state.
	 */
	private long mState = SERVICE_STATE_STOPPED;
	private IntentFilter mIntentFilter = null;
	/**
	 * Counts rows written while capturing; it is not stored, so each new service instance starts
	 * again from zero.
	 */
	private long mEventCount = 0L;
	private Battery mBattery;
	/**
	 * Starts off and is switched on only by a successful CSV export; clearEventsTable and the
	 * start of every export switch it off.
	 */
	private boolean mCaptureEvents = false;
	private SystemSettings mSystemSettings = null;
    /**
     * The initial 0 is not KEYBOARDHIDDEN_NO, so until the first configuration change
     * processWakeSettings releases the keyboard wake lock.
     */
    private int mKeyboardHidden = 0;
	/**
	 * -1 means no profile is active; it is loaded from status row 1 in onStart and written back
	 * with updateStatus after each change.
	 */
	private long mCurrentProfileId = -1L;
	/**
	 * Set on each non-kick start and used as the notification title.
	 */
	String mAppName;

    static {
        // Runs once when the class loads, so the reflected field is ready before any
        // onConfigurationChanged call.
        initCompatibility();
    };

	/**
	 * Looks up hardKeyboardHidden only on ANDROID_1_5 or later; on older devices or any failure
	 * the field stays null, and onConfigurationChanged catches the resulting exception and keeps
	 * its previous keyboard value.
	 */
	private static void initCompatibility() {
		try {
			if (Globals.mDeviceSDK >= Globals.ANDROID_1_5)
				mConfiguration_hardKeyboardHidden = Configuration.class.getField("hardKeyboardHidden");
		} catch (Exception e) {
		}
	}
	private static Field 			mConfiguration_hardKeyboardHidden;

	/**
	 *	This is a list of callbacks that have been registered with the
	 *	service.  Note that this is package scoped (instead of private) so
	 *	that it can be accessed more efficiently from inner classes.
	 */
	final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();
	/**
	 * Binder handed out by onBind; its methods run on binder threads and mostly delegate to the
	 * service's own methods, while the getters read the shared fields without taking the lock.
	 */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		public void registerCallback(IRemoteServiceCallback cb) {
			if (cb != null)
				mCallbacks.register(cb);
		}
		public void unregisterCallback(IRemoteServiceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}
		public long getState() {
			mLogManager.write("getState return="+mState);
			return mState;
		}
    	public long getEventCount(){
    		return mEventCount;
    	}
    	public int getBatteryLevel(){
    		return mBattery.getLevel();
    	}
    	public int getBatteryVoltage(){
    		return mBattery.getVoltage();
    	}
    	public int getBatteryHealth(){
    		return mBattery.getHealth();
    	}
		public long getActiveProfile() {
			return mCurrentProfileId;
		}
		public void resetActiveProfile() {
			cResetActiveProfile();
		}
		public boolean getMonitorEnabled() {
			mLogManager.write("getMonitorEnabled return="+mMonitorEnabled);
			return mMonitorEnabled;
		}
		public void setMonitorEnabled(boolean enable) {
			cSetMonitorEnabled(enable);
		}
		// Returns the new value, for example false becomes true and true is returned; the read and
		// the switch are two separate steps, not one locked step.
		public boolean toggleMonitorEnabled() {
			setMonitorEnabled(!mMonitorEnabled);
			return mMonitorEnabled;
		}
		// The export runs on the calling binder thread, so the caller waits until both files are
		// written.
		public void writeToCSV(String path) {
			cWriteToCSV(path);
		}
		// Capture stays off until the next successful export; nothing happens once the helper has
		// been released by a boot-time stop.
		public void clearEventsTable() {
 			if (mDbHelper != null){
 				mCaptureEvents = false;
 				mDbHelper.clearEventsTable();
 			}
		}
	};

    /**
     * Opened in onCreate and set to null only when a boot start finds monitoring off; that is why
     * several paths test it for null.
     */
    private PowerDbAdapter	mDbHelper;
    
    /**
     * The last battery status, data and level seen by the receiver, -1 until the first battery
     * broadcast; the monitor calls pass them to Profile.process and the receiver compares against
     * them to skip unchanged readings.
     */
    private int mPrevBatteryStatus = -1;
    private int mPrevBatteryData = -1;
    private int mPrevBatteryLevel = -1;
    
	/**
	 * Globals.setup receives the new SystemSettings, so the settings object must exist first; the
	 * database and log manager must also be ready before onStart runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mSystemSettings = new SystemSettings(this);
		Globals.setup(RemoteService.this, mSystemSettings);
		mBattery = new Battery(this);
		// On any call state other than idle, takes the wake-during-call lock, but only when a
		// timeout other than TIMEOUT_DEFAULT has been chosen.
		mSystemSettings.getTelehonySettings().registerListener(new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state != TelephonyManager.CALL_STATE_IDLE) {
					if (mSystemSettings != null) {
						WakeSettings ws = mSystemSettings.getWakeSettings();
						int timeout = ws.getWakeDuringCallTimeout();
						if (timeout != WakeSettings.TIMEOUT_DEFAULT)
							ws.getWakeDuringCallWakeLock(timeout);
					}
				}
				
			}},PhoneStateListener.LISTEN_CALL_STATE);
		mDbHelper = new PowerDbAdapter(this);
		mDbHelper.open();
		mLogManager = new LogManager(this, "serviceLog.txt");
		mLogManager.write(null);
		ComponentName c;
		// Starting itself with its own action and package makes onStart run and keeps the service
		// started even when it was first created by a bind.
		c = startService(new Intent("com.acme.android.powermanagerpro.REMOTE_SERVICE").setPackage(getPackageName()));
		mLogManager.write("service started="+c.toString());
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		mLogManager.write("startid="+startid);
		if (mDbHelper != null) {
			if (intent.getBooleanExtra("kick", false)){
				mLogManager.write("service kicked");
				onKick();
			}
			else {
				mAppName = this.getString(R.string.app_name);
				if (mState == SERVICE_STATE_STOPPED) {
					Cursor cursor = mDbHelper.fetchStatus(1L);
					// The cursor is read as already positioned.
					int enabled = cursor.getInt(PowerDbAdapter.COLUMN_INDEX_STATUS_MONITOR);
					// This runs with the in-memory profile id (-1 on a fresh instance) and
					// previous readings of -1, and writes row 1; the next lines then replace the
					// in-memory id with the one from the cursor.
					cSetMonitorEnabled(enabled == 1);
					mLogManager.write("set monitor state to "+enabled);
					mCurrentProfileId = cursor.getLong(PowerDbAdapter.COLUMN_INDEX_STATUS_CURRENT_PROFILE_ID);
					mLogManager.write("read mCurrentProfileId="+mCurrentProfileId);
					cursor.close();
					// if monitoring disabled and starting from BootCompleteReceiver
					final boolean bootCompletedBroadcast = intent.getBooleanExtra("BootCompletedBroadcast", false);
					mLogManager.write("bootCompletedBroadcast="+bootCompletedBroadcast);
					// A boot start with monitoring off releases the database and callbacks and
					// stops; mState stays STOPPED, so onDestroy skips its teardown.
					if (bootCompletedBroadcast && enabled == 0) {
						mDbHelper.close();
						mDbHelper = null;
						mCallbacks.kill();
						stopSelf();
					}
					else {
						// Only these five actions are registered, so the receiver's other branches
						// are not reached through this registration; ACTION_BATTERY_CHANGED is
						// sticky, so registering delivers the latest battery broadcast at once and
						// fills the previous readings.
						mIntentFilter = new IntentFilter();
						mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
						mIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
						mIntentFilter.addAction("android.bluetooth.intent.action.ENABLED");
						mIntentFilter.addAction("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED");
						mIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
						registerReceiver(mIntentReceiver, mIntentFilter);
						mState = SERVICE_STATE_RUNNING;
						
						mLogManager.write("++++++++++ Service running");
					}
				}
			}
		}
	}
	public void onKick() {
    	processWakeSettings();
    }

	@Override
	public void onDestroy() {
		
		// Teardown depends on the receiver having been registered, which RUNNING marks; the log
		// line afterwards is written in either case.
		if (mState == SERVICE_STATE_RUNNING) {
			WakeSettings ws = mSystemSettings.getWakeSettings();
			ws.releaseKeyboardWakeLock();
			mState = SERVICE_STATE_STOPPED;
			mLogManager.write("Service stopped");
			if (mIntentReceiver != null)
				unregisterReceiver(mIntentReceiver);
		 	mDbHelper.close();
			mCallbacks.kill();
		}
		mLogManager.write("---------- service onDestroy");
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		mLogManager.write(null);
		// Only an intent whose action is the IRemoteService class name gets the binder; any other
		// action gets null and the bind fails.
		return IRemoteService.class.getName().equals(intent.getAction()) ? mBinder : null;
	}

	@Override
	public void onLowMemory() {
		mLogManager.write(null);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mLogManager.write("keyboardHidden="+newConfig.keyboardHidden);
		// ANDROID_1_0 and 1_1 read keyboardHidden directly, while later versions read
		// hardKeyboardHidden by reflection; on an exception mKeyboardHidden keeps its previous
		// value, and the wake lock is re-evaluated either way.
		switch (Globals.mDeviceSDK) {
			case Globals.ANDROID_1_0:
			case Globals.ANDROID_1_1:	mKeyboardHidden = newConfig.keyboardHidden;
					break;
			default:
				try {
					mKeyboardHidden = mConfiguration_hardKeyboardHidden.getInt(newConfig);
				} catch (Exception e) {}
				break;
		}
    	processWakeSettings();
	}
    /**
     * Called from onKick, configuration changes, onDestroy-free paths after each Profile.process,
     * so the lock always matches the latest keyboard state and option value.
     */
    public void processWakeSettings() {
    	WakeSettings ws = mSystemSettings.getWakeSettings();
    	// The keyboard wake lock is held only while the option is on and the keyboard is open. In
    	// every other case it is released.
    	if (ws.getWakeWhileKeyboardOpen() != 0){
    		if (mKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO)
    			ws.getKeyboardWakeLock();
    		else
    			ws.releaseKeyboardWakeLock();
    	}
    	else
    		ws.releaseKeyboardWakeLock();
    }
	@Override
	protected void finalize() {
		mLogManager.write(null);
	}

	/**
	 * The id is cleared before processing, so Profile.process is given -1 as the current profile;
	 * with monitoring off the id simply stays -1 and nothing is written here.
	 */
	public synchronized void cResetActiveProfile() {
		mCurrentProfileId = -1;
		if (mMonitorEnabled) {
			mCurrentProfileId = Profile.process(mDbHelper, this, mSystemSettings, mPrevBatteryStatus, mPrevBatteryData, mPrevBatteryLevel, 0, mCurrentProfileId);
			processWakeSettings();
			mDbHelper.updateStatus(1L, -1, mCurrentProfileId, -1);
			mLogManager.write("reset active profile, profile applied="+mCurrentProfileId);
			broadcastEvent(ProfilesList.MSG_UPDATE_SCREEN, null);
		}
	}
    /**
     * Shared by the binder, the receiver and the monitor calls; only cSetMonitorEnabled changes
     * it.
     */
    boolean mMonitorEnabled = false;
	/**
	 * Example of disabling: the flag becomes false, the nested cResetActiveProfile call (the lock
	 * is reentrant) only sets the id to -1, then row 1 is written with flag 0 and id -1 and
	 * clients are told to redraw.
	 */
	public synchronized void cSetMonitorEnabled(boolean enable) {
		mMonitorEnabled = enable;
		if (enable) {
			mCurrentProfileId = Profile.process(mDbHelper, this, mSystemSettings, mPrevBatteryStatus, mPrevBatteryData, mPrevBatteryLevel, 0, mCurrentProfileId);
			processWakeSettings();
			mLogManager.write("set monitor enabled, profile applied="+mCurrentProfileId);
		}
		else {
			cResetActiveProfile();
			mLogManager.write("set monitor disabled");
		}
		mDbHelper.updateStatus(1L, enable ? 1 : 0, mCurrentProfileId, -1);
		mLogManager.write("set monitor enabled, profile applied="+mCurrentProfileId);
		broadcastEvent(ProfilesList.MSG_UPDATE_SCREEN, null);
	}
	/**
	 * Maps each received action to an event type and a data value, updates the battery and profile
	 * state for battery broadcasts, and may record the event; any exception is logged with the
	 * action, or with "invalid intent" if it failed before the action was read.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = "invalid intent";
			try {
				if (Globals.mExpired)
					return;
				action = intent.getAction();
				boolean processed = false;
				int eventType, data, status, level, health, voltage, temperature;
				// Everything starts at zero, so non-battery events are recorded with zeros in the
				// battery columns.
				eventType = data = status = level = health = voltage = temperature = 0;
				mLogManager.write("action="+action);
				final long currentTime = System.currentTimeMillis();
				final long uptime = SystemClock.elapsedRealtime();
				if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
					eventType = EVENT_TYPE_ACTION_AIRPLANE_MODE_CHANGED;
					// Data is 1 when airplane mode is on and 0 otherwise.
					boolean state = intent.getBooleanExtra("state",false);
					if (state)
						data = 1;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					eventType = EVENT_TYPE_ACTION_BATTERY_CHANGED;
					mBattery.actionBatteryChanged(intent);
					processed = true;
				}
				else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
					eventType = EVENT_TYPE_ACTION_BATTERY_LOW;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_CAMERA_BUTTON)) {
					eventType = EVENT_TYPE_ACTION_CAMERA_BUTTON;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_DATE_CHANGED)) {
					eventType = EVENT_TYPE_ACTION_DATE_CHANGED;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
					eventType = EVENT_TYPE_ACTION_HEADSET_PLUG;
					data = intent.getIntExtra("state",0);
					processed = true;
				}
				else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
					eventType = EVENT_TYPE_ACTION_NEW_OUTGOING_CALL;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					eventType = EVENT_TYPE_ACTION_SCREEN_OFF;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					eventType = EVENT_TYPE_ACTION_SCREEN_ON;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					eventType = EVENT_TYPE_ACTION_TIMEZONE_CHANGED;
					processed = true;
				}
				else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
					eventType = EVENT_TYPE_ACTION_TIME_CHANGED;
					processed = true;
				}
				else if (action.equals("android.bluetooth.intent.action.ENABLED")) {
					eventType = EVENT_TYPE_BLUETOOTH_ENABLED;
					broadcastEvent(ProfilesList.MSG_UPDATE_SCREEN, "bluetooth_on");
					processed = true;
				}
				else if (action.equals("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED")) {
					// state 2 means bluetooth is on
					int state = intent.getIntExtra("android.bluetooth.intent.BLUETOOTH_STATE", 0);
					eventType = EVENT_TYPE_BLUETOOTH_ENABLED;
					data = state;
					if (state == 2)
						broadcastEvent(ProfilesList.MSG_UPDATE_SCREEN, "bluetooth_on");
					processed = true;
				}
				else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
			        // The Wi-Fi state goes into data; only WIFI_STATE_ENABLED asks clients to
			        // redraw with "wifi_on".
			        int state = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE, android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN);
			        eventType = EVENT_TYPE_WIFI_CHANGED_ACTION;
			        data = state;
			        if (state == android.net.wifi.WifiManager.WIFI_STATE_ENABLED)
			        	broadcastEvent(ProfilesList.MSG_UPDATE_SCREEN, "wifi_on");
					processed = true;
				}
				mLogManager.write("processed="+processed);
				// Checked on every broadcast once the version manager and database exist; when the
				// check is true the user is notified, clients get message 4, and the event is
				// neither processed nor recorded.
				if (Globals.mVersionManager != null && mDbHelper != null && Globals.mVersionManager.checkTrialPeriod(mDbHelper)){
					showNotification("Power manager expired");
					broadcastEvent(4, null);
				}
				else if (processed) {
					if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
						// Read after actionBatteryChanged above has updated mBattery from this
						// intent.
						data = mBattery.getData();
						status = mBattery.getStatus();
						level = mBattery.getLevel();
						health = mBattery.getHealth();
						voltage = mBattery.getVoltage();
						temperature = mBattery.getTemperature();
						mLogManager.write("data="+data+" status="+status+" level="+level+" health="+health+" voltage="+voltage+" temperature="+temperature);
						// Held like the binder's monitor calls, which change the same profile id.
						if (mMonitorEnabled) synchronized (RemoteService.this) {
							mLogManager.write("mPrevBattData="+mPrevBatteryData+" mPrevBattStatus="+mPrevBatteryStatus+" mPrevBattLevel="+mPrevBatteryLevel);
							// Only a change in status, data or level reprocesses; for example
							// level 80 then 79 applies profiles again, while a change in voltage
							// or temperature alone does not.
							if (status != mPrevBatteryStatus || data != mPrevBatteryData || level != mPrevBatteryLevel) {
								final int profileId = Profile.process(mDbHelper, RemoteService.this, mSystemSettings, status, data, level, 0, mCurrentProfileId);
								processWakeSettings();
								mLogManager.write("profileId="+profileId+" mCurrentProfileId="+mCurrentProfileId);
								// A notification appears only when a profile id is returned and
								// differs from the current one; a result of -1 still replaces the
								// current id below, without a notification.
								if (profileId != -1 && profileId != mCurrentProfileId) {
									if (Globals.mDeviceSDK > Globals.ANDROID_1_1)
										Globals.mFinishing = true;
									Cursor curProfile = mDbHelper.fetchProfile(profileId);
									String profileName = curProfile.getString(PowerDbAdapter.COLUMN_INDEX_PROFILE_NAME);
									curProfile.close();
									showNotification(profileName+" profile applied");
								}
								mCurrentProfileId = profileId;
								mDbHelper.updateStatus(1L, -1, mCurrentProfileId, -1);
								mLogManager.write("process intent, profile applied="+mCurrentProfileId);
							}
						}
						// Updated on every battery broadcast, even with monitoring off, so
						// enabling monitoring later starts from the latest readings.
						mPrevBatteryStatus = status;
						mPrevBatteryData = data;
						mPrevBatteryLevel = level;
						broadcastEvent(ProfilesList.MSG_UPDATE_SCREEN, null);
					}
					// Every handled event type is recorded, battery ones included, but only while
					// capture is on.
					if (mCaptureEvents) {
						mEventCount++;
						mDbHelper.createEvent(currentTime, uptime, eventType, data, status, level, health, voltage, temperature);
					}
				}
			} catch (Exception ex) {
				mLogManager.write("********** exception in broadcast receiver\n"
						+"Intent: " + action + "\n"
						+ex.toString() + "\n"
						+"Stack Trace: "+"\n"
						+LogManager.getStackTraceString(ex.getStackTrace())
						);
				
			}
		}
	};
	/**
	 * Synchronized because a RemoteCallbackList allows only one broadcast at a time between
	 * beginBroadcast and finishBroadcast; a callback whose process has died is skipped.
	 */
	private synchronized void broadcastEvent(int msgType, String data) {
		final int N = mCallbacks.beginBroadcast();
		for (int i=0; i<N; i++) {
			try {
				mLogManager.write("send message - type="+msgType+" data="+data);
				mCallbacks.getBroadcastItem(i).sendMessage(msgType, data);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}
		mCallbacks.finishBroadcast();
	}
	private void showNotification(String message) {
		mLogManager.write(message);
		// Once the trial has expired the preference is not checked, so expiry notices are always
		// shown.
		if (!Globals.mExpired){
			boolean disableNotifications = Preferences.getDisableNotifications();
			mLogManager.write("shared prefs disable_notifications="+disableNotifications);
			if (disableNotifications)
				return;
		}
		Notification n = new Notification(R.drawable.notification, message, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ProfilesList.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		n.setLatestEventInfo(this, mAppName, message, contentIntent);
		n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
		// The same id is reused, so each notification replaces the previous one; auto-cancel
		// removes it when tapped, and tapping opens ProfilesList in a new task.
		Globals.mNotificationManager.notify(R.string.app_name, n);
	}
	public void cWriteToCSV(String path) {
		mLogManager.write("eWriteToCSV path="+path);
		// If the directory cannot be created, an error toast is sent and nothing is
		// written.
		File dir = new File(path);
		if (!dir.exists()){
			if (!dir.mkdirs()){
				String s = "Unable to create path "+path;
				broadcastEvent(ProfilesList.MSG_TOAST, s);
				Log.d(TAG, "PowerManager: "+s);
				return;
			}
		}
		long cur_time = System.currentTimeMillis();
		// Both files share one timestamp, for example path "/sdcard/pm" at time 1000 gives
		// "/sdcard/pm/1000.power.csv" and "/sdcard/pm/1000.events.csv".
		String powerFilename = path+File.separatorChar+cur_time+".power.csv";
		String eventsFilename = path+File.separatorChar+cur_time+".events.csv";
		if (mDbHelper != null) {
			// Capture stays off during the export and is turned back on only after it succeeds.
			mCaptureEvents = false;
			File powerFile = new File(powerFilename);
			File eventsFile = new File(eventsFilename);
			PrintWriter pf = null, ef = null;
			Cursor c = null;
			try {
				boolean bCreated;
			    bCreated = powerFile.createNewFile();
				mLogManager.write(powerFilename+" createNewFile() = "+bCreated);
				pf = new PrintWriter(powerFile);
			    bCreated = eventsFile.createNewFile();
				mLogManager.write(eventsFilename+" createNewFile() = "+bCreated);
				ef = new PrintWriter(eventsFile);
				c = mDbHelper.fetchAllEvents();
				pf.print("id,date,time,uptime-ms,event,status,batt-level,batt-health,voltage-"+getString(R.string.battery_info_voltage_units)+",temp-"+getString(R.string.battery_info_temperature_units));
				pf.println();
				ef.print("id,date,time,uptime-ms,event,data");
				ef.println();
				// Battery rows go to the power file and every other row to the events file; the
				// loop stops after the last row.
				if (c.moveToFirst()){
					do {
						int event = c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_EVENT_TYPE);
						PrintWriter p;
						if (event == EVENT_TYPE_ACTION_BATTERY_CHANGED)
							p = pf;
						else
							p = ef;
						long id = c.getLong(PowerDbAdapter.COLUMN_INDEX_ROWID);
						p.print(id+",");
						long ctime = c.getLong(PowerDbAdapter.COLUMN_INDEX_EVENT_CTIME);
						GregorianCalendar g = new GregorianCalendar();
						g.setTimeInMillis(ctime);
						// Calendar months count from zero, hence the +1; fields are not
						// zero-padded, so five past nine and three seconds prints as 9:5:3.
						p.print((g.get(GregorianCalendar.MONTH)+1)+"/"+g.get(GregorianCalendar.DAY_OF_MONTH)+"/"+g.get(GregorianCalendar.YEAR)+",");
						p.print(g.get(GregorianCalendar.HOUR_OF_DAY)+":"+g.get(GregorianCalendar.MINUTE)+":"+g.get(GregorianCalendar.SECOND)+",");
						String uptime = c.getString(PowerDbAdapter.COLUMN_INDEX_EVENT_UTIME);
						p.print(uptime+",");
						p.print(eventNames[event]+",");
						int data = c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_DATA);
						// Only non-battery rows get the data column; battery rows get their
						// columns from mBattery.writeToCSV instead.
						if (event != EVENT_TYPE_ACTION_BATTERY_CHANGED)
							p.print(data+",");
						if (event == EVENT_TYPE_ACTION_BATTERY_CHANGED)
							mBattery.writeToCSV(p, c);
						p.println();
					} while (c.isLast() == false && c.moveToNext());
				}
				c.close();
				pf.close();
				ef.close();
				// PrintWriter keeps its write errors, such as a full card, to itself.
				if (pf.checkError() || ef.checkError())
					throw new IOException("write error");
			}
			catch(Exception e){
				mLogManager.write("Exception in writeToCSV - "+e.toString());
				// A failed export sends an error toast and leaves capture off.
				broadcastEvent(ProfilesList.MSG_TOAST, "Unable to write to "+path);
				return;
			}
			finally {
				// Also runs after an exception, closing whatever was already opened.
				if (c != null) c.close();
				if (pf != null) pf.close();
				if (ef != null) ef.close();
			}
			mCaptureEvents = true;
			String s = "Wrote to "+path;
			broadcastEvent(ProfilesList.MSG_TOAST, s);
			mLogManager.write(s);
		}
		else
			mLogManager.write("service not connected");
	}
}
