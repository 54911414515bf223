/*
 * Stand-in for Google Mobile Ads (see ..MobileAds): a rewarded video, shown as a dialog. Closing
 * the dialog is watching it to the end: completed, then the reward (one unit named after the ad
 * unit), then closed.
 */
package com.google.android.gms.ads.reward;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * Plays each loaded ad once as a dialog, and pause and resume do nothing.
 */
public class RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        MobileAds.answer(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }
        }, new Runnable() {
            public void run() {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        TextView text = new TextView(context);
        text.setText("Rewarded video for " + adUnitId);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(text);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Any dismissal, even an early one, rewards one unit typed by the ad unit ID, while
            // the SDK rewards only a finished video, with the unit's configured amount.
            public void onDismiss(DialogInterface d) {
                if (listener == null) return;
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem(adUnitId, 1));
                listener.onRewardedVideoAdClosed();
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
        }
    }

    public void pause(Context context) {}

    public void resume(Context context) {}

    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
