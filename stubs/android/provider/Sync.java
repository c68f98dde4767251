/*
 * Stand-in for the old platform class android.provider.Sync, which SDK 35 no longer has. Only the
 * members that SyncSettings calls (below SDK 4) are here; the auto-sync switch they read and write
 * is the device's master sync setting.
 */
package android.provider;

import android.content.ContentResolver;
import android.os.Handler;

public final class Sync {
    public static final class Settings {
        public static class QueryMap {
            public QueryMap(ContentResolver contentResolver, boolean keepUpdated,
                    Handler handlerForUpdateNotifications) {
            }

            public boolean getListenForNetworkTickles() {
                return ContentResolver.getMasterSyncAutomatically();
            }

            public void setListenForNetworkTickles(boolean flag) {
                ContentResolver.setMasterSyncAutomatically(flag);
            }

            public void close() {
            }
        }
    }
}
