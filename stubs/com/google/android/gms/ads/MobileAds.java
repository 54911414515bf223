/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served by a registry:
 * only the members the app calls. Loads answer on the main looper through the listener, with ads
 * whose texts name the ad unit asked for; shown ads are plain dialogs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    /**
     * How loads answer: with an ad, with an error, not at all (the caller's timeout runs), or with
     * native ads that have neither image nor video.
     */
    public static final int ANSWER = 0, FAIL = 1, NO_ANSWER = 2, NO_MEDIA = 3;
    static int loadOutcome = ANSWER;
    static final Handler main = new Handler(Looper.getMainLooper());
    static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }

    /** Not in the SDK: a test's own call sets how the loads after it answer. */
    public static void setLoadOutcome(int outcome) {
        loadOutcome = outcome;
    }

    /** Not in the SDK: runs the answer of one load (an ad or an error), or none. */
    public static void answer(final Runnable loaded, final Runnable failed) {
        final int outcome = loadOutcome;
        if (outcome == NO_ANSWER) return;
        main.post(outcome == ANSWER || outcome == NO_MEDIA ? loaded : failed);
    }
}
