/*
 * Draws a circular progress ring with an optional percentage label in its centre. Each progress
 * setter stores the value and asks for a redraw. onDraw recomputes the arc and text from the
 * current fields every time.
 */
package com.galtenor.kxqp.platforms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private int maxProgress = 100;
	private int progress = 0;
	private int strokeWidth = 4;
	
	private boolean showText=true;
	
	RectF arcRect = new RectF();
	Paint paint = new Paint();

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int x = getWidth();
		int y = getHeight();
		int r;
		// 宽高不同时取较小边作为正方形区域
		if (x != y) {
			r = Math.min(x, y);
            y = r;
            x = r;
        }

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		canvas.drawColor(Color.TRANSPARENT);
		// 设置线条的宽度
		paint.setStrokeWidth(strokeWidth);
		// 设置空心
		paint.setStyle(Paint.Style.STROKE);
		// 进度条的坐标
		arcRect.left = strokeWidth / 2 + 8;
		arcRect.top = strokeWidth / 2 +8;
		// Inset by half the stroke plus 8 pixels: with stroke 4 in a 100 square, the rect runs
		// from 10 to 90.
		arcRect.right = x - strokeWidth / 2 - 8;
		arcRect.bottom = y - strokeWidth / 2 - 8;
		// 画出进度条底
		canvas.drawArc(arcRect, -90, 360, false, paint);
		paint.setColor(Color.rgb(87, 135, 182));
		// The arc starts at -90 degrees (12 o'clock); progress 30 of 100 sweeps 108 degrees
		// clockwise.
		canvas.drawArc(arcRect, -90, ((float) progress / (float) maxProgress)
				* 360, false, paint);
		if(showText){
			paint.setStrokeWidth(1);
			String text = ((int) ((float) progress / (float) maxProgress * 100) + "%");
			int textHeight = y/4;
			paint.setTextSize(textHeight);
			int textWidth = (int) (paint.measureText(text, 0, text.length()));
			paint.setStyle(Paint.Style.FILL);
			// Text size is a quarter of the side, and the baseline sits half a text height below
			// the centre; in a 100 square that is 50 + 12 = 62.
			canvas.drawText(text, x/2 - textWidth/2, y/2 + textHeight/2, paint);
		}
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		this.invalidate();
	}
	
	/**
	 * postInvalidate queues the redraw on the UI thread; setProgress calls invalidate, which must
	 * run on that thread.
	 */
	public void setProgressInNonUiThread(int progress) {
		this.progress = progress;
		this.postInvalidate();
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}
}
