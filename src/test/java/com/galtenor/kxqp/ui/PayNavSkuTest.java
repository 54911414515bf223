/*
 * Checks the static SKU fields of PayNavActivity. parsePriceConfig replaces them only when given a
 * full config, selectSkuByType derives them from a type string, and a subscription under a SKU
 * from the month history counts as monthly. tearDown restores the defaults and clears purchases,
 * because these fields and the purchase store are shared statics.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class PayNavSkuTest {

    @After
    public void tearDown() {
        PayNavActivity.resetDefaultSkus();
        InAppBillingService.clearPurchases();
    }

    @Test
    public void thePriceConfigSetsTheSkusAndBrokenConfigKeepsThem() {
        // The month entry has both a current SKU and a history, and the year entry a SKU and a
        // two-item history; an entry may leave out price.
        PayNavActivity.parsePriceConfig("{\"month\":{\"sku\":\"m2\",\"price\":\"$2\",\"history\":[\"m1\"]},"
                + "\"year\":{\"sku\":\"y2\",\"history\":[\"y1\",\"y0\"]}}");
        assertEquals("m2", PayNavActivity.monthSku);
        assertEquals("y2", PayNavActivity.yearSku);
        assertEquals(Arrays.asList("m1"), PayNavActivity.monthSkuHistory);
        assertEquals(Arrays.asList("y1", "y0"), PayNavActivity.yearSkuHistory);

        // A config with only a month entry leaves monthSku at m2 rather than m3, so it is rejected
        // as a whole. A non-JSON string also leaves both SKUs unchanged.
        PayNavActivity.parsePriceConfig("{\"month\":{\"sku\":\"m3\"}}");
        PayNavActivity.parsePriceConfig("not json");
        assertEquals("m2", PayNavActivity.monthSku);
        assertEquals("y2", PayNavActivity.yearSku);

        // Type "3" gives the SKUs ending in subs_m_3 and subs_y_3.
        PayNavActivity.selectSkuByType("3");
        assertEquals("com.galtenor.multiaccount.main.subs_m_3", PayNavActivity.monthSku);
        assertEquals("com.galtenor.multiaccount.main.subs_y_3", PayNavActivity.yearSku);
        // An empty type restores the default SKUs and empties the year history.
        PayNavActivity.selectSkuByType("");
        assertEquals(PayNavActivity.DEFAULT_MONTH_SKU, PayNavActivity.monthSku);
        assertEquals(PayNavActivity.DEFAULT_YEAR_SKU, PayNavActivity.yearSku);
        assertEquals(0, PayNavActivity.yearSkuHistory.size());
    }

    @Test
    public void aSubscriptionUnderAnOlderMonthSkuCountsAsMonthly() {
        Application app = RuntimeEnvironment.getApplication();
        // The page reads this stored price data on create, making m1 a past month SKU.
        app.getSharedPreferences("alipay", Context.MODE_MULTI_PROCESS).edit().putString("vip_price_data",
                "{\"month\":{\"sku\":\"m2\",\"history\":[\"m1\"]},\"year\":{\"sku\":\"y2\"}}").commit();
        InAppBillingService.setPurchase(app.getPackageName(), "m1", "subs", "product0", true);
        Robolectric.buildActivity(PayNavActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // A purchase under the history SKU m1 still records 1, the monthly billing type.
        assertEquals(1, app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).getInt("gameCenterBillingType", 0));
    }
}
