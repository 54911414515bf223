package com.galtenor.kxqp.swipe;

/**
 * Told by SwipeServicer each time the swipe screen is shown or hidden.
 */
public interface SwipeStateListener {
    /**
     * shown is true when the screen appears and false when it is hidden.
     */
    void onSwipeStateChanged(boolean shown);
}
