/*
 * Defines a Binder interface with one remote call that carries a document id string and an int
 * code. Stub is the receiving side and Proxy is the sending side. asInterface returns the object
 * itself when the binder lives in the same process, and otherwise wraps the binder in a Proxy.
 * Proxy writes the interface token, then the string, then the int into a Parcel and transacts.
 * onTransact checks the token and reads the values back in that same order before calling the
 * implementation, so both sides must change together.
 */
package com.brilatec.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalService extends IInterface {
    /**
     * Stub
     */
    public static abstract class Stub extends Binder implements ILocalService {

        private static final String DESCRIPTOR = "com.brilatec.android.ILocalService";

        /**
         * Proxy and onTransact must use this same code; it is the first user-defined code,
         * FIRST_CALL_TRANSACTION plus 0.
         */
        static final int TRANSACTION_updateBeagleStatusForDocument = FIRST_CALL_TRANSACTION + 0;

        /**
         * Constructor
         */
        public Stub() {
            // Registering the descriptor makes queryLocalInterface on this binder return this
            // object, so asInterface in the same process skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast into ILocalService interface.
         */
        public static ILocalService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder is local, so calls can go straight to the
            // implementation without parceling.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILocalService))) {
                return ((ILocalService) iin);
            }
            // Remote binders get a new Proxy on each call, and every method call on it becomes a
            // transact.
            return new ILocalService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateBeagleStatusForDocument: {
                    // Rejects the call with an exception if the caller's interface token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    updateBeagleStatusForDocument(_arg0, _arg1);
                    // Marks success, so the proxy's readException returns normally instead of
                    // throwing.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy
         */
        private static class Proxy implements ILocalService {
            private IBinder mRemote;

            /**
             * Constructor
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void updateBeagleStatusForDocument(String docId, int code)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(docId);
                    _data.writeInt(code);
                    mRemote.transact(Stub.TRANSACTION_updateBeagleStatusForDocument,
                            _data, _reply, 0);
                    // Rethrows any exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    public void updateBeagleStatusForDocument(String docId, int code)
            throws RemoteException;

}
