package com.acme.android.powermanagerpro.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IHardwareService;
import android.os.ServiceManager;
import android.provider.Settings;

import com.acme.android.powermanagerpro.Globals;

import java.lang.reflect.Method;

//
// SoundAndDisplaySettings - settings for audio and graphics
//
public class SoundAndDisplaySettings {
	
	//
	// Constants
	//
	public static final int MAXIMUM_BACKLIGHT = 255;
	/**
	 * The lowest window brightness sent, as a 0..1 fraction; 0.08 of 255 is about 20.
	 */
	public static final float MINIMUM_BACKLIGHT_PERCENTAGE = 0.08f;
	
	//
	// Private data members and methods for compatability with different Android SDKs
	//
	private static Method mHardware_setScreenBacklight;
	private static IHardwareService mHardware;
	
	static {
		initCompatibility();
	}
	
	private static void initCompatibility() {
		// If anything here throws, the catch rewrites the shared Globals.mDeviceSDK to 3, so every
		// later SDK check in the app takes the SDK 3 paths.
		try {
			// The backlight setter on this service is only looked up for SDK 1–2.
			mHardware = IHardwareService.Stub.asInterface(ServiceManager.getService("hardware"));
			
			switch (Globals.mDeviceSDK)
			{
			case Globals.ANDROID_1_0:
			case Globals.ANDROID_1_1:
				mHardware_setScreenBacklight = IHardwareService.class.getMethod(
					"setScreenBacklight", new Class[] { Integer.TYPE });
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Hardware service not usable; fall back to the SDK 3 behaviour
			Globals.mDeviceSDK = Globals.ANDROID_1_5;
		}
	}
	
	ContentResolver mResolver;
	Context mContext;
	AudioManager mAudioManager;
	
	//
	// SoundAndDisplaySettings - constructor
	//
	public SoundAndDisplaySettings(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	//
	// getCurrentBrightness - get screen brightness setting
	//
	public int getCurrentBrightness() {
		int retVal = 0;
		try {
			retVal = Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			// don't particularly care if we can't find the setting.
		}
		return retVal;
	}
	
	//
	// setBrightness - set brightness of screen
	//
	public void setBrightness(int brightness) {
		// Note: Any application that has the WRITE_SETTINGS permission can change this
		// value, and it should be kept in sync from the Settings.System to the actual
		// brightness of the screen.

		Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
		
		switch (Globals.mDeviceSDK) {
		case Globals.ANDROID_1_0:
		case Globals.ANDROID_1_1:
			try {
				if (mHardware != null) {
					if (mHardware_setScreenBacklight != null) {
						// On SDK 1–2 the value is also pushed straight to the backlight. A missing
						// service or method leaves only the stored setting changed.
						mHardware_setScreenBacklight.invoke(mHardware, brightness);
					}
				}
			} catch (Exception e) {
				// if we can't play the hack, don't do anything.
			}
			break;
		default:
			// Convert to a 0..1 window brightness, clamped to the minimum
			float sb = brightness / (float)MAXIMUM_BACKLIGHT;
			// For example, 10 gives 10/255 ≈ 0.039, which is raised to 0.08, while 128 gives ≈
			// 0.50.
			if (sb < MINIMUM_BACKLIGHT_PERCENTAGE) {
				sb = MINIMUM_BACKLIGHT_PERCENTAGE;
			}
			
			try {
				// Let BrightnessActivity apply the value to the screen
				Intent i = new Intent();
				// Window brightness is per activity window, so a separate activity applies it.
				i.setClassName(Globals.PACKAGE_NAME, Globals.PACKAGE_NAME + ".BrightnessActivity");
				i.putExtra("Brightness", sb);
				// Needed because the starting context may be a service rather than an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The service context is preferred. If both are null, the exception is swallowed
				// below and the screen is not changed.
				Context c = Globals.mService != null ? Globals.mService : Globals.mActivity;
				c.startActivity(i);
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	//
	// getScreenOffTimeout - get the timeout value in millisecons for screen off
	//
	public int getScreenOffTimeout() {
		// -2 means the setting could not be read.
		int retVal = -2;
		try {
			retVal = Settings.System.getInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			// don't particularly care if we can't find the setting.
		}
		return retVal;
	}
	
	//
	// setScreenOffTimeout -  Sets the system setting for screen timeout
	//
	public void setScreenOffTimeout(int millis) {
		// The value is in milliseconds, e.g. 60000 for one minute.
		Settings.System.putInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, millis);
	}
	
	//
	// getRingerMode - get the current value of the ringer mode
	//
	public int getRingerMode() {
		return mAudioManager.getRingerMode();
	}
	
	//
	// setRingerMode - set the current value of the ringer mode
	//
	public void setRingerMode(int ringerMode) {
		mAudioManager.setRingerMode(ringerMode);
	}
	
	//
	// getStreamVolume - get the current volume for the given stream type
	//
	public int getStreamVolume(int streamType) {
		return mAudioManager.getStreamVolume(streamType);
	}
	
	//
	// getStreamMaxVolume - get the maximum volume for the given stream type
	//
	public int getStreamMaxVolume(int streamType) {
		return mAudioManager.getStreamMaxVolume(streamType);
	}
	
	//
	// playSoundEffect
	//
	public void playSoundEffect(int soundType) {
		mAudioManager.playSoundEffect(soundType);
	}

}
