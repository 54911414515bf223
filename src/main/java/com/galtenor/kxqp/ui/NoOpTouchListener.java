/*
 * Touch listener that returns false for every action, so it never consumes the event and the
 * view's own handling still runs.
 */
package com.galtenor.kxqp.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 不消费任何触摸事件
 */
public class NoOpTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            default:
                return false;
        }
    }
}
