/*
 * Decides whether the app shows ads and whether a trial has run out. activate sets the ad flag,
 * but only in a trial build without FORCE_AD_SUPPORT, using the network country code from
 * SystemSettings. setAdSupported keeps mAdSupported and mAdHeight in step. mAdSupported starts
 * false, so checkTrialPeriod can mark expiry only after ads have been turned on. checkTrialPeriod
 * also reads and writes the shared Globals.mExpired flag.
 */
package com.acme.android.powermanagerpro.util;

import com.acme.android.powermanagerpro.Globals;
import com.acme.android.powermanagerpro.PowerDbAdapter;
import com.acme.android.powermanagerpro.settings.SystemSettings;

import java.util.Date;

import org.w3c.dom.Document;

public class VersionManager {

    public static boolean TRIAL_VERSION = false;
    boolean FORCE_AD_SUPPORT = false;
    
    // Countries in this list never show ads.
    public static final String ISO_COUNTRY_UK = "gb";      
    public static final String ISO_COUNTRY_US = "us";      
    public static final String ISO_COUNTRY_GERMANY = "de";      
    public static final String ISO_COUNTRY_FRANCE = "fr";      
    public static final String ISO_COUNTRY_ITALY = "it";      
    public static final String ISO_COUNTRY_SPAIN = "es";      
    public static final String ISO_COUNTRY_NETHERLANDS = "nl";      
    public static final String ISO_COUNTRY_AUSTRIA = "at";      
    public static final String [] mCountriesWithPaidApps = {
        ISO_COUNTRY_US,
        ISO_COUNTRY_UK,
        ISO_COUNTRY_GERMANY,
        ISO_COUNTRY_FRANCE,
        ISO_COUNTRY_ITALY,
        ISO_COUNTRY_SPAIN,
        ISO_COUNTRY_NETHERLANDS,
        ISO_COUNTRY_AUSTRIA,
    };
    
    boolean mAdSupported = false;
    int mAdHeight = 0;

    Document mVersionfileDoc;
    
    public static final long MS_TRIAL_PERIOD = 0L;
    static final long MS_TEST_INSTALLED_DATE = 0L;

    public static final long MS_EXPIRATION_DATE = new Date(2009-1900,10,1).getTime();

    String mNetworkCountryIso;

    int mLatestVersionCode;
    String mLatestVersionName;

    public void activate(SystemSettings ss) {
        if (FORCE_AD_SUPPORT) {
            setAdSupported(true);
        } else {
            if (TRIAL_VERSION) {
                mNetworkCountryIso = ss.getTelehonySettings().getNetworkCountryIso();
                boolean isCountryPaidAppStore = false;
                int s = mCountriesWithPaidApps.length;
                // An empty country code defaults to no ads
                if (mNetworkCountryIso.length() != 0) {
                    for (int i = 0; i < s; i++) {
                        // compareToIgnoreCase returns 0 for a match regardless of case, so "US"
                        // matches "us"; the loop stops at the first match.
                        if (mCountriesWithPaidApps[i].compareToIgnoreCase(mNetworkCountryIso) == 0) {
                            isCountryPaidAppStore = true;
                            break;
                        }
                    }
                } else {
                    isCountryPaidAppStore = true;
                }

                // Ads are on only for a non-empty code outside the list: "ca" gives true, while
                // "de" or "" gives false.
                setAdSupported(!isCountryPaidAppStore);
            }
        }
    }


    /**
     * The height follows the flag, so callers can use getAdHeight without checking getAdSupported.
     */
    void setAdSupported(boolean adSupported) {
        mAdSupported = adSupported;
        if (adSupported) {
            mAdHeight = 48;
        } else {
            mAdHeight = 0;
        }
    }
    
    /**
     * Returns true at once if Globals.mExpired is already set. Otherwise only an ad-supported
     * trial can expire: at MS_EXPIRATION_DATE when that is positive, else at install time plus
     * MS_TRIAL_PERIOD. On expiry it sets Globals.mExpired and writes the status through db, so
     * later calls return true without recomputing.
     */
    public boolean checkTrialPeriod(PowerDbAdapter db) {
        long installDate;
        long ms;
        boolean expired = Globals.mExpired;

        // Check if we are still in trial period and 
        // if we have ads turned on, if not, no expiration.
        if (!expired) {
            installDate = Globals.mInstalledDate;
            
            if (TRIAL_VERSION) {
                ms = System.currentTimeMillis();
                if (mAdSupported) {
                    if (VersionManager.MS_EXPIRATION_DATE > 0) {
                        if (ms >= VersionManager.MS_EXPIRATION_DATE) {
                            expired = true;
                        }
                    } else {
                        // With MS_TRIAL_PERIOD at 0, this expires as soon as the clock reaches the
                        // install time.
                        if (ms >= installDate + VersionManager.MS_TRIAL_PERIOD) {
                            expired = true;
                        }
                    }
                    if (expired) {
                        Globals.mExpired = true;
                        db.updateStatus(1, 0, -1, -1);
                    }
                }
            }
        }
        
        return expired;
    }

    /**
     * @return Remaining trial period in milliseconds, negative if expired
     */
    public long getTrialPeriodRemaining() {
        long installDate;
        long ms;
        installDate = Globals.mInstalledDate;
        ms = System.currentTimeMillis();
        // For example, install at 1000 ms, now 1500 ms and a period of 0 give -500. This ignores
        // MS_EXPIRATION_DATE and the ad flag.
        ms = installDate + VersionManager.MS_TRIAL_PERIOD - ms;
        return ms;
    }

    public boolean getAdSupported() {
        return mAdSupported;
    }
    
    public int getAdHeight() {
        return mAdHeight;
    }

    /**
     * @return true if this is a full version.
     */
    public boolean isFullVersion() {
        return !TRIAL_VERSION || getAdSupported();
    }
}
