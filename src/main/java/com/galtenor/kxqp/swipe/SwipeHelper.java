package com.galtenor.kxqp.swipe;

import android.content.Context;

/**
 * Touch rule of the arcs: a touch while the apps are in delete mode only leaves that mode.
 */
public class SwipeHelper {

    /** Leaves delete mode and returns true when it was on. */
    public static boolean isTouchBlocked(Context context) {
        // The broadcast call both leaves delete mode and reports whether it was on.
        return FoldState.sendStateBroadcast(context);
    }
}
