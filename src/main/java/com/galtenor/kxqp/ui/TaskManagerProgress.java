/*
 * Draws a horizontal memory bar in three parts: a rounded osColor segment from the left up to the
 * boundary set by setMyMemory, a myColor line from that boundary up to the current progress, and a
 * rounded lastColor track for the rest. onMeasure fixes contentWidth, which onDraw uses to turn
 * the progress and the boundary into x positions; the activity animates the progress one step at a
 * time.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.util.DensityUtil;

public class TaskManagerProgress extends ProgressBar {

	private float progressX;
	protected Paint paint = new Paint();
	/**
	 * Field initializers run after the ProgressBar constructor, so getContext() inside dpToPx is
	 * already set.
	 */
	protected int barThickness = dpToPx(15);// 进度线条厚度
	protected float cornerRadius = dpToPx(9);// 圆角半径
	protected float handleOffset = dpToPx(18);
	protected int trackThickness = dpToPx(15);// 剩余部分线条厚度
	protected int contentWidth;

	protected int osColor;
	protected int lastColor;
	protected int myColor;
	private RectF rect;

	private int myMemoryPercent;

	private Resources resources;
	private String packageName;
	private Context context;

	public TaskManagerProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TaskManagerProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		resources = context.getResources();
		packageName = context.getPackageName();

		osColor = StyleUtils.getColorByName(context, "task_os_color");
		lastColor = StyleUtils.getColorByName(context, "task_last_color");
		myColor = StyleUtils.getColorByName(context, "task_my_color");
		rect = new RectF();
		paint.setAntiAlias(true);
	}

	/**
	 * Unless the height is given EXACTLY, it is the padding plus the thicker of the two lines,
	 * capped by the AT_MOST size.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode != MeasureSpec.EXACTLY) {
			result = getPaddingTop() + getPaddingBottom() + Math.max(barThickness, trackThickness);
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		} else {
			result = specSize;
		}
		return result;
	}

	protected int dpToPx(int dp) {
		return DensityUtil.dpToPx(getContext(), dp);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		// Boundary in pixels, shifted right by handleOffset; e.g. max 100, contentWidth 600 and
		// myMemoryPercent 20 give 120 plus handleOffset.
		progressX = myMemoryPercent * 1.0f / getMax() * contentWidth + handleOffset;
		canvas.translate(getPaddingLeft(), (getHeight() - trackThickness) / 2);
		int progressX2 = (int) ((getProgress() * 1.0f / getMax()) * contentWidth);
		if (progressX2 > 0) {
			paint.setStrokeWidth(barThickness);
			/** 此部分处理左边矩形的右边 */
			if (progressX2 < progressX) {
				paint.setColor(osColor);
				rect.set(0, 0, progressX2, barThickness);
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
			}
			/** 此部分处理左边圆角矩形的背景，保证达到左边圆角矩形的长度才渲染圆角矩形背景 */
			if (progressX2 > cornerRadius && progressX2 <= progressX) {
				canvas.drawLine(cornerRadius, barThickness / 2, progressX2, barThickness / 2, paint);
			}
			/** 进度超过progressX时，画出完整的左边圆角矩形和右边的部分 */
			if (progressX2 > progressX) {
				paint.setColor(osColor);
				rect.set(0, 0, progressX, barThickness);
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
				canvas.drawLine(cornerRadius, barThickness / 2, progressX, barThickness / 2, paint);
				paint.setColor(myColor);
				canvas.drawLine(progressX, barThickness / 2, progressX2, barThickness / 2, paint);
			}
		}
		// The remaining track starts handleOffset to the left of the progress end, so its rounded
		// left end sits under the drawn progress; at progress 0 it spans the full width.
		int indexX = progressX2 - (int) handleOffset;
		paint.setColor(lastColor);
		paint.setStrokeWidth(trackThickness);
		if (progressX2 == 0) {
			rect.set(progressX2, 0, contentWidth, barThickness);
		} else {
			canvas.drawLine(indexX, barThickness / 2, contentWidth - cornerRadius, barThickness / 2, paint);
			rect.set(indexX, 0, contentWidth, barThickness);
		}
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		canvas.restore();
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, measureHeight(heightMeasureSpec));
		// contentWidth is set only here, so onDraw depends on a measure having already run.
		contentWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
	}

	public void setMyMemory(float percent) {
		// Truncates toward zero, e.g. 12.9 becomes 12.
		myMemoryPercent = (int) percent;
	}
}
