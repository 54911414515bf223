package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The first-use hint over the swipe screen. Its two steps are types 1 and 0: a tap on step 1
 * turns it to step 0, a tap on step 0 hides it.
 */
public class SwipeNav extends View {
    public static int currentType;

    public SwipeNav(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * currentType is static, so the step is shared by every SwipeNav; only this one is redrawn.
     */
    public void setType(int type) {
        currentType = type;
        invalidate();
    }
}
