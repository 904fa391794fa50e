/*
 * Declares a binder interface that has no calls of its own and turns a raw IBinder into it. A
 * binder that answers locally to the descriptor is cast and returned as is; any other is wrapped
 * in a proxy that only hands the binder back.
 */
package app.obtator.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface UnusedAppRestrictionsCallback extends IInterface {
    /**
     * Each '$' becomes '.' when the class loads. The resulting string is the key
     * queryLocalInterface matches against, so both sides must build the same value.
     */
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsCallback {
        public static UnusedAppRestrictionsCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof UnusedAppRestrictionsCallback)) {
                return new Stub.Proxy(iBinder);
            }
            return (UnusedAppRestrictionsCallback) localInterface;
        }

        private static class Proxy implements UnusedAppRestrictionsCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
