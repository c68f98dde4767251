package com.acme.android.powermanagerpro.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

//
// WakeSettings - manage the various wake settings
//
public class WakeSettings {
	
	//
	// Constants
	//
	public static final int TIMEOUT_DEFAULT = 10000;
	public static final String SETTING_DURING_CALL_TIMEOUT = "during_call_timeout";
	public static final String SETTING_WHILE_KEYBOARD_OPEN = "while_keyboard_open";
	public static final int TYPE_DURING_CALL_TIMEOUT = 0;
	public static final int TYPE_WHILE_KEYBOARD_OPEN_TIMEOUT = 1;
	
	//
	// Members
	//
	PowerManager mPowerManager;
	PowerManager.WakeLock mWakeLockFull;
	PowerManager.WakeLock mWakeLockDim;
	Context mContext;
	ContentResolver mResolver;
	
	//
	// WakeSettings - Constructor
	//
	public WakeSettings(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
		
		// Create the wake locks once, up front.
		mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mWakeLockDim = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"com.acme.android.powermanagerpro.WakeManager");
		// Not reference counted: one release undoes any number of acquire calls.
		mWakeLockDim.setReferenceCounted(false);
		// Uses the same tag as the dim lock, but the two locks are held independently.
		mWakeLockFull = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"com.acme.android.powermanagerpro.WakeManager");
		mWakeLockFull.setReferenceCounted(false);
	}
	
	//
	// getWakeDuringCallTimeout
	//
	public int getWakeDuringCallTimeout() {
		// Used when the setting has never been written: 10000 ms.
		int res = TIMEOUT_DEFAULT;	// default to 10-seconds
		try {
			res = Settings.System.getInt(mResolver, SETTING_DURING_CALL_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			// don't particularly care if we can't find the setting.
		}
		return res;
	}
	
	//
	// setWakeDuringCallTimeout
	//
	public void setWakeDuringCallTimeout(int timeout) {
		Settings.System.putInt(mResolver, SETTING_DURING_CALL_TIMEOUT, timeout);
	}
	
	//
	// getWakeWhileKeyboardOpen
	//
	// "while_keyboard_open" is read from the global system settings.
	public int getWakeWhileKeyboardOpen() {
		int res = 0;
		try {
			// A missing setting reads as 0.
			res = Settings.System.getInt(mResolver, SETTING_WHILE_KEYBOARD_OPEN);
		} catch (Settings.SettingNotFoundException e) {
			// don't particularly care if we can't find the setting.
		}
		return res;
	}

	//
	// setWakeWhileKeyboardOpen
	//
	public void setWakeWhileKeyboardOpen(int enabled) {
		Settings.System.putInt(mResolver, SETTING_WHILE_KEYBOARD_OPEN, enabled);
	}
	
	//
	// getKeyboardWakeLock
	//
	public void getKeyboardWakeLock() {
		// Keep the screen fully on while the keyboard is open.
		mWakeLockFull.acquire();

		// Reset the user activity timeout so the screen stays on for
		// however long it is set to in the settings.
		mPowerManager.userActivity(SystemClock.uptimeMillis(), false);
	}
	
	//
	// releaseKeyboardWakeLock
	//
	public void releaseKeyboardWakeLock() {
		// One call drops the lock, however many times getKeyboardWakeLock ran.
		mWakeLockFull.release();
	}
	
	//
	// getWakeDuringCallWakeLock
	//
	public void getWakeDuringCallWakeLock(int timeout) {
		// Held for timeout milliseconds, then released by the system without a release call.
		mWakeLockDim.acquire(timeout);
	}
	
}
