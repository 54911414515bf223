/*
 * Stand-in for Facebook Audience Network (com.facebook.ads): the served SDK loads Dalvik code at
 * run time, which the JVM cannot. Only the members the app calls. Loads answer on the main looper
 * through the listener, with ads whose texts name the placement asked for; shown interstitials are
 * plain dialogs. This class holds the stand-in's test control.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    /** How loads answer: with an ad, with an error, or not at all (the caller's timeout runs). */
    public static final int ANSWER = 0, FAIL = 1, NO_ANSWER = 2;
    static int loadOutcome = ANSWER;
    static final Handler main = new Handler(Looper.getMainLooper());

    /** Not in the SDK: a test's own call sets how the loads after it answer. */
    public static void setLoadOutcome(int outcome) {
        loadOutcome = outcome;
    }

    static void answer(Runnable loaded, Runnable failed) {
        int outcome = loadOutcome;
        if (outcome == NO_ANSWER) return;
        main.post(outcome == ANSWER ? loaded : failed);
    }
}
