/*
 * Sells the VIP subscription. onCreate loads the server price config into the static sku fields,
 * draws prices and member state, and starts billing setup, which on success looks for an owned
 * subscription. Both a bought and a found subscription go through onPurchased, which works out the
 * billing type from the sku, announces it and saves it once every receiver of the broadcast has
 * run. billingHelper is nulled in onDestroy, and each billing callback checks it so nothing
 * happens after the page is gone.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.pay.helper.PayHelper;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.view.VipSaleDialog;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.billing.BillingQuerier;
import com.galtenor.kxqp.util.billing.IabHelper;
import com.galtenor.kxqp.util.billing.IabResult;
import com.galtenor.kxqp.util.billing.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The VIP purchase page: a monthly and a yearly subscription through Google Play. On setup it
 * looks for a subscription that the user already owns. A purchase is announced with the ordered
 * broadcast "<package>.action.billing_changed" (extra "type"), then saved as
 * extractInfo/gameCenterBillingType (1 month, 2 year).
 * The statics are the skus on sale, with the older skus whose purchases still count; the
 * server's price config sets them.
 */
public class PayNavActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "PayNavActivity";
    /**
     * Every sku made here, defaults and those from selectSkuByType, starts with this prefix.
     */
    private static final String SKU_PREFIX = "com.galtenor.multiaccount.main.";
    public static final String DEFAULT_MONTH_SKU = SKU_PREFIX + "subs_m_0";
    public static final String DEFAULT_YEAR_SKU = SKU_PREFIX + "subs1";

    /**
     * Static, so the skus on sale are shared by every instance and by any code that reads them,
     * and stay set after the page closes.
     */
    public static String monthSku = DEFAULT_MONTH_SKU;
    public static String yearSku = DEFAULT_YEAR_SKU;
    public static List<String> monthSkuHistory = new ArrayList<String>();
    public static List<String> yearSkuHistory = new ArrayList<String>();
    /**
     * Shown after the price labels; an empty price shows the label alone.
     */
    private static String monthPrice = "";
    private static String yearPrice = "";

    private IabHelper billingHelper;
    private boolean billingReady;
    private String selectedSku;
    private View monthView;
    private View yearView;
    private View buyButton;
    private TextView stateText;

    /**
     * Reads the VIP price config (alipay/vip_price_data):
     * {"month":{"sku":..,"price":..,"history":[..]},"year":{..}}. Blank or broken text keeps the
     * skus that are on sale.
     */
    public static void parsePriceConfig(String json) {
        // A blank text keeps whatever skus are set now, which may come from an earlier config or
        // selectSkuByType, not always the defaults.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // Every required field and both history lists are read before any static changes, so a
            // JSONException, for example a year object with no sku, leaves all skus as they were.
            JSONObject config = new JSONObject(json);
            JSONObject month = config.getJSONObject("month");
            JSONObject year = config.getJSONObject("year");
            String newMonthSku = month.getString("sku");
            String newYearSku = year.getString("sku");
            List<String> newMonthHistory = toList(month.optJSONArray("history"));
            List<String> newYearHistory = toList(year.optJSONArray("history"));
            // Example: month sku a with no history and year sku b with history [c] sets monthSku
            // a, yearSku b, monthSkuHistory empty and yearSkuHistory [c].
            monthSku = newMonthSku;
            yearSku = newYearSku;
            monthSkuHistory = newMonthHistory;
            yearSkuHistory = newYearHistory;
            // optString gives an empty string for a missing price, so that price shows its label
            // alone.
            monthPrice = month.optString("price");
            yearPrice = year.optString("price");
        } catch (JSONException e) {
            Log.d(TAG, "parsePriceConfig: " + e);
        }
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        // A missing history array is null and gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public static void resetDefaultSkus() {
        monthSku = DEFAULT_MONTH_SKU;
        yearSku = DEFAULT_YEAR_SKU;
        // New lists rather than clear(), so a list already taken from these fields keeps its
        // items.
        monthSkuHistory = new ArrayList<String>();
        yearSkuHistory = new ArrayList<String>();
        monthPrice = "";
        yearPrice = "";
    }

    /**
     * Puts the skus of a price type on sale: type n sells subs_m_n by the month and subs_y_n by
     * the year. An empty or non-numeric type puts the default skus on sale.
     */
    public static void selectSkuByType(String type) {
        // The whole type must be digits: "3" sells subs_m_3 and subs_y_3, while "", "3a" or null
        // reset to the defaults.
        if (type == null || !type.matches("\\d+")) {
            resetDefaultSkus();
            return;
        }
        // Only the two skus change; histories and prices stay as they were.
        monthSku = SKU_PREFIX + "subs_m_" + type;
        yearSku = SKU_PREFIX + "subs_y_" + type;
    }

    private static boolean isMonthSku(String sku) {
        // Any sku that is neither the month sku nor in its history counts as a year sku, including
        // one the page does not know.
        return monthSku.equals(sku) || monthSkuHistory.contains(sku);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayout(this, "activity_pay_nav"));
        // Runs before the prices and the first selection so both show the server's config.
        parsePriceConfig(PayHelper.getVipPriceData(this));

        findViewById(ResourceHelper.getId(this, "iv_back")).setOnClickListener(this);
        monthView = findViewById(ResourceHelper.getId(this, "ll_month"));
        yearView = findViewById(ResourceHelper.getId(this, "ll_year"));
        buyButton = findViewById(ResourceHelper.getId(this, "bt_buy"));
        stateText = (TextView) findViewById(ResourceHelper.getId(this, "tv_vip_state"));
        monthView.setOnClickListener(this);
        yearView.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        showPrice("tv_month_price", "vip_month_price", monthPrice);
        showPrice("tv_year_price", "vip_year_price", yearPrice);
        // The yearly plan is preselected.
        selectSku(yearSku);
        refreshState();

        // Setup is asynchronous; billingReady stays false until it succeeds, and buy only shows a
        // toast until then.
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A null helper means onDestroy already ran, so a late callback does nothing.
                if (billingHelper == null || result.isFailure()) {
                    Log.d(TAG, "setup: " + result.getMessage());
                    return;
                }
                billingReady = true;
                try {
                    // The result goes to inventoryListener; if another billing call is already
                    // running, the exception is only logged and no owned subscription is looked
                    // for.
                    billingHelper.queryInventoryAsync(true, null, null, inventoryListener);
                } catch (IabHelper.AsyncInProgressException e) {
                    Log.d(TAG, "query: " + e.getMessage());
                }
            }
        });
        // The launch offer is shown at once, whether or not billing setup has finished.
        if ("launch".equals(getIntent().getStringExtra("from"))) {
            showSaleDialog();
        }
    }

    /**
     * The launch offer: the sale dialog with the images of the splash config
     * (splash_config_new/bg_url, btn_bg); its button buys the selected subscription.
     */
    private void showSaleDialog() {
        VipSaleDialog.showVipSaleDialog(this, SpManager.getString(this, "splash_config_new", "bg_url", ""),
                SpManager.getString(this, "splash_config_new", "btn_bg", ""), new VipSaleDialog.VipSaleDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog, View v) {
                        dialog.dismiss();
                        buy();
                    }

                    @Override
                    public void onCancel(Dialog dialog, View v) {
                        dialog.dismiss();
                    }
                });
    }

    private void showPrice(String viewName, String labelName, String price) {
        TextView view = (TextView) findViewById(ResourceHelper.getId(this, viewName));
        String label = ResourceHelper.getString(this, labelName);
        // Example: label Monthly with price 1.99 shows Monthly 1.99.
        view.setText(TextUtils.isEmpty(price) ? label : label + " " + price);
    }

    private void selectSku(String sku) {
        selectedSku = sku;
        // The year view is selected whenever the sku is not the month sku, so exactly one of the
        // two is selected.
        monthView.setSelected(sku.equals(monthSku));
        yearView.setSelected(!sku.equals(monthSku));
    }

    private void refreshState() {
        boolean member = MembershipManager.getInstance().isMembership(this);
        stateText.setText(ResourceHelper.getString(this, member ? "vip_state_member" : "vip_state_none"));
        // A member cannot press buy again.
        buyButton.setEnabled(!member);
    }

    @Override
    public void onClick(View v) {
        if (v == monthView) {
            selectSku(monthSku);
        } else if (v == yearView) {
            selectSku(yearSku);
        } else if (v == buyButton) {
            buy();
        } else {
            finish();
        }
    }

    private void buy() {
        if (!billingReady) {
            ToastUtil.show(this, ResourceHelper.getString(this, "billing_unavailable"));
            return;
        }
        try {
            // The history list of the selected sku's period goes with the purchase; request code
            // 10001 comes back through onActivityResult to handleActivityResult.
            billingHelper.launchSubscriptionPurchaseFlow(this, selectedSku, IabHelper.ITEM_TYPE_SUBS,
                    isMonthSku(selectedSku) ? monthSkuHistory : yearSkuHistory, 10001, purchaseListener, "product0");
        } catch (IabHelper.AsyncInProgressException e) {
            Log.d(TAG, "buy: " + e.getMessage());
        }
    }

    private final IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.d(TAG, "purchase: " + result.getMessage());
            // Only a successful purchase is saved; a cancelled or failed one is only logged.
            if (billingHelper != null && result.isSuccess()) {
                onPurchased(info);
            }
        }
    };

    private final IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, BillingQuerier inv) {
            if (billingHelper == null || result.isFailure()) {
                return;
            }
            // The year sku is looked up first and the month sku only when that gives null, so when
            // both are found the year one is saved.
            Purchase purchase = PayHelper.queryPrimaryPurchase(inv, inv.getPurchase(yearSku));
            if (purchase == null) {
                purchase = PayHelper.querySecondaryPurchase(inv, inv.getPurchase(monthSku));
            }
            if (purchase != null) {
                onPurchased(purchase);
            }
        }
    };

    private void onPurchased(Purchase purchase) {
        // Example: a sku found in monthSkuHistory gives 1; the current year sku, or any sku not
        // known as a month sku, gives 2.
        int billingType = isMonthSku(purchase.getSku()) ? 1 : 2;
        // MODE_MULTI_PROCESS makes other processes that read extractInfo reload the file.
        SharedPreferences extractInfo = getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = extractInfo.edit().putInt("gameCenterBillingType", billingType);
        // An empty order id leaves the stored currOrder as it was.
        if (!TextUtils.isEmpty(purchase.getOrderId())) {
            editor.putString("currOrder", purchase.getOrderId());
        }
        // The saving receiver is the ordered broadcast's final receiver, so it runs after every
        // other receiver of billing_changed has run.
        sendOrderedBroadcast(new Intent(getPackageName() + ".action.billing_changed").putExtra("type", billingType), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The type and order are only saved here, then the state text and buy
                        // button are refreshed.
                        editor.commit();
                        refreshState();
                    }
                }, null, Activity.RESULT_OK, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the billing helper does not handle, or any result once it is disposed, go
        // to the default handling.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            // Nulling the helper after dispose makes the setup, inventory and purchase callbacks
            // stop early if they arrive later.
            billingHelper.dispose();
            billingHelper = null;
        }
    }
}
