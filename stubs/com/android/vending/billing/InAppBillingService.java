// Stand-in for the Play Store's in-app billing service (billing API version 3), which lives in the store
// app and is not rebuilt. It sells the SKUs it is given (id, title, price) and takes no payment: nothing
// is owned, each purchase screen ends cancelled, and consuming what isn't owned fails. A purchase is only
// recorded when charge() answers with a signature, which this stand-in never does.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Map<String, String> sold = new LinkedHashMap<>();       // sku -> details JSON
    private final Map<String, String[]> owned = new LinkedHashMap<>();    // token -> {package, sku, data, signature}
    private int orders;

    /** Puts a SKU on sale. */
    public synchronized void sell(String sku, String title, String price) {
        try {
            sold.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("title", title).put("price", price).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Takes the buyer's payment for the purchase described by data and answers the store's base64
     * signature of data, or null when nothing was paid. This stand-in takes no payment.
     */
    protected String charge(String data) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only the inapp type is supported; the Play Store also answers OK for subs where
            // subscriptions are available.
            return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (isBillingSupported(apiVersion, packageName, type) != OK || skus == null)
                return response(DEVELOPER_ERROR);
            ArrayList<String> details = new ArrayList<>();
            synchronized (InAppBillingService.this) {
                for (String sku : skus)
                    if (sold.containsKey(sku))
                        details.add(sold.get(sku));
            }
            Bundle b = response(OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            if (isBillingSupported(apiVersion, packageName, type) != OK)
                return response(DEVELOPER_ERROR);
            Bundle outcome;
            int result = Activity.RESULT_CANCELED;
            synchronized (InAppBillingService.this) {
                if (!sold.containsKey(sku))
                    return response(ITEM_UNAVAILABLE);
                for (String[] p : owned.values())
                    if (p[0].equals(packageName) && p[1].equals(sku))
                        return response(ITEM_ALREADY_OWNED);
                // Unlike the Play Store, where the purchase is made on the purchase screen, this
                // stub settles and records it here, while building the buy intent. The screen then
                // only reports an outcome already decided.
                String token = UUID.randomUUID().toString(), data;
                try {
                    data = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("packageName", packageName)
                            .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0).put("developerPayload", payload)
                            .put("purchaseToken", token).toString();
                } catch (JSONException e) {
                    return response(ERROR);
                }
                String signature = charge(data);
                if (signature == null) {
                    outcome = response(USER_CANCELED);
                } else {
                    owned.put(token, new String[] {packageName, sku, data, signature});
                    outcome = response(OK);
                    outcome.putString("INAPP_PURCHASE_DATA", data);
                    outcome.putString("INAPP_DATA_SIGNATURE", signature);
                    result = Activity.RESULT_OK;
                }
            }
            Intent screen = new Intent().setClassName(PACKAGE, PurchaseActivity.class.getName())
                    .putExtra(PurchaseActivity.EXTRA_RESULT, result).putExtra(PurchaseActivity.EXTRA_DATA, outcome);
            Bundle b = response(OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (isBillingSupported(apiVersion, packageName, type) != OK)
                return response(DEVELOPER_ERROR);
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            synchronized (InAppBillingService.this) {
                for (String[] p : owned.values()) {
                    if (p[0].equals(packageName)) {
                        skus.add(p[1]);
                        data.add(p[2]);
                        signatures.add(p[3]);
                    }
                }
            }
            Bundle b = response(OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.this) {
                String[] p = purchaseToken == null ? null : owned.get(purchaseToken);
                if (p == null || !p[0].equals(packageName))
                    return ITEM_NOT_OWNED;
                owned.remove(purchaseToken);
                return OK;
            }
        }
    };
}
