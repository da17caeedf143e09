// Stand-in for the Play Store's billing service (the service behind IInAppBillingService, Play
// Billing v3): a store where nothing is bought.
// - isBillingSupported: 0 (OK) for API version 3 or later, else 3 (billing unavailable).
// - getSkuDetails: details ({"productId", "type", "price"}) only for SKUs registered through
//   addProduct(sku, price); none for any other SKU.
// - getBuyIntent: always RESPONSE_CODE 1 (user cancelled), no BUY_INTENT: no purchase is made.
// - getPurchases: owns only what a test's own recordPurchase(sku) call recorded; no signatures.
// - consumePurchase: 0 and the purchase is forgotten when the token is a recorded purchase's
//   (purchaseToken in its data), else 8 (item not owned).
// In-app products and subscriptions are not told apart. The products and purchases are static,
// shared by every binding in the process; reset() clears them.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Price by SKU of the products the store knows. */
    private static final Map<String, String> products = new LinkedHashMap<>();
    /** Purchase time by SKU of the recorded purchases. */
    private static final Map<String, Long> purchases = new LinkedHashMap<>();

    /** Makes the store know a product and its price string (e.g. "€ 4,99"). */
    public static synchronized void addProduct(String sku, String price) {
        products.put(sku, price);
    }

    /** Records that the SKU is owned; only a test calls this. */
    public static synchronized void recordPurchase(String sku) {
        purchases.put(sku, System.currentTimeMillis());
    }

    /** Forgets all products and purchases. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
    }

    private static String tokenOf(String sku) {
        return "stand-in-token:" + sku;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (asked == null) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<>();
            synchronized (BillingServiceStandIn.class) {
                for (String sku : asked) {
                    if (products.containsKey(sku)) {
                        details.add(json("productId", sku, "type", type, "price", products.get(sku)));
                    }
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (BillingServiceStandIn.class) {
                // type and continuationToken are ignored: every purchase comes in one answer,
                // whereas Play Billing v3 lists only the asked type and may page the rest with
                // INAPP_CONTINUATION_TOKEN.
                for (Map.Entry<String, Long> purchase : purchases.entrySet()) {
                    String sku = purchase.getKey();
                    skus.add(sku);
                    data.add(json("orderId", "stand-in-order:" + sku, "packageName", packageName,
                            "productId", sku, "purchaseTime", purchase.getValue(), "purchaseState", 0,
                            "purchaseToken", tokenOf(sku)));
                    signatures.add("");
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingServiceStandIn.class) {
                for (String sku : purchases.keySet()) {
                    if (tokenOf(sku).equals(purchaseToken)) {
                        purchases.remove(sku);
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    /** A JSON object text of the key/value pairs. */
    private static String json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
