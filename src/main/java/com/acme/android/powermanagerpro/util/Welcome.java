/*
 * Shows the welcome dialog on first database setup or when forced, clearing the first-time flag so
 * it appears once, after asking the handler to enable monitoring.
 */
package com.acme.android.powermanagerpro.util;

import com.acme.android.powermanagerpro.Globals;
import com.acme.android.powermanagerpro.ProfilesList;

public class Welcome {

    public static void display(boolean forceDialog) {
        if (forceDialog || Globals.mDbFirstTimeSetup) {
            Globals.mDbFirstTimeSetup = false;
            Globals.mHandler.sendMessage(Globals.mHandler.obtainMessage(ProfilesList.MSG_SET_MONITOR_ENABLED));
            Globals.mProfilesList.showDialog(ProfilesList.DIALOG_WELCOME);
        }
    }

}
