/*
 * Places up to five children evenly along the arc, taking them in order from firstVisibleIndex,
 * and draws only the ring behind them. The window does not move by dragging. Touches go to item
 * handling first and reach the superclass only if no item takes them.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * Settings arc with a fixed window of at most five items starting at firstVisibleIndex; it has no drag
 * scrolling.
 */
public class SetSwipe extends SwipeLayout {
    private Bitmap recommBitmap;
    private Bitmap arrowLeftBitmap;
    private Bitmap arrowUpBitmap;
    private Bitmap arrowRightBitmap;
    private int arrowSpace;
    private int closeIconId;
    int useAppIconId;
    private float itemAngle=0;

    public SetSwipe(Context context) {
        this(context, null);
    }

    public SetSwipe(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetSwipe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void setupResources(Context context) {
        // The factor defaults to 4 only when super.setupResources left it at -1, so any value set
        // there is kept.
        super.setupResources(context);
        if (animationFactor == -1) {
            animationFactor = 4;
        }
        maxVisibleCount = 5;
        // The null checks make the bitmaps and sizes load only once if setupResources runs again.
        if (recommBitmap == null) {
            closeIconId =ResourceHelper.getDimension(getContext(),"icon_useapp_x");
            useAppIconId =ResourceHelper.getDimension(getContext(),"icon_useapp");
            recommBitmap = ResourceHelper.getBitmap(getContext(), "icon_recomm");
            recommBitmap = ResourceHelper.scaleBitmap(getContext(), recommBitmap, useAppIconId, useAppIconId);
        }
        if (arrowLeftBitmap == null) {
            arrowSpace = ResourceHelper.getDimension(getContext(),"arrows_space");
            arrowLeftBitmap = ResourceHelper.getBitmap(getContext(), "ic_arrows_left");
            arrowUpBitmap = ResourceHelper.rotateBitmap(getContext(), arrowLeftBitmap, -90);
            arrowRightBitmap = ResourceHelper.rotateBitmap(getContext(), arrowLeftBitmap, -180);
        }
    }

    @Override
    public boolean drawCenter(Canvas canvas, Paint paint) {
        // A stroke of width outerRadius - innerRadius drawn on radius paints the ring behind the
        // items.
        paint.setStrokeWidth(outerRadius-innerRadius);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX,centerY, radius, paint);

        return true;
    }

    @Override
    public void refreshLayout() {
        // At most five children are shown, and never more than the child count.
        visibleCount = Math.min(maxVisibleCount, getChildCount());
        // Example: sweepAngle 100 with 4 children gives halfItemAngle 12.5, step 25 and slot
        // angles start + 12.5, 37.5, 62.5 and 87.5.
        halfItemAngle = sweepAngle / visibleCount / 2.0F;
        itemAngles.clear();
        float step = 2 * halfItemAngle;
        for (int j = 0; j < visibleCount; j++) {
            itemAngles.add(j, startAngle + halfItemAngle + j * step);
            // Requires firstVisibleIndex + visibleCount to be no more than the child count; otherwise
            // getChildAt returns null for the missing slots.
            currentChild = getChildAt(firstVisibleIndex + j);
            itemAngle = itemAngles.get(j);
            double aux = Math.toRadians(itemAngle);
            int RT = currentChild.getMeasuredWidth() / 2;
            int L = currentChild.getMeasuredHeight() / 2;
            // Screen y grows downward, so the sine term is subtracted to put positive angles above
            // the centre.
            int left = (int) (centerX + radius * Math.cos(aux));
            int top = (int) (centerY + -radius * Math.sin(aux));
            currentChild.layout(left - RT, top - L, left + RT, top + L);
            if (itemAnimation != null) {
                itemAnimation.setStartOffset(1000 / animationFactor);
                currentChild.startAnimation(itemAnimation);
            }
        }
    }

    public boolean onTouchEvent(MotionEvent me) {
        // Item handling gets the event first; the superclass sees it only when no item took it.
        return handleItemTouch(me) ? true : super.onTouchEvent(me);
    }

}
