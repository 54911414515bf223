/*
 * A ViewGroup that can show a circular reveal of a bitmap. onLayout positions no children.
 * dispatchDraw draws them first; then, while revealing is true, it clears the canvas and draws
 * only the part of bitmap that falls inside the circle at centerX, centerY with radius clipRadius.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class OverView extends ViewGroup {

	public OverView(Context context) {
		super(context);
	}

	public OverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private int centerY;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (revealing) {
			// The CLEAR fill wipes what super.dispatchDraw has just drawn, so only the clipped
			// bitmap stays visible; save and restore keep the clip to this single bitmap draw.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			Path path = new Path();
			
            path.addCircle(centerX, centerY, clipRadius, Path.Direction.CCW);
			canvas.save();
			canvas.clipPath(path);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.restore();
		}
	}
	private boolean revealing = false;
	public Bitmap bitmap;
	public long durationMs = 2000;
    public float radius = 300;
	int clipRadius = 0;
	int centerX = 0;
}
