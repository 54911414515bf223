/*
 * Robolectric tests of the AdMob splash and native ads. Some go through MainActivity's splash view
 * rsplash; others ask InitFactory for a factory and its ads directly. Values in the adSwitcher
 * preferences pick which ad factory serves a slot. MobileAds.setLoadOutcome decides whether the
 * next loads answer, fail, stay silent or come without media. Answers arrive as posts on the main
 * looper, so each test idles the looper, either fully or for fixed durations, before checking
 * views, dialogs or the events a RecordingCallBack recorded.
 */
package com.galtenor.kxqp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.cloneapp.Clones;
import com.galtenor.kxqp.ui.MainActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
// Instrumented, so the ads' System.currentTimeMillis() follows the looper clock.
@Config(instrumentedPackages = "com.galtenor.kxqp.ads")
public class AdmobAdsTest {
    /**
     * JUnit makes a new test object for each test method, so each test gets its own Activity and
     * reads the adSwitcher preferences through it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences adSwitcher = activity.getSharedPreferences("adSwitcher", 0);

    @After
    public void answerAgain() {
        // The load outcome is a static field in MobileAds, so a test that sets FAIL or NO_ANSWER
        // would otherwise leave it set for the next test.
        MobileAds.setLoadOutcome(MobileAds.ANSWER);
    }

    /**
     * The main screen of a second start, with its splash due (sl_1time hours past) and sl_1con/con2/con3
     * naming AdMob, Facebook, AdMob; returns the splash view rsplash.
     */
    private View startMainScreenWithSplashDue() throws Exception {
        activity.getSharedPreferences("extractInfo", 0).edit().putBoolean("gameCenterFirstStart", false).commit();
        // With sl_1time at 1 and lasttime two hours back, the last splash lies past the one-hour
        // gap, so the splash is due on this start.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
        adSwitcher.edit().putInt("sl_1con", 9).putInt("sl_1con2", 8).putInt("sl_1con3", 9).putInt("sl_1time", 1).commit();
        activity.getSharedPreferences("adSwitcherTime", 0).edit().putLong("lasttime", twoHoursAgo).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.findViewById(main.getResources().getIdentifier("rsplash", "id", main.getPackageName()));
    }

    private static String adText(Dialog dialog) {
        // The shown dialog's content root has the ad's text view as its first child. That text
        // names the ad unit that was asked for.
        return ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void mainScreenSplashAdShowsOverTheSplashViewUntilClosed() throws Exception {
        Clones.freshApp();
        View splash = startMainScreenWithSplashDue();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("Interstitial ad for ADMOB_INTERSTITIAL_UNIT_ID", adText(ad));
        assertEquals(View.VISIBLE, splash.getVisibility());

        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void mainScreenSplashGivesWayWhenTheAdDoesNotAnswerInFiveSeconds() throws Exception {
        Clones.freshApp();
        MobileAds.setLoadOutcome(MobileAds.NO_ANSWER);
        View splash = startMainScreenWithSplashDue();
        // The splash must still be up at 4.5 s and gone by 5.5 s, which pins the give-up time to
        // about five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());
    }

    /** A failed splash load lets the main screen show at once; the next start asks the next factory (sl_1con2). */
    @Test
    public void mainScreenSplashFailureFallsBackToTheNextFactoryNextTime() throws Exception {
        Clones.freshApp();
        MobileAds.setLoadOutcome(MobileAds.FAIL);
        View splash = startMainScreenWithSplashDue();
        // With the load failing, the splash is gone within one second and no ad dialog was ever
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // Calling the helper again rewrites the preferences, including lasttime, and builds a new
        // MainActivity, so the splash is due once more. This time the shown ad names the Facebook
        // placement of sl_1con2.
        startMainScreenWithSplashDue();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals("Interstitial ad for YOUR_FB_INTERSTITIAL_PLACEMENT_ID", adText(ad));
    }

    /** The main screen's splash: the factory of sl_1con gives an interstitial, shown once loaded. */
    @Test
    public void mainScreenSplashInterstitialIsShownAndDismissed() {
        // getPref("sl", 1) plus "con" must give the key sl_1con that the next line reads, so the
        // factory comes from the value stored here.
        adSwitcher.edit().putInt(InitFactory.getPref("sl", 1) + "con", AdsFactory.ADMOB).commit();
        AdsFactory factory = InitFactory.getFactoryByType(activity, adSwitcher.getInt("sl_1con", -1));
        InterstitialAd ad = factory.getAD(AdsFactory.ADTYPE_INTERSTITIAL);
        RecordingCallBack callBack = new RecordingCallBack();
        ad.applyInterstitialAd(activity, callBack);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The dialog shows as soon as the load answers, so only the load event is recorded until
        // the dismiss below.
        assertEquals(Arrays.asList("loaded 2/9"), callBack.events);
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded 2/9", "dismissed"), callBack.events);
    }

    @Test
    public void mainScreenSplashTimesOutWhenTheSdkDoesNotAnswer() {
        MobileAds.setLoadOutcome(MobileAds.NO_ANSWER);
        RecordingCallBack callBack = new RecordingCallBack();
        InitFactory.getFactoryByType(activity, AdsFactory.ADMOB).<InterstitialAd>getAD(AdsFactory.ADTYPE_INTERSTITIAL)
                .applyInterstitialAd(activity, callBack);
        // No event at 4.9 s and an error at 5.1 s put the timeout between the two. Under NO_ANSWER
        // no load answer ever comes, so the error can only come from the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(callBack.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("error 1000"), callBack.events);
    }

    /** One unified ad per banner slot configured for AdMob, each bound into ad_unified. */
    @Test
    public void nativeAdsAreRequestedPerAdmobSlotAndHandedOutOneEach() {
        // b_total 3 with slots 9, 8 and 9 makes two of the three banner slots AdMob, which matches
        // the two requests made below.
        adSwitcher.edit().putInt("b_total", 3).putInt("bl_1con", 9).putInt("bl_2con", 8).putInt("bl_3con", 9).commit();
        List<RecordingCallBack> callBacks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            RecordingCallBack callBack = new RecordingCallBack();
            callBacks.add(callBack);
            InitFactory.getFactoryByType(activity, AdsFactory.ADMOB).<NativeAd>getAD(AdsFactory.ADTYPE_NATIVE)
                    .applyNativeAd(activity, callBack);
        }
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 2; i++) {
            RecordingCallBack callBack = callBacks.get(i);
            assertEquals(Arrays.asList("loaded 1/9"), callBack.events);
            UnifiedNativeAdView view = (UnifiedNativeAdView) callBack.loadedView;
            // The i-th callback must get ad number i+1, so ads are handed out in request order and
            // no two callbacks share one.
            assertEquals("Native ad " + (i + 1) + " for ADMOB_NATIVE_UNIT_ID_3",
                    ((TextView) view.getBodyView()).getText().toString());
        }
    }

    /** A failed request, or a batch of ads with neither image nor video, does not block the next one. */
    @Test
    public void aFailedNativeRequestDoesNotBlockTheNextOne() {
        for (int outcome : new int[] {MobileAds.FAIL, MobileAds.NO_MEDIA}) {
            MobileAds.setLoadOutcome(outcome);
            // The failing request gets a fresh callback that nothing checks. Only the retry, made
            // after setting ANSWER again, must load.
            InitFactory.getFactoryByType(activity, AdsFactory.ADMOB).<NativeAd>getAD(AdsFactory.ADTYPE_NATIVE)
                    .applyNativeAd(activity, new RecordingCallBack());
            shadowOf(Looper.getMainLooper()).idle();

            MobileAds.setLoadOutcome(MobileAds.ANSWER);
            RecordingCallBack retried = new RecordingCallBack();
            InitFactory.getFactoryByType(activity, AdsFactory.ADMOB).<NativeAd>getAD(AdsFactory.ADTYPE_NATIVE)
                    .applyNativeAd(activity, retried);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("loaded 1/9"), retried.events);
        }
    }
}
