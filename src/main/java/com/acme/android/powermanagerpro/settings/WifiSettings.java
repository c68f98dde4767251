package com.acme.android.powermanagerpro.settings;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.acme.android.powermanagerpro.Globals;

//
// WifiSettings - manage the various wifi system settings
//
public class WifiSettings {
	
	//
	// Members
	//
	Context mContext;
	WifiManager mWifiManager;
	
	//
	// WifiSettings - Constructor
	//
	public WifiSettings(Context context) {
		mContext = context;
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	//
	// isWifiEnabled - check whether wifi is enabled
	//
	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}
	
	//
	// setWifiEnabled - set whether wifi is enabled
	//
	public void setWifiEnabled(boolean enabled) {
		// On the emulator the radio is never switched.
		if (!Globals.mIsOnEmulator) {
			mWifiManager.setWifiEnabled(enabled);
		}
	}

	//
	// toggleWifiEnabled - toggle the state of wifi radio
	//
	public boolean toggleWifiEnabled() {
		boolean retVal = isWifiEnabled();
		
		// On the emulator, the current state is reported unchanged.
		if (Globals.mIsOnEmulator)
			return retVal;
		
		// Returns the requested new state, not one read back after the switch.
		retVal = !isWifiEnabled();
		
		setWifiEnabled(retVal);
		return retVal;
	}
}
