/*
 * Checks the VIP purchase page and its entry points. These are a purchase flow that ends unpaid, a
 * stored subscription that makes the user VIP and broadcasts billing_changed, the features page's
 * link, and the launch sale dialog showing an image the local server provides. setUp and tearDown
 * clear InAppBillingService's static purchases and restore the default SKUs, so values set by
 * other tests cannot leak in. billingType reads the gameCenterBillingType the page records, with 0
 * when none is stored.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.galtenor.cloneapp.Clones;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(AppTestRunner.class)
public class PayNavActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() {
        InAppBillingService.clearPurchases();
        PayNavActivity.resetDefaultSkus();
    }

    @After
    public void tearDown() {
        InAppBillingService.clearPurchases();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * One idle pass runs what setup posted, including applying the billing query's result, before
     * the test reads the page.
     */
    private PayNavActivity openPage() {
        PayNavActivity page = Robolectric.buildActivity(PayNavActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    private static String text(Activity activity, String name) {
        // Looks the view up by resource name and casts it, so the name must belong to a TextView.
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
        // 10001 is the request code the buy button starts the purchase flow with; the sale
        // dialog's button uses it too.
        assertEquals(10001, request.requestCode);
        // The store activity is only created, and its result code and intent are handed back to
        // the page as the system would deliver them. That result leaves the user unpaid.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, request.intent).create().get();
        shadowOf(page).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        ShadowLooper.idleMainLooper();
        // After the unpaid result the billing type stays 0.
        assertEquals(0, billingType());
        assertFalse(MembershipManager.getInstance().isMembership(app));

        InAppBillingService.setPurchase(app.getPackageName(), PayNavActivity.yearSku, "subs", "product0", true);
        // A second page runs its billing query again and this time finds the year subscription.
        page = openPage();
        assertEquals(2, billingType());
        assertTrue(MembershipManager.getInstance().isMembership(app));
        assertEquals(app.getString(app.getResources().getIdentifier("vip_state_member", "string", app.getPackageName())), text(page, "tv_vip_state"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the billing change, carrying the new type 2.
        Intent changed = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getPackageName() + ".action.billing_changed", changed.getAction());
        assertEquals(2, changed.getIntExtra("type", 0));
    }

    @Test
    public void theFeaturesPageShowsItsEntranceAndLeadsToThePurchasePage() {
        // Entrance 3 selects the adv_feature_3 text.
        Activity features = Robolectric.buildActivity(AdvFeaturesNavActivity.class,
                new Intent(app, AdvFeaturesNavActivity.class).putExtra("entrance", 3)).setup().get();
        assertEquals(app.getString(app.getResources().getIdentifier("adv_feature_3", "string", app.getPackageName())), text(features, "tv_adv_feature"));
        features.findViewById(features.getResources().getIdentifier("bt_get_vip", "id", features.getPackageName())).performClick();
        assertEquals(PayNavActivity.class.getName(), shadowOf(features).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLaunchOfferShowsTheSaleDialogWithTheImageOfTheSplashConfig() throws Exception {
        server = Clones.startServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 1x1 red bitmap as PNG for the server to serve; PNG is lossless, so the quality
        // argument has no effect.
        Bitmap.createBitmap(new int[]{Color.RED}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.files.put("/vip/sale.png", png.toByteArray());
        // The replacement takes effect only if the served config has an empty backgroundImgUrl,
        // which it then points at the stored image path.
        server.splashConfig = server.splashConfig.replace("\"backgroundImgUrl\":\"\"",
                "\"backgroundImgUrl\":\"http://server.example/vip/sale.png\"");
        // The context is set before the splash config is fetched, and both happen before the page
        // opens, so the dialog finds the image URL.
        VersionManager.getInstance().setContext(app);
        VersionManager.getInstance().fetchSplashConfig(app);

        // As the main screen's pay splash opens the page.
        PayNavActivity page = Robolectric.buildActivity(PayNavActivity.class,
                new Intent(app, PayNavActivity.class).putExtra("from", "launch")).setup().get();
        Dialog sale = ShadowDialog.getLatestDialog();
        assertTrue(sale.isShowing());
        ImageView image = (ImageView) sale.findViewById(page.getResources().getIdentifier("iv_bg", "id", page.getPackageName()));
        // Polls for up to 300 rounds of 10 ms, about 3 s, because the image is loaded in the
        // background and set through the main looper.
        for (int i = 0; i < 300 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

        // The dialog's tv_btn closes it and starts the same purchase flow as the buy button.
        sale.findViewById(page.getResources().getIdentifier("tv_btn", "id", page.getPackageName())).performClick();
        assertFalse(sale.isShowing());
        assertEquals(10001, shadowOf(page).getNextStartedActivityForResult().requestCode);
    }
}
