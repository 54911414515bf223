package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ring that acts on a tap: a press that starts on the ring and is lifted runs onTap; touches
 * elsewhere pass to the views below.
 */
public abstract class TapSwipe extends SwipeLayout {
    private boolean pressed;

    public TapSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    abstract void onTap();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press that starts inside the ring arms the tap. Returning false on down
                // means the rest of that gesture goes to the views below.
                pressed = isInSwipeArea(event);
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    onTap();
                }
                pressed = false;
                // Up is always consumed and disarms the press, so each gesture starts unarmed.
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture, such as one a parent takes over, never runs onTap.
                pressed = false;
                break;
        }
        return pressed;
    }
}
