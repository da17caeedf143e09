// Stand-in for the Play Billing v3 AIDL interface (com.android.vending.billing.
// IInAppBillingService, generated from IInAppBillingService.aidl in the real build). Only in-process binders are served:
// Stub.asInterface gives the Stub that a service in this process returned from onBind (such as
// BillingServiceStandIn), and null for a binder from another process (no Parcel proxy here).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** RESPONSE_CODE-style result: 0 when billing of this type is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds the asked SKUs under "ITEM_ID_LIST"; the answer has "DETAILS_LIST". */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** The answer has "RESPONSE_CODE" and, when a purchase may start, "BUY_INTENT". */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * The owned items: "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST" and
     * "INAPP_DATA_SIGNATURE_LIST".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /** The service side: a service returns a Stub from onBind. */
    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * There is no onTransact here, unlike the generated Stub, so only direct in-process calls
         * reach the methods.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind an in-process binder; null for null or another process's binder. */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
