package com.acme.android.powermanagerpro.settings;

import android.content.Context;
import android.content.Intent;
import android.os.ServiceManager;
import android.provider.Sync;
import android.util.Log;

import com.acme.android.powermanagerpro.Globals;

//
// SyncSettings - manage the various sync settings
//
public class SyncSettings {

	//
	// Constants
	//
	private static final String CONTENT_SERVICE_NAME = "content";
	// the following action is from Intents.Sync, which is not in the public API
	private static final String SYNC_CONNECTION_SETTING_CHANGED = "com.android.sync.SYNC_CONN_STATUS_CHANGED";
	public static final String SYNC_AUTO = "sync_auto";
	
	//
	// Private data members and methods for compatability with different Android SDKs
	//
	private static IContentService mContentService;
	static {
		initCompatibility();
	}
	
	private static void initCompatibility() {
		try {
			// Below SDK 4 we use android.provider.Sync. From SDK 4 onward we
			// use the Content Service directly.
			if (Globals.mDeviceSDK >= Globals.ANDROID_1_6) {
				// Stays null below SDK 4 or if the lookup fails. The SDK 4 paths then throw inside
				// their try blocks and only log.
				mContentService = IContentService.Stub.asInterface(ServiceManager.getService(CONTENT_SERVICE_NAME));
			}
		}
		catch (Exception e) {
			Log.d("PowerManager", e.toString());
		}
	}

	Context mContext;
	
	//
	// SyncSettings - Constructor
	//
	public SyncSettings(Context context) {
		mContext = context;
	}
	
	//
	// getAutoSyncEnabled - get state of whether the device is set to sync with the network
	//
	public boolean getAutoSyncEnabled() {
		boolean isEnabled = false;
		if (Globals.mDeviceSDK >= Globals.ANDROID_1_6) {
			try {
				// Any failure leaves isEnabled false.
				isEnabled = mContentService.getListenForNetworkTickles();
			} catch (Exception e) {
				Log.d("PowerManager", e.toString());
			}
		} else {
			Sync.Settings.QueryMap syncSettings = new Sync.Settings.QueryMap(mContext.getContentResolver(), 
					true, null);
			isEnabled = syncSettings.getListenForNetworkTickles();
			// remember to close QueryMap - otherwise you get a 'leaked cursor' error in logcat
			syncSettings.close();
		}
		return isEnabled;
	}

	//
	// setAutoSyncEnabled - set state of whether the device is set to sync with the network
	//
	public void setAutoSyncEnabled(boolean isEnabled) {
		if (Globals.mDeviceSDK >= Globals.ANDROID_1_6) {
			try {
				mContentService.setListenForNetworkTickles(isEnabled);
			} catch (Exception e) {
				Log.d("PowerManager", e.toString());
			}
		}
		else {
			Sync.Settings.QueryMap syncSettings = new Sync.Settings.QueryMap(mContext.getContentResolver(), 
					true, null);
			syncSettings.setListenForNetworkTickles(isEnabled);
			// Closed right after the write, for the same leaked-cursor reason as above.
			syncSettings.close();
		}
	    // send broadcast notifying that auto-sync setting has been changed
	    Intent i = new Intent();
	    // Sent after either branch, even when the write threw, so listeners refresh their view of
	    // the setting.
	    i.setAction(SYNC_CONNECTION_SETTING_CHANGED);
	    mContext.sendBroadcast(i);
	}
	
}
