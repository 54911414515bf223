package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * The ring around the close disc that turns the swipe screen between its pages: 0 shows the app
 * arcs, 1 the settings tiles. A tap on the ring turns to the other page and fires the listener
 * with the new page as an Integer; it shows the icon of the page a tap leads to.
 */
public class FuncSwipe extends TapSwipe {
    /**
     * Static, so every ring and later screens share one page until reset.
     */
    public static int currentPage = 0;
    /** While set, a tap keeps the current page. */
    boolean keepBalance;
    private Bitmap settingsBitmap;
    private Bitmap appsBitmap;

    /** Inflated from ly_swipe. */
    public FuncSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void setupResources(Context context) {
        super.setupResources(context);
        int size = ResourceHelper.getDimension(context, "set_icon_w");
        settingsBitmap = ResourceHelper.scaleBitmap(context, ResourceHelper.getBitmap(context, "ic_panelset"), size, size);
        appsBitmap = ResourceHelper.scaleBitmap(context, ResourceHelper.getBitmap(context, "icon_useapp"), size, size);
    }

    /** Back to the app page. */
    public void reset() {
        currentPage = 0;
        invalidate();
    }

    @Override
    public boolean drawCenter(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        // A stroke centred on the middle circle, as wide as the ring, fills it exactly: inner 40
        // and outer 100 give radius 70 and width 60, covering 40 to 100.
        paint.setStrokeWidth(outerRadius - innerRadius);
        canvas.drawCircle(centerX, centerY, radius, paint);
        Bitmap icon = currentPage == 0 ? settingsBitmap : appsBitmap;
        // The icon is placed on the middle circle, inside the stroke.
        drawMidIcon(canvas, icon, radius);
        return true;
    }

    @Override
    void onTap() {
        if (!keepBalance) {
            // Turns 0 into 1 and 1 into 0.
            currentPage = 1 - currentPage;
            invalidate();
            if (actionListener != null) {
                actionListener.onAction(currentPage);
            }
        }
    }
}
