// Stand-in for Google Play's in-app billing service interface (IInAppBillingService, version 3): the
// calls IabHelper makes. The service behind it is Google Play's; see UnpaidBillingService for the one
// this build has.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	abstract class Stub extends Binder implements IInAppBillingService {
		/** Only a service in this process is bound here, so its binder is the service itself. */
		public static IInAppBillingService asInterface(IBinder obj) {
			return (IInAppBillingService) obj;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
