/*
 * Parses one purchase JSON string into final fields. The constructor is the only place the data is
 * read, and each getter returns what it stored.
 */
package com.galtenor.kxqp.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service describes it in its purchase data (JSON).
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final boolean autoRenewing;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        orderId = json.optString("orderId");
        // productId is required: getString throws JSONException when it is missing, which
        // IabHelper reports as a bad response. The other keys use opt methods and yield "" or
        // false when absent.
        sku = json.getString("productId");
        developerPayload = json.optString("developerPayload");
        autoRenewing = json.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
