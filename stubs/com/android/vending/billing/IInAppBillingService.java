// Stand-in for the Play Store's in-app billing service interface: only the calls this app makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder obj) {
            // Any binder that does not itself implement this interface gives null here, where the
            // real AIDL stub wraps a remote binder in a proxy.
            return obj instanceof IInAppBillingService ? (IInAppBillingService) obj : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
