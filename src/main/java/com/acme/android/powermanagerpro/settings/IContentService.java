package com.acme.android.powermanagerpro.settings;

import android.content.ContentResolver;
import android.os.IBinder;

//
// IContentService - the system content service's auto-sync switch, which the
// platform now calls master sync and serves through ContentResolver
//
public interface IContentService {

	public boolean getListenForNetworkTickles();

	public void setListenForNetworkTickles(boolean enabled);

	public static abstract class Stub {
		//
		// asInterface - the switch is reached through ContentResolver, so the
		// content service's binder is not needed
		//
		public static IContentService asInterface(IBinder obj) {
			// obj is ignored, and each call returns a new object whose methods call static
			// ContentResolver methods.
			return new IContentService() {
				public boolean getListenForNetworkTickles() {
					return ContentResolver.getMasterSyncAutomatically();
				}

				public void setListenForNetworkTickles(boolean enabled) {
					// Writing master sync needs the WRITE_SYNC_SETTINGS permission.
					ContentResolver.setMasterSyncAutomatically(enabled);
				}
			};
		}
	}
}
