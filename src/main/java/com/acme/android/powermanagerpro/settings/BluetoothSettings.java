package com.acme.android.powermanagerpro.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

//
// BluetoothSettings - manage Bluetooth system settings
//
public class BluetoothSettings {
	
	//
	// Intents
	//
	public static final String ENABLED_ACTION = "android.bluetooth.intent.action.ENABLED";
	public static final String DISABLED_ACTION = "android.bluetooth.intent.action.DISABLED";
	
	//
	// Members
	//
	Context mContext;
	BluetoothAdapter mBluetooth;
	
	//
	// BluetoothSettings - Constructor
	//
	public BluetoothSettings(Context context) {
		mContext = context;
		// Null when the device has no Bluetooth adapter. Every method then does nothing and reports
		// disabled.
		mBluetooth = BluetoothAdapter.getDefaultAdapter();
	}
	
	//
	// getBluetoothEnabled - whether Bluetooth is enabled
	//
	public boolean getBluetoothEnabled() {
		boolean retVal = false;
		if (mBluetooth != null) {
			retVal = mBluetooth.isEnabled();
		}
		return retVal;
	}
	
	//
	// setBluetoothEnabled - enable or disable Bluetooth
	//
	public void setBluetoothEnabled(boolean enabled) {
		if (mBluetooth != null) {
			if (!enabled) {
				// Discovery is stopped before the radio is turned off.
				mBluetooth.cancelDiscovery();
				mBluetooth.disable();
			} else {
				mBluetooth.enable();
			}
		}
	}
	
	//
	// toggleBluetoothEnabled - toggle whether Bluetooth radio is on or off
	// returns the new boolean state
	//
	public boolean toggleBluetoothEnabled() {
		// Returns the requested state, not one read back after the switch.
		boolean retVal = !getBluetoothEnabled();
		setBluetoothEnabled(retVal);
		return retVal;
	}
	
}
