/*
 * Launches a clone from the main screen's grid while the splash ad is due, and covers both
 * outcomes. In the first, an ad plug-in factory named in the adSwitcher preferences fills the
 * splash: the launch is held until the skip is tapped, then goes on. In the second, AdMob is set
 * as the splash source and gives no ad: the launch goes on, sl_2failedcount rises, and no splash
 * dialog is left showing, even after the main screen returns. Preferences are written before
 * tapClone builds the main screen.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.cloneapp.Clones;
import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class GridLaunchSplashTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /**
     * An ad plug-in's factory, as the ad config names one (neither AdMob nor Facebook gives a splash
     * ad): its splash ad fills the container it is given at once.
     */
    public static class PluginFactory extends AdsFactory {
        public static PluginFactory getInstance(Context context) {
            // Each call returns a new factory. The config names this class only by its class name,
            // in "jf".
            return new PluginFactory();
        }

        @Override
        public <T> T getAD(int type) {
            // Only ADTYPE_SPLASH gets an ad; every other type gets null. The ad adds a TextView to
            // its container and reports it loaded at once, using the same 30 as the config's "con"
            // and sl_2con.
            return type != ADTYPE_SPLASH ? null : (T) new SplashAd(this) {
                @Override
                public void applySplashAd(Context context, AdSplashCallBack callBack, ViewGroup container) {
                    container.addView(new TextView(context));
                    callBack.onAdLoaded(container, new Ads_TongjiData(ADTYPE_SPLASH, 30));
                }

                // Place ids are ignored.
                @Override
                public void setPlaceId(int placeId) {
                }
            };
        }
    }

    /** A launch from the grid with its splash due (sl_2time hours past) waits for the splash ad, whose skip lets it go on. */
    @Test
    public void launchWaitsForTheSplashAdAndGoesOnWhenItIsSkipped() throws Exception {
        Application app = Clones.freshApp();
        // The ad list names PluginFactory with "con" 30, and sl_2con 30 selects that entry for the
        // splash. sl_2time 1 with sl_2lasttime two hours back makes the splash due.
        app.getSharedPreferences("adSwitcher", 0).edit()
                .putString("ad", "[{\"con\":\"30\",\"jn\":\"\",\"jf\":\"" + PluginFactory.class.getName() + "\"}]")
                .putInt("sl_2con", 30).putInt("sl_2time", 1)
                .putLong("sl_2lasttime", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();

        GridLaunchTest.tapClone(app, files.getRoot(), "com.example.alpha");
        // 500 ms of main-looper time lets the splash dialog show and its skip text appear.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Dialog splash = ShadowDialog.getLatestDialog();
        TextView skip = splash.findViewById(app.getResources().getIdentifier("tv_jump", "id", app.getPackageName()));
        // The skip text is the jump string, two spaces, then the count 3.
        assertEquals(app.getString(app.getResources().getIdentifier("jump", "string", app.getPackageName())) + "  3",
                skip.getText().toString());
        // No activity has started yet: the launch waits while the splash is up.
        assertNull(shadowOf(app).peekNextStartedActivity());

        skip.performClick();
        // 600 ms lets the dismissal and the held launch run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(splash.isShowing());
        assertNotNull("the clone was not started", Clones.awaitStarted(app, "com.example.alpha"));
    }

    /**
     * Neither AdMob nor Facebook gives a splash ad: the launch goes on and leaves no splash dialog
     * behind, also when the main screen comes back.
     */
    @Test
    public void withoutASplashAdTheLaunchLeavesNoSplashDialog() throws Exception {
        Application app = Clones.freshApp();
        // sl_2con names AdMob, which gives no splash ad. The splash is due in the same way as in
        // the first test.
        app.getSharedPreferences("adSwitcher", 0).edit().putInt("sl_2con", AdsFactory.ADMOB).putInt("sl_2time", 1)
                .putLong("sl_2lasttime", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();

        ActivityController<MainActivity> main = GridLaunchTest.tapClone(app, files.getRoot(), "com.example.alpha");

        assertNotNull("the clone was not started", Clones.awaitStarted(app, "com.example.alpha"));
        // The missed splash is counted in sl_2failedcount.
        assertTrue(app.getSharedPreferences("adSwitcher", 0).getInt("sl_2failedcount", 0) > 0);
        GridLaunchTest.bringBack(main);
        GridLaunchTest.bringBack(main);
        // Runs after both returns and checks every dialog shown so far: none may still be showing
        // while holding adsRl.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("the splash dialog stays", dialog.isShowing() && dialog.findViewById(app.getResources().getIdentifier("adsRl", "id", app.getPackageName())) != null);
        }
    }
}
