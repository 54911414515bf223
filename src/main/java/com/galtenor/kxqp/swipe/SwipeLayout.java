package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.ArrayList;

/**
 * A quarter ring in a bottom corner of the swipe screen that holds its children on an arc. The
 * centre is the bottom-left corner when popDirection is 3 and the bottom-right one when it is 5.
 * Angles are degrees counter-clockwise from the x axis with y pointing up, so the visible quarter
 * runs from 0 to 90 on the left and from 90 to 180 on the right. The ring spans innerRadius to
 * outerRadius, read from the dimens "&lt;id&gt;_inner" and "&lt;id&gt;_outer" of the view's id
 * name, and items sit on the middle circle, radius. Subclasses lay the items out in
 * refreshLayout and draw the ring in drawCenter.
 */
public abstract class SwipeLayout extends ViewGroup {
    /**
     * Static: Gravity.LEFT is 3 and Gravity.RIGHT is 5. setViews on one ring turns every ring at
     * its next layout.
     */
    public static int popDirection = Gravity.LEFT;
    public int itemCount;
    public int layoutMode;
    public OnActionListener actionListener;
    int animationFactor = -1;
    int maxVisibleCount;
    int visibleCount;
    int firstVisibleIndex;
    float halfItemAngle;
    float sweepAngle = 90;
    float startAngle;
    ArrayList<Float> itemAngles = new ArrayList<Float>();
    View currentChild;
    Animation itemAnimation;
    float radius;
    float innerRadius;
    float outerRadius;
    int centerX;
    int centerY;
    int gravity = Gravity.LEFT;
    SharedPreferences preferences;
    boolean reverseOrder;
    int swipeSide = Gravity.LEFT;
    int touchSlop;
    int dragOffsetX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnActionListener {
        void onAction(Object data);
    }

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ViewGroup skips onDraw by default; without this the ring would never be drawn.
        setWillNotDraw(false);
        initResources(context);
    }

    void initResources(Context context) {
        setupResources(context);
    }

    void setupResources(Context context) {
        preferences = context.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setColor(ResourceHelper.getColor(context, "c_arc"));
    }

    /**
     * Replaces the items with the given views and turns the screen's rings to the corner of the
     * given direction (3 or 5).
     */
    public void setViews(ArrayList<View> views, int direction) {
        removeAllViews();
        for (View view : views) {
            // A view still attached to another parent would make addView throw.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view);
        }
        popDirection = direction;
        // The new items are shown from the first.
        firstVisibleIndex = 0;
        requestLayout();
        invalidate();
    }

    public void setItems(ArrayList<View> views, int direction) {
        setViews(views, direction);
    }

    void setAngles(int angle) {
        sweepAngle = angle;
        // 90 degrees on the right gives 90 to 180, on the left 0 to 90.
        startAngle = gravity == Gravity.RIGHT ? 180 - angle : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured at their own size with no limit; refreshLayout places them.
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        gravity = popDirection;
        swipeSide = popDirection;
        // The centre is a bottom corner in this view's coordinates: x is the width on the right
        // and 0 on the left.
        centerX = gravity == Gravity.RIGHT ? r - l : 0;
        centerY = b - t;
        // A view without an id looks up "_inner" and "_outer".
        String name = getId() == NO_ID ? "" : getResources().getResourceEntryName(getId());
        innerRadius = ResourceHelper.getDimension(getContext(), name + "_inner");
        outerRadius = ResourceHelper.getDimension(getContext(), name + "_outer");
        // The middle circle: inner 40 and outer 100 give 70.
        radius = (innerRadius + outerRadius) / 2;
        setAngles(90);
        // This class places no child itself; without children the subclass layout is skipped.
        if (getChildCount() > 0) {
            updateChildOrder();
        }
    }

    public void updateChildOrder() {
        refreshLayout();
    }

    public void refreshLayout() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawOverlay(canvas, paint);
    }

    public boolean drawOverlay(Canvas canvas, Paint paint) {
        return drawCenter(canvas, paint);
    }

    public boolean drawCenter(Canvas canvas, Paint paint) {
        return false;
    }

    /** Draws icon centred on the middle of the quarter, distance from the centre. */
    void drawMidIcon(Canvas canvas, Bitmap icon, float distance) {
        double angle = Math.toRadians(startAngle + sweepAngle / 2);
        // y is subtracted because angles count with y up and the canvas counts down. On the left
        // corner the middle angle is 45, so a distance of 70 puts the icon's centre near 49.5
        // right of and 49.5 above the corner.
        canvas.drawBitmap(icon, (float) (centerX + distance * Math.cos(angle)) - icon.getWidth() / 2,
                (float) (centerY - distance * Math.sin(angle)) - icon.getHeight() / 2, null);
    }

    float getTouchAngle(MotionEvent event) {
        // Gives -180 to 180 with y up; a touch up and to the left of the right corner falls
        // between 90 and 180.
        return (float) Math.toDegrees(Math.atan2(centerY - event.getY(), event.getX() - centerX));
    }

    boolean isInSwipeArea(MotionEvent event) {
        double distance = Math.hypot(event.getX() - centerX, event.getY() - centerY);
        // Both edges count as inside the ring.
        return distance >= innerRadius && distance <= outerRadius;
    }

    boolean isTouchInArea(MotionEvent event) {
        return isInSwipeArea(event);
    }

    /**
     * Hands the event to the topmost visible item under the finger, in that item's coordinates.
     */
    boolean handleItemTouch(MotionEvent event) {
        // From the last child down, since later children are drawn on top.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && event.getX() >= child.getLeft() && event.getX() < child.getRight()
                    && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                // A copy, so the caller's event keeps its own coordinates; it is recycled after
                // use.
                MotionEvent local = MotionEvent.obtain(event);
                local.offsetLocation(-child.getLeft(), -child.getTop());
                boolean handled = child.dispatchTouchEvent(local);
                local.recycle();
                return handled;
            }
        }
        return false;
    }

    void putPreference(String key, int value) {
        // commit writes before returning, on the calling thread; the file is opened in
        // multi-process mode for other processes.
        preferences.edit().putInt(key, value).commit();
    }

    void savePreference(String key, int value) {
        putPreference(key, value);
    }
}
