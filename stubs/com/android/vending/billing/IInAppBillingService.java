// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService.aidl).
// Only a service in this process can be bound (see BillingService).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder obj) {
            return obj instanceof IInAppBillingService ? (IInAppBillingService) obj : null;
        }
    }
}
