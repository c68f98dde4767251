package com.acme.android.powermanagerpro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//
// BootCompleteReceiver - starts the remote service at boot; the service stops
// itself again when monitoring is off
//
public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The package makes the service intent explicit; newer platforms refuse to start a service
		// from an implicit one.
		Intent i = new Intent("com.acme.android.powermanagerpro.REMOTE_SERVICE").setPackage(context.getPackageName());
		// Tells the service that this start came from boot.
		i.putExtra("BootCompletedBroadcast", true);
		context.startService(i);
	}
}
