/*
 * Server side of a binder interface with a single call, registerCallback. The Stub registers
 * itself under the descriptor when constructed, and onTransact then checks the caller's interface
 * token, answers descriptor queries and turns the one transaction code into a registerCallback
 * call on the subclass. The callback binder read from the parcel goes through the callback
 * interface's asInterface, so a null binder reaches registerCallback as null.
 */
package app.obtator.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UnusedAppRestrictionsService extends IInterface {
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    void registerCallback(UnusedAppRestrictionsCallback callback);

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user-defined transaction codes carry an interface token, so only they are
            // checked. A token that does not match makes enforceInterface throw before any
            // argument is read.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallback: {
                    UnusedAppRestrictionsCallback callback = UnusedAppRestrictionsCallback.Stub
                            .asInterface(data.readStrongBinder());
                    registerCallback(callback);
                    // No reply is written; returning true reports the transaction as handled.
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
    }
}
