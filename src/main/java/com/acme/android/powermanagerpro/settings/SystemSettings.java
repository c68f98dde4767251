/*
 * Builds one instance of each settings wrapper from the same Context at construction and hands
 * them out through getters, so every caller of one SystemSettings shares the same wrapper objects.
 * The wrappers are built in field order, and the static initializers of classes such as
 * LocationSettings and SoundAndDisplaySettings run at the first construction here if the class is
 * not yet loaded.
 */
package com.acme.android.powermanagerpro.settings;

import android.content.Context;

//
// SystemSettings - manage the various system settings
//
public class SystemSettings {
	
	//
	// Members
	//
	private WakeSettings mWakeSettings;
	private SoundAndDisplaySettings mSoundAndDisplaySettings;
	private LocationSettings mLocationSettings;
	private WifiSettings mWifiSettings;
	private BluetoothSettings mBluetoothSettings;
	private TelephonySettings mTelephonySettings;
	private SyncSettings mSyncSettings;
	
	//
	// SystemSettings - Constructor
	//
	public SystemSettings(Context context) {
		// WakeSettings creates its two wake locks here, once per SystemSettings.
		mWakeSettings = new WakeSettings(context);
		mSoundAndDisplaySettings = new SoundAndDisplaySettings(context);
		mLocationSettings = new LocationSettings(context);
		mWifiSettings = new WifiSettings(context);
		mBluetoothSettings = new BluetoothSettings(context);
		mTelephonySettings = new TelephonySettings(context);
		mSyncSettings = new SyncSettings(context);
	}
	
	//
	// getWakeSettings - getter
	//
	public WakeSettings getWakeSettings() {
		// Returns the same instance on every call, so wake locks acquired through it can be
		// released through a later call.
		return mWakeSettings;
	}
	
	//
	// getSoundAndDisplaySettings - getter
	//
	public SoundAndDisplaySettings getSoundAndDisplaySettings() {
		return mSoundAndDisplaySettings;
	}
	
	//
	// getWifiSettings - getter
	//
	public WifiSettings getWifiSettings() {
		return mWifiSettings;
	}
	
	//
	// getLocationSettings - getter
	//
	public LocationSettings getLocationSettings() {
		return mLocationSettings;
	}
	
	//
	// getBluetoothSettings - getter
	//
	public BluetoothSettings getBluetoothSettings() {
		return mBluetoothSettings;
	}
	
	//
	// getTelehonySettings - getter
	//
	public TelephonySettings getTelehonySettings() {
		return mTelephonySettings;
	}
	
	//
	// getSyncSettings
	//
	public SyncSettings getSyncSettings() {
		return mSyncSettings;
	}
}
