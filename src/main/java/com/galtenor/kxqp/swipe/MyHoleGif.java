package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The hole picture of the adding animation (layout ly_addgame_add, id hole_gif); AddAnimView hides
 * it while an icon is shown.
 */
public class MyHoleGif extends View {

	public MyHoleGif(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
