/*
 * Records the splash-ad callbacks a test receives. Each callback adds one line of text to events,
 * in the order it was called, so a test can compare the whole sequence with a single assert.
 */
package com.galtenor.kxqp.ads;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Records what an ad reports, in order. */
class RecordingCallBack extends AdSplashCallBack {
    /**
     * One line per callback, in call order: "dismissed", "loaded " with the type and supplier,
     * "click " with the supplier, or "error " with the code.
     */
    final List<String> events = new ArrayList<>();
    ViewGroup loadedView;
    /**
     * Holds the type of the last error only; it stays 0 until onError is called.
     */
    int errorCode;

    @Override
    public void onAdDismissed() {
        events.add("dismissed");
    }

    @Override
    public void onAdLoaded(ViewGroup container, Ads_TongjiData data) {
        loadedView = container;
        events.add("loaded " + data.adType + "/" + data.supplier);
    }

    @Override
    public void onAdclick(Ads_TongjiData data) {
        events.add("click " + data.supplier);
    }

    @Override
    public void onError(Ads_TongjiData data, String message, int type) {
        errorCode = type;
        events.add("error " + type);
    }
}
