package com.galtenor.kxqp.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by sku, as an inventory query found them.
 */
public class BillingQuerier {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Filled by IabHelper's inventory query.
     */
    void addPurchase(Purchase purchase) {
        // Keyed by sku, so a later purchase of the same sku replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns null when the user owns nothing under this sku.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
