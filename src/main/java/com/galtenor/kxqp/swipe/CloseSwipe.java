package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * The disc in the corner of the swipe screen: a close button, and an add button while the apps
 * are in delete mode. A tap on it fires the listener with no data.
 */
public class CloseSwipe extends TapSwipe {
    private Bitmap closeBitmap;
    private Bitmap addBitmap;

    /** Inflated from ly_swipe. */
    public CloseSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void setupResources(Context context) {
        super.setupResources(context);
        closeBitmap = ResourceHelper.getBitmap(context, "ic_close");
        addBitmap = ResourceHelper.getBitmap(context, "ic_add");
    }

    /** Redraws the icon for FoldState.currentState. */
    public void refreshState() {
        invalidate();
    }

    public void reset() {
        refreshState();
    }

    @Override
    public boolean drawCenter(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        // The disc is filled out to outerRadius, covering the whole ring area.
        canvas.drawCircle(centerX, centerY, outerRadius, paint);
        Bitmap icon = FoldState.stateDele.equals(FoldState.currentState) ? addBitmap : closeBitmap;
        // The icon sits at half the outer radius along the middle angle, inside the disc.
        drawMidIcon(canvas, icon, outerRadius / 2);
        return true;
    }

    /** A tap on the disc fires the listener. */
    @Override
    void onTap() {
        if (actionListener != null) {
            // The close and add taps both send null; listeners tell them apart by FoldState.
            actionListener.onAction(null);
        }
    }
}
