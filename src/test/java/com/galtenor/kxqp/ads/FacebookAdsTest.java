/*
 * Drives FbFactory's interstitial and native ads on a plain activity, with AudienceNetworkAds set
 * to answer, stay silent or fail. Callbacks are recorded in RecordingCallBack events as strings
 * such as "loaded a/b", "error n", "dismissed" and "click n". Time moves only when the test idles
 * the main looper, so delays and timeouts are checked by advancing that clock in steps.
 * setLoadOutcome is a static call, so answerAgain resets it to ANSWER after every test.
 */
package com.galtenor.kxqp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.ads.AudienceNetworkAds;
import com.galtenor.kxqp.ads.facebook.FbFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
// Instrumented, so the ads' System.currentTimeMillis() follows the looper clock.
@Config(instrumentedPackages = "com.galtenor.kxqp.ads")
public class FacebookAdsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own set-up activity and an
     * empty recorder.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingCallBack callBack = new RecordingCallBack();

    @After
    public void answerAgain() {
        AudienceNetworkAds.setLoadOutcome(AudienceNetworkAds.ANSWER);
    }

    @Test
    public void interstitialIsShownOnLoadAndReportsItsClose() {
        InterstitialAd ad = FbFactory.getInstance(activity).getAD(AdsFactory.ADTYPE_INTERSTITIAL);
        ad.applyInterstitialAd(activity, callBack);
        // Idling runs the posted load; afterwards the interstitial dialog is showing and exactly
        // one loaded event has been recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(Arrays.asList("loaded 2/8"), callBack.events);
        shown.dismiss();
        // Six seconds of looper time pass after the dismiss, and the only new event is dismissed,
        // so no timeout error follows a shown ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("loaded 2/8", "dismissed"), callBack.events);
    }

    private RecordingCallBack silentInterstitialWithOutTime(int splashOutTime) {
        // splashOutTime is written before the request. NO_ANSWER means the load never completes,
        // so only the timeout can end it.
        activity.getSharedPreferences("adSwitcher", 0).edit().putInt("splashOutTime", splashOutTime).commit();
        AudienceNetworkAds.setLoadOutcome(AudienceNetworkAds.NO_ANSWER);
        RecordingCallBack recorded = new RecordingCallBack();
        FbFactory.getInstance(activity).<InterstitialAd>getAD(AdsFactory.ADTYPE_INTERSTITIAL).applyInterstitialAd(activity, recorded);
        return recorded;
    }

    /** splashOutTime between 1 and 4999 ms replaces the 5 s timeout; the timeout is told once. */
    @Test
    public void interstitialTimeoutFollowsSplashOutTimeOnlyBelowFiveSeconds() {
        // With 2000 ms, nothing is reported at 1900 ms, error 1000 is reported by 2200 ms, and
        // five more seconds add nothing.
        RecordingCallBack shortened = silentInterstitialWithOutTime(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(shortened.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("error 1000"), shortened.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, shortened.events.size());

        // 8000 is not below 5000, so the 5 s default holds: nothing at 4900 ms, then error 1000 by
        // 5100 ms.
        RecordingCallBack kept = silentInterstitialWithOutTime(8000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(kept.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("error 1000"), kept.events);
    }

    @Test
    public void interstitialLoadFailureIsPassedOnWithoutATimeoutAfter() {
        // A failed load is reported as error 1001, and after six seconds nothing else has been
        // recorded.
        AudienceNetworkAds.setLoadOutcome(AudienceNetworkAds.FAIL);
        FbFactory.getInstance(activity).<InterstitialAd>getAD(AdsFactory.ADTYPE_INTERSTITIAL).applyInterstitialAd(activity, callBack);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("error 1001"), callBack.events);
    }

    @Test
    public void nativeAdBindsTheLoadedAdIntoItsLayoutAndReportsClicks() {
        NativeAd ad = FbFactory.getInstance(activity).getAD(AdsFactory.ADTYPE_NATIVE);
        ad.applyNativeAd(activity, callBack);
        // The native load answers between 400 and 600 ms of looper time, so nothing is recorded at
        // 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(callBack.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(Arrays.asList("loaded 1/8"), callBack.events);
        // The loaded view contains native_ad_title, filled with advertiser text built from the
        // default placement id.
        TextView title = callBack.loadedView.findViewById(ObtainData.idOfId("native_ad_title", activity));
        assertEquals("Advertiser of YOUR_FB_NATIVE_PLACEMENT_ID_DEFAULT", title.getText().toString());
        assertEquals("Native ad for YOUR_FB_NATIVE_PLACEMENT_ID_DEFAULT", ad.getAd_title());
        // Clicking the loaded view adds click 8 after the loaded event.
        callBack.loadedView.performClick();
        assertEquals(Arrays.asList("loaded 1/8", "click 8"), callBack.events);
    }
}
