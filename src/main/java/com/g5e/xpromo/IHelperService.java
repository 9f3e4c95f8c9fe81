/*
 * Defines a two-method binder interface, getPlaygroundJson and sendReport, that can be called
 * across processes. Stub is the receiving side: onTransact unpacks each incoming transaction,
 * calls the subclass's implementation and writes the result back. Proxy is the calling side: it
 * packs the arguments into a Parcel, sends it through the remote IBinder and reads the reply. Both
 * sides must agree on the descriptor, the transaction codes and the exact order of values in each
 * Parcel, and asInterface chooses which side a caller gets.
 */
package com.g5e.xpromo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHelperService extends IInterface {

    abstract class Stub extends Binder implements com.g5e.xpromo.IHelperService {
        private static final String DESCRIPTOR = "com.g5e.xpromo.IHelperService";

        /**
         * Codes are numbered upward from FIRST_CALL_TRANSACTION, and Proxy and onTransact both use
         * these constants, so renumbering one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_getPlaygroundJson = Binder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendReport = Binder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Construct the com.g5e.xpromo.IHelperService stub and attach
         * it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.g5e.xpromo.IHelperService interface,
         * generating a proxy if needed.
         */
        public static com.g5e.xpromo.IHelperService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached in the constructor only when the
            // binder lives in this process, so same-process callers get the Stub itself and skip
            // Parcel marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.g5e.xpromo.IHelperService))) {
                return ((com.g5e.xpromo.IHelperService) iin);
            }
            return new com.g5e.xpromo.IHelperService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_getPlaygroundJson: {
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // on a mismatch, rejecting parcels meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPlaygroundJson();
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case TRANSACTION_sendReport: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy.sendReport writes them: clientId
                    // first, then post.
                    String clientId = data.readString();
                    String post = data.readString();
                    boolean _result = this.sendReport(clientId, post);
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false, and the proxy
                    // treats any non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    break;
                }
                default: {
                    // Other codes, including system ones, go to Binder's own handling, which
                    // returns false for a code it does not know.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return result;
        }

        private static class Proxy implements com.g5e.xpromo.IHelperService {
            private IBinder mRemote;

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
            public String getPlaygroundJson() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call, so reply is filled before
                    // transact returns.
                    mRemote.transact(com.g5e.xpromo.IHelperService.Stub.TRANSACTION_getPlaygroundJson, data, reply, 0);
                    // readException rethrows an exception reported by the remote side and must run
                    // before readString, because it consumes the header written by
                    // writeNoException.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean sendReport(String clientId, String post) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientId);
                    data.writeString(post);
                    mRemote.transact(com.g5e.xpromo.IHelperService.Stub.TRANSACTION_sendReport, data, reply, 0);
                    reply.readException();
                    _result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }

    String getPlaygroundJson() throws RemoteException;

    boolean sendReport(String clientId, String post) throws RemoteException;
}
