/*
 * Draws a filled circle whose radius grows or shrinks in fixed steps, driven by handler messages.
 * startRipple sets the centre and posts message 0, which adds one step every 50 ms until the
 * radius reaches the screen diagonal. finishRipple stops growth, moves the centre to the middle of
 * the screen and posts message 1, which removes one step every 50 ms until the radius is zero. The
 * listener gets onConfirm during growth and onCancel when shrinking ends.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.galtenor.kxqp.ui.listener.DialogActionListener;
import com.galtenor.kxqp.util.DensityUtil;

public class RippleView extends View {

    private Paint paint;

    private float radius = 0;
    private Context context;
    /**
     * Both steps are replaced in the constructor by 45 dp converted to pixels.
     */
    private int growStep = 50;
    private int shrinkStep = 100;
    private DialogActionListener animationListener;

    private int maxRadius; // 屏幕最大半径
    private int centerX, centerY;//当前画布 中心点坐标
    private int halfWidth, halfHeight;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        growStep = DensityUtil.dip2px(context, 45.0F);
        shrinkStep = DensityUtil.dip2px(context, 45.0F);
        initPaint();
    }

    private void initPaint() {
        radius = 0;
        paint = new Paint();
        paint.setAntiAlias(true); // 防锯齿
        paint.setColor(Color.parseColor("#49638f")); // 画笔颜色
        paint.setStyle(Paint.Style.FILL); // 实心 STROKE 空心
        paint.setAlpha(255);
        maxRadius = getMax();
    }

    private void shrink() {
        radius -= shrinkStep;
        radius = radius < 0 ? 0 : radius;
        invalidate();
    }

    private void grow() {
        radius += growStep;
        // Clamped so the radius never passes the screen diagonal.
        radius = radius > maxRadius ? maxRadius : radius;
        invalidate();
    }

    /**
     * Returns the screen diagonal in pixels; for example, 1080 by 1920 gives sqrt(1166400 +
     * 3686400) = sqrt(4852800) ≈ 2202.9, which is truncated to 2202. It also stores half of each
     * screen dimension for finishRipple.
     */
    private int getMax() {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        halfWidth = width / 2;
        halfHeight = height / 2;

        double a2 = Math.pow(height, 2);
        double b2 = Math.pow(width, 2);
        int c = (int) Math.sqrt(Math.abs(a2 + b2));
        return c / 1;
    }

    public void finishRipple() {
        stopping = true ;
        handler.removeMessages(0);

        // The centre is the middle of the display taken from the display metrics, not the middle
        // of this view.
        centerX = halfWidth;
        centerY = halfHeight;
        shrink();
        handler.sendEmptyMessageDelayed(1, 0);
    }

    public void startRipple(int mCenterX, int mCenterY) {
        centerX = mCenterX;
        centerY = mCenterY;
        handler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Set by finishRipple to stop case 0 from rescheduling itself, and cleared once the shrink
     * reaches zero.
     */
    private boolean stopping = false;

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // The radius is checked before growing. A start from zero therefore grows to
                    // growStep on the first tick and fires onConfirm on the second; a start from
                    // any other radius may never equal growStep exactly.
                    if (radius == growStep) {
                        if (animationListener != null) {
                            animationListener.onConfirm();
                        }
                    }
                    grow();
                    // Rescheduling stops once the radius reaches maxRadius or when stopping has
                    // been set.
                    if (radius < maxRadius) {
                        if (!stopping) {
                            handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(0, 50);
                        }

                    }
                    break;
                case 1:
                    shrink();
                    // Each tick shrinks by one step until the radius reaches zero, and only then
                    // are the listener and the flag reset.
                    if (radius > 0) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 50);
                    } else {
                        if (animationListener != null) {
                            animationListener.onCancel();
                        }
                        stopping = false;
                    }
                    break;
            }
        }

        ;
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = this.centerX;
        int centerY = this.centerY;
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    public void setStartAnimationLister(DialogActionListener mListener) {
        animationListener = mListener;
    }

}
