package com.acme.android.powermanagerpro.settings;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

//
// TelephonySettings - manage the various telephony system settings 
//
public class TelephonySettings {

	private PhoneStateListener mPhoneStateListener;
	private String mNetworkCountryIso;
	private String mDeviceId;
	private TelephonyManager mTelephone;
	
	//
	// TelephonySettings - Constructor
	//
	public TelephonySettings(Context context) {
		mTelephone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The country code and device ID are read once here. Later changes, e.g. roaming into
		// another country, are not seen by the getters.
		mNetworkCountryIso = mTelephone.getNetworkCountryIso();
		mDeviceId = mTelephone.getDeviceId();
	}
	
	//
	// registerListener - register PhoneStateListener
	//
	public void registerListener(PhoneStateListener phoneStateListener, int listenEvents) {
		// Only the latest listener is kept, and that is the one unRegisterListener stops.
		mPhoneStateListener = phoneStateListener;
		mTelephone.listen(mPhoneStateListener, listenEvents);
	}
	
	//
	// unRegisterListener - unregister PhoneStateListener
	//
	public void unRegisterListener() {
		// LISTEN_NONE stops all events for this listener.
		mTelephone.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	//
	// getNetworkType - get the type of the network associated with the phone
	//
	public int getNetworkType() {
		return mTelephone.getNetworkType();
	}
	
	//
	// getNetworkCountryIso
	//
	public String getNetworkCountryIso() {
		return mNetworkCountryIso;
	}
	
	//
	// getDeviceId - the device ID read at construction
	//
	public String getDeviceId() {
		return mDeviceId;
	}
	
}
