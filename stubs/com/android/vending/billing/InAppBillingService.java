package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Store's in-app billing service (API 3), which is not here. It answers
 * unpaid: it owns no purchase, and its purchase screen (PurchaseActivity) ends every purchase
 * flow unpaid. Only a test's own call to setPurchase gives the user a purchase. It keeps
 * purchases in memory and signs nothing.
 */
public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final List<String[]> purchases = new ArrayList<String[]>();
    private static int orderCount;

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * The purchase data (JSON) of every purchase of this type that the package owns.
     */
    public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type) {
        ArrayList<String> data = new ArrayList<String>();
        for (String[] p : purchases) {
            if (p[0].equals(packageName) && p[1].equals(type)) {
                data.add(p[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        // Only the data list is filled; the Play Store service also returns item and signature
        // lists.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    /**
     * The intent of the purchase screen for this sku. The stand-in replaces no old sku.
     */
    public static Bundle getBuyIntent(int apiVersion, String packageName, List<String> oldSkus, String sku,
                                      String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        // A plain Intent, where the Play Store service gives a PendingIntent; sku and payload are
        // ignored.
        bundle.putParcelable("BUY_INTENT", new Intent().setClassName(packageName, PurchaseActivity.class.getName()));
        return bundle;
    }

    /**
     * For tests only: the user owns sku from now on. Returns the purchase data.
     */
    public static synchronized String setPurchase(String packageName, String sku, String type,
                                                  String developerPayload, boolean autoRenewing) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA.0000-0000-0000-" + (++orderCount));
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("autoRenewing", autoRenewing);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        purchases.add(new String[]{packageName, type, json.toString()});
        return json.toString();
    }

    /**
     * For tests only: the user owns nothing again.
     */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }
}
