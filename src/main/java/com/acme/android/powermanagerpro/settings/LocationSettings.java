/*
 * Reads and changes whether the GPS and network location providers are enabled, choosing one of
 * two paths by Globals.mDeviceSDK. A static initializer resolves the platform methods by
 * reflection once, when the class loads. At or below ANDROID_1_5 the code rewrites the
 * comma-separated allowed-providers string and pushes it through putString and updateProviders.
 * Above that it calls isLocationProviderEnabled and setLocationProviderEnabled on Settings.Secure.
 * The toggles read the current state and write its negation. A failed lookup is logged and leaves
 * its method field null; later calls on that path log an exception, and the getters then report
 * false.
 */
package com.acme.android.powermanagerpro.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.acme.android.powermanagerpro.Globals;

import java.lang.reflect.Method;

//
// LocationSettings - manage the various location settings
//
public class LocationSettings {
	
	//
	// private methods and data for compatability with different SDKs
	//
    private static Class mSettings;
    /**
     * Resolved only when the SDK is at most ANDROID_1_5, like mLocationManager_updateProviders;
     * setProviders needs both.
     */
    private static Method mSettings_putString;
    private static Method mLocationManager_updateProviders;
    /**
     * Resolved only above ANDROID_1_5 and used by the getters on that path.
     */
    private static Method mSettings_isLocationProviderEnabled;
    /**
     * Resolved only above ANDROID_1_5 and used by the setters on that path.
     */
    private static Method mSettings_setLocationProviderEnabled;

	static {
		// Runs once when the class loads, so Globals.mDeviceSDK must already hold the device SDK
		// by then; changing it later does not resolve the methods again.
		initCompatibility();
	}
	
	@SuppressWarnings("unchecked")  // for getMethod stuff below
	private static void initCompatibility() {
		try {
			// Below ANDROID_1_5 the provider list is written through Settings.System; ANDROID_1_5
			// and newer go to initCompatibility2.
			if (Globals.mDeviceSDK < Globals.ANDROID_1_5)
			{
				mLocationManager_updateProviders = LocationManager.class.getMethod("updateProviders");
				mSettings = Settings.System.class;
				mSettings_putString = Settings.System.class.getMethod(
						"putString", new Class[] { ContentResolver.class,
								String.class, String.class });
			}
			else
				initCompatibility2();
			
		} catch (Exception e) {
			Log.e("PowerManager", "Exception in LocationSettings.initCompatability e = " + e);
		}
	}

	@SuppressWarnings("unchecked")  // for getMethod stuff below
	private static void initCompatibility2() {
		try {
			// Do we want to use Settings.Secure class from SDK 3 instead of
			// Settings.System from SDK 2? (only SDK3)
			if (Globals.mDeviceSDK == Globals.ANDROID_1_5) {
				// Exactly ANDROID_1_5 uses the same string-based path as older SDKs, but writes
				// through Settings.Secure.
				mLocationManager_updateProviders = LocationManager.class .getMethod("updateProviders");
				mSettings = Settings.Secure.class;
				mSettings_putString = Settings.Secure.class .getMethod(
						"putString", new Class[] { ContentResolver.class,
								String.class, String.class });
				
			} else {
				// Many methods are different in SDK 4 and up so use
				// Settings.Secure
				mSettings = Settings.Secure.class;
				mSettings_isLocationProviderEnabled = Settings.Secure.class
						.getMethod("isLocationProviderEnabled", new Class[] {
								ContentResolver.class, String.class });
			
			
			// Still inside the else branch, so on ANDROID_1_5 this field stays null.
			mSettings_setLocationProviderEnabled = Settings.Secure.class
					.getMethod("setLocationProviderEnabled", new Class[] {
							ContentResolver.class, String.class, boolean.class });
			}
		} catch (Exception e) {
			Log.e("PowerManager", "Exception in LocationSettings.initCompatability e = " + e);
		}
	}

	Context mContext;
	ContentResolver mResolver;
	LocationManager mLocationManager;
	
	//
	// LocationSettings - Constructor
	//
	public LocationSettings(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	//
	// getAllowedProviders - gets string of currently enabled providers
	//
	private String getAllowedProviders() {
		// A missing setting becomes the empty string, so callers can use contains without a null
		// check.
		String providers = Settings.System.getString(mResolver, Settings.System.LOCATION_PROVIDERS_ALLOWED);
		if (providers == null) {
			providers = "";
		}
		return providers;
	}
	
	//
	// setProviders - sets which providers should be enabled and updates them
	//
	private void setProviders(String providers) {
		try {
			// putString is static, so the receiver passed to invoke is ignored; the list is
			// written first, then LocationManager is asked to reapply the providers.
			mSettings_putString.invoke(mSettings, mResolver, Settings.System.LOCATION_PROVIDERS_ALLOWED, providers);
			mLocationManager_updateProviders.invoke(mLocationManager);
		}
		catch (Exception e) {
			Log.e("PowerManager", "LocationSettings.setProviders exception =" + e);
		}
	}

	//
	// getGpsEnabled - getting GPS provider enabled from settings
	//
	public boolean getGpsEnabled() {
		
		boolean isEnabled = false;
		if (Globals.mDeviceSDK <= Globals.ANDROID_1_5)
		{
			String providers = getAllowedProviders();
			// A substring test on the comma-separated list; for example, "network,gps" contains
			// gps.
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				isEnabled = true;
			}
		}
		else {
			try {
				// Unboxes the reflected Boolean; a null method or a failing call is caught and
				// leaves false.
				isEnabled = (Boolean) mSettings_isLocationProviderEnabled.invoke(mSettings, mResolver, LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				Log.e("PowerManager", "isLocationProviderEnabled exception =" + e);
			}
		}
		return isEnabled;
		
	}

	//
	// getNetworkEnabled - getting Network provider enabled from settings
	//
	public boolean getNetworkEnabled() {
		
		boolean isEnabled = false;
		if (Globals.mDeviceSDK <= Globals.ANDROID_1_5) {
			String providers = getAllowedProviders();
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				isEnabled = true;
			}
		}
		else {
			try {
				isEnabled = (Boolean) mSettings_isLocationProviderEnabled.invoke(mSettings, mResolver, LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				Log.e("PowerManager", "isLocationProviderEnabled exception =" + e);
			}
		}
		return isEnabled;
	}
	
	//
	// setGpsEnabled - setting GPS provider enabled preferences
	//
	public void setGpsEnabled(boolean isEnabled) {
		if (Globals.mDeviceSDK <= Globals.ANDROID_1_5) {
			String providers = getAllowedProviders();
			String newProviders = "";
			// Rebuilds the list from scratch, keeping only whether the other provider is currently
			// present; for example, "network,gps" with isEnabled false gives "network", and
			// "network" with true gives "network,gps".
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				newProviders += LocationManager.NETWORK_PROVIDER;
			}
			if (isEnabled) {
				newProviders += ",";
				newProviders += LocationManager.GPS_PROVIDER;
			}
			setProviders(newProviders);
		}
		else
		{
			try {
				mSettings_setLocationProviderEnabled.invoke(mSettings, mResolver, LocationManager.GPS_PROVIDER, isEnabled);
			} catch (Exception e) {
				Log.e("PowerManager", "setLocationProviderEnabled exception =" + e);
			}
		}
	}


	//
	// setNetworkEnabled - setting Network provider enabled preferences
	//
	public void setNetworkEnabled(boolean isEnabled) {
		if (Globals.mDeviceSDK <= Globals.ANDROID_1_5)
		{
			String providers = getAllowedProviders();
			String newProviders = "";
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				newProviders += LocationManager.GPS_PROVIDER;
			}
			if (isEnabled) {
				newProviders += ",";
				newProviders += LocationManager.NETWORK_PROVIDER;
			}
			setProviders(newProviders);
		}
		else {
			try {
				mSettings_setLocationProviderEnabled.invoke(mSettings, mResolver, LocationManager.NETWORK_PROVIDER, isEnabled);
			} catch (Exception e) {
				Log.e("PowerManager", "setLocationProviderEnabled exception =" + e);
			}
		}
	}

	//
	// toggleGpsEnabled - toggle current state of GPS Provider
	//
	public void toggleGpsEnabled() {
		// The read and the write are two separate settings accesses, so a change made between them
		// elsewhere is overwritten.
		boolean isEnabled = getGpsEnabled();
		setGpsEnabled(!isEnabled);
	}
	
	//
	// toggleNetworkEnabled - toggle current state of Network Provider
	//
	public void toggleNetworkEnabled() {
		boolean isEnabled = getNetworkEnabled();
		setNetworkEnabled(!isEnabled);
	}
	
}
