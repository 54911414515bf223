package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.galtenor.kxqp.ui.common.MembershipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(AppTestRunner.class)
public class PayNavActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        InAppBillingService.clearPurchases();
        PayNavActivity.resetDefaultSkus();
    }

    @After
    public void tearDown() {
        InAppBillingService.clearPurchases();
    }

    private PayNavActivity openPage() {
        PayNavActivity page = Robolectric.buildActivity(PayNavActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    private static String text(Activity activity, String name) {
        return ((TextView) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()))).getText().toString();
    }

    private int billingType() {
        return app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).getInt("gameCenterBillingType", 0);
    }

    @Test
    public void aPurchaseFlowEndsUnpaidAndAnOwnedSubscriptionMakesTheUserVip() {
        PayNavActivity page = openPage();
        assertEquals(app.getString(app.getResources().getIdentifier("vip_state_none", "string", app.getPackageName())), text(page, "tv_vip_state"));

        page.findViewById(page.getResources().getIdentifier("bt_buy", "id", page.getPackageName())).performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(10001, request.requestCode);
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, request.intent).create().get();
        shadowOf(page).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(0, billingType());
        assertFalse(MembershipManager.getInstance().isMembership(app));

        InAppBillingService.setPurchase(app.getPackageName(), PayNavActivity.yearSku, "subs", "product0", true);
        page = openPage();
        assertEquals(2, billingType());
        assertTrue(MembershipManager.getInstance().isMembership(app));
        assertEquals(app.getString(app.getResources().getIdentifier("vip_state_member", "string", app.getPackageName())), text(page, "tv_vip_state"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent changed = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getPackageName() + ".action.billing_changed", changed.getAction());
        assertEquals(2, changed.getIntExtra("type", 0));
    }

    @Test
    public void theFeaturesPageShowsItsEntranceAndLeadsToThePurchasePage() {
        Activity features = Robolectric.buildActivity(AdvFeaturesNavActivity.class,
                new Intent(app, AdvFeaturesNavActivity.class).putExtra("entrance", 3)).setup().get();
        assertEquals(app.getString(app.getResources().getIdentifier("adv_feature_3", "string", app.getPackageName())), text(features, "tv_adv_feature"));
        features.findViewById(features.getResources().getIdentifier("bt_get_vip", "id", features.getPackageName())).performClick();
        assertEquals(PayNavActivity.class.getName(), shadowOf(features).getNextStartedActivity().getComponent().getClassName());
    }
}
