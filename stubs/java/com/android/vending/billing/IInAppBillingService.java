// Stand-in for Google Play's in-app billing service interface (IInAppBillingService.aidl, API v3),
// called members only. There is no Play Store here, and nothing can be bought or unlocked: whatever
// binder the billing connection gets, Stub.asInterface answers as an account that has paid for
// nothing: no purchase owned, no product offered, every buy intent refused (BILLING_UNAVAILABLE, no
// BUY_INTENT) and every consume refused (ITEM_NOT_OWNED).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    final class Stub {
        static final int RESULT_OK = 0;
        static final int BILLING_UNAVAILABLE = 3;
        static final int ITEM_NOT_OWNED = 8;

        private Stub() {
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                    return ITEM_NOT_OWNED;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle answer = answer(RESULT_OK);
                    answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return answer;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) {
                    return answer(BILLING_UNAVAILABLE);
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle answer = answer(RESULT_OK);
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return answer;
                }
            };
        }

        private static Bundle answer(int responseCode) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", responseCode);
            return answer;
        }
    }
}
