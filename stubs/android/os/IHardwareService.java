/*
 * Stand-in for the old platform interface android.os.IHardwareService, which SDK 35 no longer has.
 * Only the members that SoundAndDisplaySettings reaches are here; it is used on SDK 1 and 2 only.
 */
package android.os;

public interface IHardwareService extends IInterface {
    void setScreenBacklight(int brightness) throws RemoteException;

    public static abstract class Stub {
        private static final String DESCRIPTOR = "android.os.IHardwareService";

        /** The local service behind the binder, or null when there is none. */
        public static IHardwareService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Remote binders give null, unlike AIDL's proxy.
            return (IHardwareService) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}
