// Stand-in for Google Play's in-app billing service interface (IInAppBillingService, version 3): the
// calls IabHelper makes, in the AIDL style. The service behind it is Google Play's; see
// UnpaidBillingService for the one this build has.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        static final int TRANSACTION_isBillingSupported = Binder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = Binder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = Binder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = Binder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = Binder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isBillingSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = getSkuDetails(data.readInt(), data.readString(), data.readString(),
                            data.readBundle(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = getBuyIntent(data.readInt(), data.readString(), data.readString(),
                            data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private static Parcel request(int apiVersion, String packageName, String type) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                return data;
            }

            private static int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private static Bundle readBundle(Parcel reply) {
                try {
                    return reply.readBundle(Proxy.class.getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                return readInt(call(TRANSACTION_isBillingSupported, request(apiVersion, packageName, type)));
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = request(apiVersion, packageName, type);
                data.writeBundle(skusBundle);
                return readBundle(call(TRANSACTION_getSkuDetails, data));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = request(apiVersion, packageName, sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return readBundle(call(TRANSACTION_getBuyIntent, data));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = request(apiVersion, packageName, type);
                data.writeString(continuationToken);
                return readBundle(call(TRANSACTION_getPurchases, data));
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                return readInt(call(TRANSACTION_consumePurchase, request(apiVersion, packageName, purchaseToken)));
            }
        }
    }

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
