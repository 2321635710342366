/*
 * Defines a Binder IPC contract of seven calls and both ends of it. The serving side extends Stub,
 * whose onTransact checks the interface token, reads the arguments for each transaction code,
 * calls the matching abstract method and writes the result. A client gets an instance from
 * asInterface: either the local object in the same process or a StubProxy. The proxy packs the
 * arguments into a Parcel, calls transact and unpacks the reply. Both ends encode a nullable
 * Bundle through ParcelUtils as an int presence flag followed by its contents, so they must agree
 * on codes and argument order.
 */
package welritra;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the trusted web activity service.
 */
public abstract interface TrustedWebActivityService extends android.os.IInterface {
    /**
     * The replace turns the $ separators into dots, giving
     * android.support.customtabs.trusted.ITrustedWebActivityService; client and service must use
     * the same descriptor or enforceInterface fails.
     */
    public static final String DESCRIPTOR = "android$support$customtabs$trusted$ITrustedWebActivityService".replace('$', '.');

    /**
     * callback is sent as a strong binder, so the service receives a live reference it can call.
     */
    public abstract Bundle invokeCustomCommand(String commandName, Bundle args, IBinder callback) throws RemoteException;

    public abstract Bundle getPlatformInfo() throws RemoteException;

    public abstract Bundle getCurrentState() throws RemoteException;

    public abstract int getApiVersion() throws RemoteException;

    public abstract Bundle sendNotification(Bundle params) throws RemoteException;

    public abstract Bundle checkPermission(Bundle permissionWrapper) throws RemoteException;

    /**
     * Returns nothing, so its reply carries only the exception status.
     */
    public abstract void sendPaymentEvent(Bundle eventWrapper) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements TrustedWebActivityService {
        /**
         * A null binder gives null. queryLocalInterface returns the object itself when the binder
         * lives in this process under this descriptor, which skips marshalling; otherwise calls go
         * through a StubProxy.
         */
        public static TrustedWebActivityService asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            android.os.IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (((local != null) && (local instanceof TrustedWebActivityService))) {
                return ((TrustedWebActivityService) local);
            }
            return new StubProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own Binder, so asBinder returns this.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user call codes carry the interface token written by writeInterfaceToken;
            // system codes such as INTERFACE_TRANSACTION arrive without one.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers the framework's descriptor query with the descriptor string.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACT_getApiVersion: {
                    int result = this.getApiVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACT_invokeCustomCommand: {
                    // Arguments are read in the order the proxy wrote them: name, flagged Bundle,
                    // then binder.
                    Bundle result = this.invokeCustomCommand(data.readString(), ((Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR)), data.readStrongBinder());
                    reply.writeNoException();
                    // Flag 1 marks the Bundle as a return value when it is written to the reply.
                    ParcelUtils.writeParcelable(reply, result, 1);
                    return true;
                }
                case TRANSACT_getPlatformInfo: {
                    Bundle result = this.getPlatformInfo();
                    reply.writeNoException();
                    ParcelUtils.writeParcelable(reply, result, 1);
                    return true;
                }
                case TRANSACT_getCurrentState: {
                    Bundle result = this.getCurrentState();
                    reply.writeNoException();
                    ParcelUtils.writeParcelable(reply, result, 1);
                    return true;
                }
                case TRANSACT_sendNotification: {
                    Bundle result = this.sendNotification(((Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR)));
                    reply.writeNoException();
                    ParcelUtils.writeParcelable(reply, result, 1);
                    return true;
                }
                case TRANSACT_checkPermission: {
                    Bundle result = this.checkPermission(((Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR)));
                    reply.writeNoException();
                    ParcelUtils.writeParcelable(reply, result, 1);
                    return true;
                }
                // A void call still writes the no-exception marker, because the proxy's
                // readException expects it.
                case TRANSACT_sendPaymentEvent: {
                    this.sendPaymentEvent(((Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR)));
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which returns false for codes it does
                    // not handle.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: each method writes the interface token and its arguments, calls transact
         * synchronously with flags 0, and reads back the result.
         */
        private static class StubProxy implements TrustedWebActivityService {
            private IBinder remote;

            StubProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle invokeCustomCommand(String commandName, Bundle args, IBinder callback) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(commandName);
                    // Argument Bundles are written with flags 0, whereas replies use 1.
                    ParcelUtils.writeParcelable(data, args, 0);
                    data.writeStrongBinder(callback);
                    this.remote.transact(TRANSACT_invokeCustomCommand, data, reply, 0);
                    // readException rethrows an exception the service wrote in place of
                    // writeNoException, before any result is read.
                    reply.readException();
                    return ((Bundle) ParcelUtils.readParcelable(reply, Bundle.CREATOR));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPlatformInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACT_getPlatformInfo, data, reply, 0);
                    reply.readException();
                    return ((Bundle) ParcelUtils.readParcelable(reply, Bundle.CREATOR));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getCurrentState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACT_getCurrentState, data, reply, 0);
                    reply.readException();
                    return ((Bundle) ParcelUtils.readParcelable(reply, Bundle.CREATOR));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getApiVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACT_getApiVersion, data, reply, 0);
                    reply.readException();
                    // An int reply is written directly, with no presence flag.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle sendNotification(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeParcelable(data, params, 0);
                    this.remote.transact(TRANSACT_sendNotification, data, reply, 0);
                    reply.readException();
                    return ((Bundle) ParcelUtils.readParcelable(reply, Bundle.CREATOR));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle checkPermission(Bundle permissionWrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeParcelable(data, permissionWrapper, 0);
                    this.remote.transact(TRANSACT_checkPermission, data, reply, 0);
                    reply.readException();
                    return ((Bundle) ParcelUtils.readParcelable(reply, Bundle.CREATOR));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendPaymentEvent(Bundle eventWrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeParcelable(data, eventWrapper, 0);
                    this.remote.transact(TRANSACT_sendPaymentEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        /**
         * Codes are offsets from IBinder.FIRST_CALL_TRANSACTION, which is 1, so getApiVersion
         * travels as 4; both ends must use these same values, or calls reach the wrong method.
         */
        static final int TRANSACT_getApiVersion = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACT_getCurrentState = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACT_getPlatformInfo = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACT_invokeCustomCommand = (IBinder.FIRST_CALL_TRANSACTION + 8);
        /**
         * The offsets are fixed per call and do not follow declaration order: sendNotification is
         * 1 and invokeCustomCommand is 8.
         */
        static final int TRANSACT_sendNotification = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACT_sendPaymentEvent = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACT_checkPermission = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    /**
     * Nested in an interface, this class is implicitly static; its private helpers are still
     * reachable from Stub and StubProxy because they share the top-level type.
     */
    abstract class ParcelUtils {

        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            Object result = null;
            // A zero flag means the writer had null; any other value means a Bundle follows.
            // Example: a null argument is written as the single int 0 and read back as null
            // without touching the creator.
            if ((parcel.readInt() != 0)) {
                result = creator.createFromParcel(parcel);
            }
            return result;
        }

        private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if ((parcelable != null)) {
                // The flag is written before the contents, matching the read order in
                // readParcelable.
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
