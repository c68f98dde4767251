/*
 * Shows the preference screen defined in R.xml.preferences and offers static readers for two
 * boolean settings, each false when unset.
 */
package com.acme.android.powermanagerpro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
    public static final String POWER_MANAGER_PREFERENCES = "com.acme.android.powermanagerpro_preferences";

    public static final String PREFERENCES_CLASS = "com.acme.android.powermanagerpro.Preferences";
    
    private static final String ENABLE_DEBUG_PREFERENCE = "enable_debug";
    private static final String DISABLE_NOTIFICATIONS_PREFERENCE = "disable_notifications";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Reads through Globals.mSharedPreferences, so Globals.setup must have run before this is
     * called.
     */
    public static boolean getDebugEnabled() {
        return Globals.mSharedPreferences.getBoolean(
                    Preferences.ENABLE_DEBUG_PREFERENCE, false);
    }
    
    public static boolean getDisableNotifications() {
        return Globals.mSharedPreferences.getBoolean(
                    Preferences.DISABLE_NOTIFICATIONS_PREFERENCE, false);
    }
    
}
