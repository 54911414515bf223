package com.galtenor.kxqp.ui.multiple;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * One-shot copy of a frame animation that reports the end of each run: after start(),
 * onAnimationFinished() is called once all frames have been shown. stop() does not cancel that
 * call, so a run stopped from outside still reports its end.
 */
public abstract class HandDrawable extends AnimationDrawable {
    /**
     * Main looper, so onAnimationFinished runs on the UI thread whoever calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int totalDuration;
    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            onAnimationFinished();
        }
    };

    public HandDrawable(AnimationDrawable src) {
        for (int i = 0; i < src.getNumberOfFrames(); i++) {
            addFrame(src.getFrame(i), src.getDuration(i));
            // Sum of the frame durations in ms, e.g. 10 frames of 50 ms give 500 ms before the end
            // is reported.
            totalDuration += src.getDuration(i);
        }
        setOneShot(true);
    }

    @Override
    public void start() {
        super.start();
        // A restart drops the pending report, so each start reports one end.
        handler.removeCallbacks(finished);
        handler.postDelayed(finished, totalDuration);
    }

    public abstract void onAnimationFinished();
}
