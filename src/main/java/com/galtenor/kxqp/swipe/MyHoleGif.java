package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The hole under the icon of the adding-app animation (hole_gif of ly_addgame_add); the
 * animation keeps it hidden.
 */
public class MyHoleGif extends View {

    public MyHoleGif(Context context, AttributeSet attrs) {
        // Draws nothing of its own; only its background and visibility show.
        super(context, attrs);
    }
}
