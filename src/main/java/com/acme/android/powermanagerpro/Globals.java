/*
 * Holds process-wide static state shared by the app's activities and its service: constants,
 * platform handles and status flags. setup records whether the caller is an Activity or a Service.
 * On a call made while mInitialized is false, it also caches the context-derived handles,
 * activates a new VersionManager with the given SystemSettings, loads the private preferences and
 * reads the installed date from status row 1. An Activity call leaves the database open and sets
 * mInitialized until cleanup closes it. A Service call closes the database and leaves mInitialized
 * false, so every later call repeats the full setup. Code that reads mSharedPreferences, such as
 * Preferences and LogManager, needs setup to have run first.
 */
package com.acme.android.powermanagerpro;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;

import com.acme.android.powermanagerpro.settings.SystemSettings;
import com.acme.android.powermanagerpro.util.VersionManager;

public class Globals {
    public static final String MARKET_PUBLISHER =
            "market://search?q=pub:\"Sample Vendor\"";
    public static final String MARKET_URL = "market://search?q=pname:";
    
    public static final String PACKAGE_NAME_PRO =
            "com.acme.android.powermanagerpro";
    public static final String PACKAGE_NAME_TRIAL =
            "com.acme.android.powermanager";
    /**
     * Fixed when the class is initialized, from VersionManager.TRIAL_VERSION, so it cannot change
     * at run time.
     */
    public static final String PACKAGE_NAME =
            VersionManager.TRIAL_VERSION ? PACKAGE_NAME_TRIAL : PACKAGE_NAME_PRO;
    
    /**
     * Action name of the remote service.
     */
    public static final String POWER_MANAGER_SERVICE = "com.acme.android.powermanagerpro.service.REMOTE_SERVICE";
    
    public static final String POWER_MANAGER_DIR = "/sdcard/power_manager";
    public static final String SETTINGS_PACKAGE = "com.android.settings";
    
    public static final int MS_TEN_SECS = 10000;
    public static final int MS_ONE_SEC = 1000;
    public static final int MS_ONE_MIN = 60000;
    public static final int MS_TWO_MINS = MS_ONE_MIN * 2;
    public static final int MS_FIFTEEN_SECS = MS_ONE_SEC * 15;
    public static final int MS_TEN_MINS = MS_ONE_MIN * 10;
    
    /**
     * 1000 * 60 * 60 = 3,600,000; a day is 86,400,000, which still fits in an int.
     */
    public static final int MS_ONE_HOUR = MS_ONE_SEC * 60 * 60;
    public static final int MS_ONE_DAY = MS_ONE_HOUR * 24;
    public static final int MS_TWENTY_FOUR_HOURS = MS_ONE_HOUR * 24;
    public static final int MS_THIRTY_SECS = 30000;
    
    // Platform versions
    public static final int ANDROID_1_0 = 1;
    /**
     * SDK levels compared with mDeviceSDK; for example, ANDROID_1_5 is level 3.
     */
    public static final int ANDROID_1_1 = 2;
    public static final int ANDROID_1_5 = 3;
    public static final int ANDROID_1_6 = 4;
    
    /**
     * Build.VERSION.SDK is a string; Integer.parseInt throws NumberFormatException if it is not
     * purely numeric.
     */
    public static int mDeviceSDK = Integer.parseInt(Build.VERSION.SDK);
    public static boolean mInitialized = false;
    /**
     * True only when the property reads exactly "1".
     */
    public static boolean mIsOnEmulator = SystemProperties.get("ro.kernel.qemu").equals("1");
    
    public static Context mContext;
    public static ContentResolver mResolver;
    public static LayoutInflater mLayoutFactory;
    public static NotificationManager mNotificationManager;
    public static Activity mActivity;
    public static Service mService;
    public static Handler mHandler;
    public static ProfilesList mProfilesList;
    
    public static PackageManager mPackageManager;
    public static PowerDbAdapter mDbHelper;
    public static VersionManager mVersionManager;
    public static PackageInfo mPackageInfo;

    public static boolean mDbFirstTimeSetup = false;
    public static boolean mFinishing = false;
    public static boolean mWriteSecureSettings;
    public static long mInstalledDate; 
    public static boolean mExpired = false;
    
    public static Resources mRes;
    public static SharedPreferences mSharedPreferences;

    // Setup called from either Activity or Service context.
    public static void setup(Context ctx, SystemSettings systemSettings) {
        int callingPid;
        int callingUid;
        String permission = "android.permission.WRITE_SECURE_SETTINGS";

        // Any context that is not an Activity is cast to Service, and an Activity must also be a
        // ProfilesList; other types throw ClassCastException.
        if (ctx instanceof Activity) {
            mActivity = (Activity)ctx;
            mProfilesList = (ProfilesList)ctx;
            
            // Refresh the handler from the current ProfilesList.
            mHandler = mProfilesList.mHandler;
        } else {
            mService = (Service)ctx;
        }
        
        if (mInitialized == false) {
            // Only an Activity on SDK 3 or later runs the check; otherwise mWriteSecureSettings
            // keeps its earlier value, false by default.
            if (mDeviceSDK >= ANDROID_1_5 && (ctx instanceof Activity)) {
                callingPid = Binder.getCallingPid();
                callingUid = Binder.getCallingUid();
                int ws = ctx.checkPermission(permission, callingPid, callingUid);        
                mWriteSecureSettings = ws == PackageManager.PERMISSION_GRANTED;
                Log.i("PowerManager", "Write secure settings permission " +
                        (mWriteSecureSettings ? "granted" : "denied")); 
            }
            
            mContext = ctx;
            mLayoutFactory = LayoutInflater.from(ctx);
            mRes = ctx.getResources();
            mResolver = ctx.getContentResolver();
            mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mVersionManager = new VersionManager();
            mVersionManager.activate(systemSettings);
            mPackageManager = ctx.getPackageManager();
            mSharedPreferences = mContext.getSharedPreferences(
                    com.acme.android.powermanagerpro.Preferences.POWER_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
            mDbHelper = new PowerDbAdapter(ctx);
            mDbHelper.open();
            // Row 1 is the status row inserted when the database is created, and column 4 is
            // installed_date, matching COLUMN_INDEX_STATUS_INSTALLED_DATE.
            Cursor cursor = mDbHelper.fetchStatus(1);
            mInstalledDate = cursor.getLong(4);
            cursor.close();

            // If we were called from a service close the database and set it null.
            // If we were called from an activity leave the database open and mark
            // setup as done.
            if (!(ctx instanceof Activity)) {
                mDbHelper.close();
                mDbHelper = null;
            } else {
                mInitialized = true;
            }
        }
    }

    public static void cleanup() {
        // Only an Activity setup leaves mInitialized true with an open database; after a Service
        // setup this does nothing.
        if (mInitialized) {
            if (mDbHelper != null) {
                mDbHelper.close();
                mDbHelper = null;
            }
            mInitialized = false;
        }
    }

}
