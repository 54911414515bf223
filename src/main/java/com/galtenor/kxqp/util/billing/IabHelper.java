/*
 * Wraps InAppBillingService calls in a small state machine. startSetup must succeed before
 * queryInventoryAsync or a purchase flow can run; otherwise checkSetupDone throws. flagStartAsync
 * and flagEndAsync allow one open inventory query or purchase flow at a time, and a second start
 * throws AsyncInProgressException until the first one ends. Setup and inventory work is posted to
 * the main-thread handler. A purchase result arrives later through handleActivityResult, which
 * checks it against the saved request code and listener, while dispose stops queued work.
 */
package com.galtenor.kxqp.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Works with the Play Store's in-app billing service (API 3): setup, the query of owned
 * purchases and the purchase flows, whose result comes back through the activity's
 * onActivityResult into handleActivityResult. Listeners are called on the main thread. One
 * asynchronous operation runs at a time.
 */
public class IabHelper {
    /**
     * Non-negative codes are the billing service's own codes. The negative ones are made here for
     * failures that the service does not report with a code of its own.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item types, passed to the service as the itemType argument.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(IabResult result, BillingQuerier inv);
    }

    /**
     * Thrown by flagStartAsync while another operation still holds the async flag.
     */
    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only after the in-app billing check passes; checkSetupDone reads it.
     */
    private boolean setupDone;
    /**
     * Set by dispose and never cleared. After that, queued runnables return early and
     * checkSetupDone throws.
     */
    private boolean disposed;
    /**
     * Decides whether the inventory also queries subscriptions, and whether a subscription
     * purchase flow may start.
     */
    private boolean subscriptionsSupported;
    /**
     * Name of the open async operation, or null when none is open; it appears in the exception
     * message.
     */
    private String asyncOperation;
    /**
     * The request code and listener of the purchase flow that is waiting for its activity result;
     * a null listener means no flow is waiting.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey the app's licence key from the Play Console, which the store's
     *                        signatures are made for
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, which is not tied to any single activity; purchase flows
        // take their activity as a parameter instead.
        this.context = context.getApplicationContext();
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        // Posting always defers the work, so the listener is never called inside startSetup
        // itself. If dispose runs first, the listener is never called at all.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                String packageName = context.getPackageName();
                int response = InAppBillingService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                // Any non-OK code from the in-app check goes to the listener unchanged, and
                // setupDone stays false.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported"));
                    return;
                }
                // Missing subscription support does not fail setup; it is only recorded here.
                subscriptionsSupported = InAppBillingService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }
        });
    }

    /**
     * Reports every purchase that the user owns, in-app items and subscriptions. The sku lists
     * name the items whose store details are wanted; nothing here reads those details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final OnInventoryListener listener) throws AsyncInProgressException {
        // The setup check comes before flagStartAsync, so a helper that is not set up throws
        // without leaving the async flag set.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                BillingQuerier inv = new BillingQuerier();
                // In-app items are queried first. Subscriptions are queried only after that
                // succeeds, so the reported code is the first failure, and inv still holds the
                // in-app purchases when the subscription query fails.
                int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                    response = queryPurchases(inv, ITEM_TYPE_SUBS);
                }
                // The flag is cleared before the listener runs, so the listener can start the next
                // operation, such as a purchase flow, without an AsyncInProgressException.
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful" : "Error refreshing inventory"), inv);
            }
        });
    }

    /**
     * Returns the service's own code when it is not OK. It returns IABHELPER_BAD_RESPONSE when the
     * data list is missing or an entry fails to parse; purchases added before the bad entry stay
     * in inv.
     */
    private int queryPurchases(BillingQuerier inv, String itemType) {
        Bundle owned = InAppBillingService.getPurchases(3, context.getPackageName(), itemType);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (dataList == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        try {
            for (String data : dataList) {
                // BillingQuerier keys purchases by sku, so a later entry with the same sku
                // replaces an earlier one.
                inv.addPurchase(new Purchase(data));
            }
        } catch (JSONException e) {
            Log.d("IabHelper", "bad purchase data: " + e);
            return IABHELPER_BAD_RESPONSE;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener,
                                   String extraData) throws AsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * @param oldSkus the subscriptions that this one replaces, or null
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                               int requestCode, OnPurchaseFinishedListener listener,
                                               String extraData) throws AsyncInProgressException {
        launchPurchaseFlow(act, sku, itemType, oldSkus, requestCode, listener, extraData);
    }

    /**
     * Both public launchers end here. On success the async flag stays set while the store screen
     * is open, until handleActivityResult clears it.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                    OnPurchaseFinishedListener listener, String extraData) throws AsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            // Each early return clears the flag before calling the listener, so the helper is free
            // again for the caller.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available"), null);
            return;
        }
        Bundle buyIntentBundle = InAppBillingService.getBuyIntent(3, context.getPackageName(), oldSkus, sku, itemType, extraData);
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult((Intent) buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
    }

    /**
     * Takes the result of a purchase flow. Returns false when the result belongs to another
     * request, which the activity then handles itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one that arrives when no flow is waiting, returns
        // false and leaves the async flag as it is.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called, so a second result with the same request
        // code returns false.
        purchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK. With RESULT_OK and valid purchase data, the result
        // is therefore Success.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase = null;
            try {
                // Any exception raised while parsing, not only a JSONException, leads to the Bad
                // purchase data result below.
                purchase = new Purchase(purchaseData);
            } catch (Exception e) {
                Log.d("IabHelper", "bad purchase data: " + e);
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity finished normally but the service reported a failure; its code is
            // passed on.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled activity always reports IABHELPER_USER_CANCELLED, whatever response code
            // the data holds.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
        }
        return true;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone || disposed) {
            // This throws an unchecked exception instead of reporting through a listener, so
            // callers must see startSetup succeed first.
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so that checking the flag and setting it happen as one step across threads.
     */
    private synchronized void flagStartAsync(String operation) throws AsyncInProgressException {
        if (asyncOperation != null) {
            throw new AsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    /**
     * Public, so a caller can end the open operation itself; after that, flagStartAsync accepts a
     * new one.
     */
    public synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
        // Removes every posted runnable, so a pending setup or inventory listener is not called.
        handler.removeCallbacksAndMessages(null);
    }
}
