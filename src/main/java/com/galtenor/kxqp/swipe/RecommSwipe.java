/*
 * Lays out the children of a SwipeLayout on an arc around centerX and centerY, and lets the user
 * scroll them by dragging around the circle. refreshLayout sizes the slots from sweepAngle and
 * visibleCount, fills drawOrder and calls layoutItems. layoutItems places each child at its slot
 * angle plus a drag offset, clamped to one step outside the window. While the finger moves,
 * onTouchEvent passes each whole-degree change to layoutItems. On release it posts a message that
 * scrollHandler replays one degree at a time, so the arc rolls back or snaps to a whole step
 * before firstVisibleIndex is shifted. drawCenter paints the ring, a fixed icon and arrows that
 * show whether more items lie before or after the window.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * Arc menu of recommended items that scrolls by dragging around the circle; only visibleCount
 * children sit on the arc at once, starting at firstVisibleIndex.
 */
public class RecommSwipe extends SwipeLayout {
    private Bitmap recommBitmap;
    private Bitmap arrowLeftBitmap;
    private Bitmap arrowUpBitmap;
    private Bitmap arrowRightBitmap;
    private int arrowSpace;
    private int closeIconId;
    int useAppIconId;
    /**
     * Current touch angle during a drag, with values below -90 raised by 360; the drag offset is
     * angle minus downAngle.
     */
    private float angle;
    /**
     * Degrees between neighbouring slots, twice halfItemAngle; set in refreshLayout and used to
     * turn dragged degrees into whole item steps.
     */
    private float stepAngle;
    /**
     * Touch position and angle recorded at ACTION_DOWN, both when intercepting and when handling
     * the touch.
     */
    private float downX;
    private float downY;
    private float downAngle;
    private float itemAngle=0;
    /**
     * Maps each position to the index of the child laid out there; built by refreshLayout,
     * computeDrawOrder or the first drag.
     */
    int[] drawOrder =null;

    public RecommSwipe(Context context) {
        this(context, null);
    }

    public RecommSwipe(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommSwipe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Places the children along the arc, shifted by the given angle and clamped to the visible range.
    private void layoutItems(float as) {
        // Rebuilds drawOrder when children were added or removed since it was built, so the
        // lookups below stay within range.
        if (getChildCount() != drawOrder.length) {
            computeDrawOrder();
        }
        // For each position, holds the index of the child to place there, copied from drawOrder.
        int[] off = new int[getChildCount()];
        int off_yes = (int) Math.abs(as / stepAngle) + 1;
        int firstPos = firstVisibleIndex;
        for (int i = 0; i < getChildCount(); i++) {
            if (direction * as <= 0) {
                off[i] = drawOrder[i];
            } else {
                off[i] = drawOrder[i];
            }
        }
        int lN;
        int RT;
        float min, max;
        lN = getChildCount();
        // Clamp range for item angles: min is one step before the first slot and max is one step
        // past the last slot (two steps with positive direction); e.g. with startAngle +
        // halfItemAngle = 10, stepAngle 18 and 5 visible, min is -8 and max is 100 for direction
        // -1, 118 otherwise.
        max = startAngle + halfItemAngle + stepAngle * (direction < 0 ? visibleCount : visibleCount + 1);
        min = startAngle + halfItemAngle + (stepAngle * -1);

        // Starts at -firstPos so position k = j + firstPos runs from 0. Children before the window
        // get negative slots and those after it get slots beyond visibleCount, so both end up
        // clamped to min or max. The loop breaks after the last child or at an out-of-range
        // drawOrder entry.
        for (int j = 0 - firstPos; j < visibleCount + lN; j++) {
            if (j + firstPos >= getChildCount() || off[j + firstPos] < 0 || off[j + firstPos] >= getChildCount()) {
                break;
            }
            int pos = j + 0;
            // With direction -1 the slots run in reverse, so j = 0 takes slot visibleCount - 1.
            int addPos = direction < 0 ? visibleCount - 1 - j + 0 : j + 0;
            // Inserts the slot angle at index k and reads it back below, so itemAngle starts as
            // startAngle + halfItemAngle + addPos * stepAngle.
            itemAngles.add(j + firstPos, (startAngle + halfItemAngle) + (addPos * stepAngle));
        currentChild = getChildAt(off[j + firstPos]);

            itemAngle = itemAngles.get(j + firstPos);
            // Adds the drag offset, e.g. a slot angle of 46 with as = 10 gives 56 before clamping.
            itemAngle += as;
            if (itemAngle > max) {
                itemAngle = max;
            } else if (itemAngle < min) {
                itemAngle = min;
            }
            double aux = Math.toRadians(itemAngle);

            RT = currentChild.getMeasuredWidth() / 2;
            int L = currentChild.getMeasuredHeight() / 2;

            // Converts the polar position to screen coordinates; y is subtracted because screen y
            // grows downward, so angle 90 sits radius pixels above the centre.
            int left = (int) (centerX + radius * Math.cos(aux));
            int top = (int) (centerY + -radius * Math.sin(aux));

            // Centres the child on the arc point using its measured size, so measuring must
            // already have run.
            currentChild.layout(left - RT, top - L, left + RT, top + L);
            if (itemAnimation != null) {
                // The animation start is delayed by 1000 / animationFactor ms, which is 250 with
                // the factor of 4 set in setupResources.
                itemAnimation.setStartOffset(1000 / animationFactor);
                currentChild.startAnimation(itemAnimation);
            }
        }
    }

    /**
     * Fills drawOrder as the identity, or, with reverseOrder and swipeSide 3, puts child 0 at the
     * last position, 1 up to maxVisibleCount - 1 ascending just before it, and the rest descending
     * from the highest index; e.g. 7 children with maxVisibleCount 5 give [6, 5, 1, 2, 3, 4, 0].
     */
    public void computeDrawOrder() {
        int cC = getChildCount();
        drawOrder = new int[cC];
        if (reverseOrder && swipeSide == 3) {
            drawOrder[cC - 1] = 0;
            for (int i = cC - 2; i >= 0; i--) {
                if (cC - i <= maxVisibleCount) {
                    drawOrder[i] = maxVisibleCount - (cC - i - 1);
                } else {
                    drawOrder[i] = cC - i - 1;
                }
            }
        } else {
            for (int i = 0; i < cC; i++) {
                drawOrder[i] = i;
            }
        }
    }

    @Override
    void setupResources(Context context) {
        // Set before super.setupResources, so the factor is already 4 while that call runs.
        animationFactor = 4;
        super.setupResources(context);
        maxVisibleCount = 5;
        // The null checks make the bitmaps and sizes load only once if setupResources runs again.
        if (recommBitmap == null) {
            closeIconId = ResourceHelper.getDimension(getContext(),"icon_useapp_x");
            useAppIconId =ResourceHelper.getDimension(getContext(),"icon_useapp");
            recommBitmap = ResourceHelper.getBitmap(getContext(), "icon_recomm");
            recommBitmap = ResourceHelper.scaleBitmap(getContext(),recommBitmap, useAppIconId, useAppIconId);
        }
        if (arrowLeftBitmap == null) {
            arrowSpace = ResourceHelper.getDimension(getContext(),"arrows_space");
            arrowLeftBitmap = ResourceHelper.getBitmap(getContext(), "ic_arrows_left");
            // The up and right arrows are the left arrow rotated by -90 and -180 degrees.
            arrowUpBitmap = ResourceHelper.rotateBitmap(getContext(),arrowLeftBitmap, -90);
            arrowRightBitmap = ResourceHelper.rotateBitmap(getContext(),arrowLeftBitmap, -180);
        }

    }

    @Override
    public boolean drawCenter(Canvas canvas, Paint paint) {
        // A stroke of width outerRadius - innerRadius drawn on radius paints the ring behind the
        // items.
        paint.setStrokeWidth(outerRadius-innerRadius);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX,centerY, radius, paint);
        // With gravity 3 the icon sits closeIconId from the left edge, otherwise closeIconId from
        // the right edge; its top is at centerY - outerRadius.
        canvas.drawBitmap(recommBitmap, gravity == 3 ? closeIconId : getWidth() - recommBitmap.getWidth() - closeIconId, centerY - outerRadius, null);
        if (gravity == 3) {
            // The side arrow shows only while children remain past the window, e.g. index 3 with
            // 10 children, since 3 + 5 < 10.
            if (firstVisibleIndex + maxVisibleCount < getChildCount()) {
                canvas.drawBitmap(arrowLeftBitmap,gravity==3?arrowSpace: getWidth()-arrowLeftBitmap.getWidth()-arrowSpace, centerY - radius - arrowLeftBitmap.getHeight() / 2, null);
            }
        } else {
            if (firstVisibleIndex + maxVisibleCount < getChildCount()) {
                canvas.drawBitmap(arrowRightBitmap,gravity==3?arrowSpace: getWidth()-arrowRightBitmap.getWidth()-arrowSpace, centerY - radius - arrowRightBitmap.getHeight() / 2, null);
            }
        }

        // The up arrow shows once the window has scrolled past the first child.
        if (firstVisibleIndex > 0) {
            canvas.drawBitmap(arrowUpBitmap,gravity==3? centerX + radius - arrowUpBitmap.getWidth() / 2 : centerX - radius - arrowUpBitmap.getWidth() / 2, getHeight()-arrowSpace-arrowUpBitmap.getHeight(), null);
        }
        return true;
    }

    @Override
    public void refreshLayout() {
        // Rebuilds the whole arc: window size, saved swipe order, draw order, direction and slot
        // angles. It then lays the children out with zero drag offset.
        int cC = getChildCount();
        visibleCount = Math.min(maxVisibleCount, cC);
        swipeOrder = preferences.getInt("swipe_order", 0);
        drawOrder = new int[cC];
        // Direction -1 for gravity 5 makes layoutItems fill the slots in reverse and flips the
        // sign used when drag steps move firstVisibleIndex.
        direction = (gravity == 5) ? -1 : 1;
        // Same ordering as computeDrawOrder.
        if (reverseOrder && swipeSide == 3) {
            drawOrder[cC - 1] = 0;
            for (int i = cC - 2; i >= 0; i--) {
                if (cC - i <= maxVisibleCount) {
                    drawOrder[i] = maxVisibleCount - (cC - i - 1);
                } else {
                    drawOrder[i] = cC - i - 1;
                }
            }
        } else {
            for (int i = 0; i < cC; i++) {
                drawOrder[i] = i;
            }
        }
        // The slots split sweepAngle evenly: sweepAngle 90 with 5 visible gives halfItemAngle 9
        // and stepAngle 18.
        halfItemAngle = sweepAngle / visibleCount / 2.0F;
        stepAngle = 2 * halfItemAngle;
        itemAngles.clear();
        // Stores visibleCount + 2 angles, from one step before the first slot to one step past the
        // last, e.g. S - 9, S + 9, ..., S + 99 for the values above.
        for (int j = 0; j <= visibleCount + 1; j++) {
            itemAngles.add(j, startAngle + halfItemAngle + stepAngle * (j - 1));
        }
        layoutItems(0);
    }

    /**
     * True while move events arrive inside the swipe area; leaving the area while it is set ends
     * the drag as a release would.
     */
    private boolean dragging = false;
    /**
     * Set on every move so the next scroll message is dropped, which stops a running settle once a
     * new drag moves.
     */
    private boolean ignoreMessage = false;
    /**
     * Stays 0 until a drag picks 5 (rightward) or 3 (leftward); the choice is stored under
     * swipe_order.
     */
    private int swipeOrder = 0;
    private int direction = 1;

    /**
     * Last whole-degree offset passed to layoutItems; moves that round to the same degree skip the
     * relayout.
     */
    private float lastOffset = 0;

    // Moves the items one degree per message until the remaining count reaches zero, then updates the first position.
    private Handler scrollHandler = new Handler() {
        // msg.obj holds the current offset in degrees and arg1 a signed count of one-degree steps
        // still to run. A positive count moves the offset one degree toward zero per message. A
        // negative count moves it one degree away from zero, carrying on to the next whole step.
        // Each message relays and reposts itself 1 ms later until the count reaches zero.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    int angle = (Integer) msg.obj ;int callCount = msg.arg1;
                    int delta, oldH;
                    // A move since this chain was posted means a new drag owns the layout, so the
                    // chain ends here.
                    if (ignoreMessage) {
                        ignoreMessage = false;
                        return;
                    }
                    // An offset under one degree leaves nothing to roll.
                    if (Math.abs(angle) < 1) {
                        return;
                    }
                    if (angle > 0) {
                        delta = angle - (callCount < 0 ? -1 : 1);
                        layoutItems(delta);
                        callCount -= (callCount < 0 ? -1 : 1);
                    } else {
                        delta = angle + (callCount < 0 ? -1 : 1);layoutItems(delta);callCount -= (callCount < 0 ? -1 : 1);
                    }
                    if (callCount != 0) { Message mesg = new Message(); mesg.obj = delta; mesg.arg1 = callCount;mesg.what = 0;scrollHandler.sendMessageDelayed(mesg, 1); }
                    else {
                        // Example with stepAngle 18 and direction 1: a final delta of 36 gives (36
                        // + 1) / 18 = 2 steps, so firstVisibleIndex 2 becomes 0; a delta of 0
                        // gives no shift.
                        ignoreMessage = false;oldH = firstVisibleIndex;
                        // The whole steps scrolled shift firstVisibleIndex, clamped so the window
                        // stays within 0 to childCount - visibleCount.
                        if (firstVisibleIndex - (direction * (int) ((delta + (delta < 0 ? -1 : 1))  / stepAngle) ) < 0) {firstVisibleIndex = 0;} else if ((firstVisibleIndex - (direction * (int) ((delta  + (delta < 0 ? -1 : 1)) / stepAngle)) + visibleCount) > getChildCount()) {firstVisibleIndex = getChildCount() - visibleCount;} else {firstVisibleIndex -= (int) ((delta  + (delta < 0 ? -1 : 1)) / stepAngle) * direction;}
                        // Redraws only when the window reaches or leaves either end, the only
                        // cases where the arrows in drawCenter can change.
                        if (oldH != firstVisibleIndex
                                && (firstVisibleIndex == 0 || firstVisibleIndex == getChildCount() - visibleCount || oldH == 0 || (oldH == getChildCount() - visibleCount))) { invalidate();}
                    }
                    break;
            }
        };
    };

    /**
     * Claims the gesture once the finger moves more than touchSlop horizontally from the down
     * point, so later events reach onTouchEvent instead of the children; touches outside the swipe
     * area are never intercepted.
     */
    public boolean onInterceptTouchEvent(MotionEvent me) {
        if (!isInSwipeArea(me)) { return false; }
        switch (me.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = me.getX();
                downY = me.getY();
                downAngle = getTouchAngle(me);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(me.getX() - downX) > touchSlop) return true;

                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(me);
    }

    public boolean onTouchEvent(MotionEvent me) {
        // A drag that leaves the swipe area is settled as at ACTION_UP, without the half-step
        // snap, before the touch goes to item handling.
        if (!isInSwipeArea(me)) {
            if (dragging) {
                dragging = false; ignoreMessage = false; Message mesg = new Message(); mesg.what = 0; int angle_1 = (int) Math.abs((angle - downAngle) % stepAngle); int angle_2 = (int) ((angle - downAngle) / stepAngle); if ((firstVisibleIndex - (direction * angle_2)) < 0) { angle_1 += (int) (Math.abs(firstVisibleIndex - (angle_2 * direction)) * stepAngle); } else { if ((firstVisibleIndex - (direction * angle_2) + visibleCount) > getChildCount()) {if (firstVisibleIndex == getChildCount() - visibleCount) { angle_1 = (int)Math.abs(angle - downAngle);} else { angle_1 += (int) (Math.abs((firstVisibleIndex - (angle_2) * direction + visibleCount) - getChildCount()) * stepAngle); } } } mesg.obj = (int) (angle - downAngle);mesg.arg1 = angle_1;scrollHandler.sendMessage(mesg);}
            return handleItemTouch(me);
        }

        // A blocked touch is consumed with no effect.
        if (SwipeHelper.isTouchBlocked(getContext())) { return true; }
        switch (me.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = me.getX();
                downY = me.getY();
                downAngle = getTouchAngle(me);
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Touch angles below -90 are raised by a full turn, e.g. -100 becomes 260.
                dragging = true;angle = getTouchAngle(me);if (angle < -90) angle += 360;
                ignoreMessage = true;int swipeLoadOrder = preferences.getInt("swipe_order", 0);
                // The stored order is loaded only while none is set.
                if (swipeOrder == 0) {
                    swipeOrder = swipeLoadOrder;
                }
                // With no saved order, the first move picks one from the horizontal direction and
                // rebuilds drawOrder when it differs from swipeSide; e.g. reversed with 7 children
                // and 5 visible gives [6, 5, 0, 1, 2, 3, 4].
                if (swipeOrder == 0) {
                    dragOffsetX = (int) (me.getX() - downX);
                    swipeOrder  = (dragOffsetX > 0) ? 5 : 3;
                    if (swipeOrder != swipeSide) {
                        int cC = getChildCount();
                        if (reverseOrder && swipeOrder == 3 && visibleCount < cC) {
                        for (int i = 0; i < cC; i++) {
                            if (i < cC - visibleCount)
                            drawOrder[i] = cC - 1 - i;
                                else
                                    drawOrder[i] = i - (cC - visibleCount);
                            }
                        } else {
                            for (int i = 0; i < cC; i++) {
                                drawOrder[i] = i;
                            }
                        }
                    }
                    putPreference("swipe_order", swipeOrder);
                    if (gravity != 3) {
                        if (swipeOrder == 5) {
                        }
                    }
                }
                // Whole degrees dragged; the items follow the finger directly while it moves.
                int deg = (int) (angle - downAngle);
                if (lastOffset != deg) {
                lastOffset = deg;
                    layoutItems(deg);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ignoreMessage = false;
                dragging = false;
                angle = getTouchAngle(me);
                if (angle < -90) {
                    angle += 360;
                }
                Message mesg = new Message();
                mesg.what = 0;
                // angle_1 is the part of the drag past its last whole step and angle_2 the whole
                // steps, truncated toward zero; angle_1 becomes the degree count the handler runs.
                int angle_1 = (int) Math.abs((angle - downAngle) % stepAngle);
                int angle_2 = (int) ((angle - downAngle) / stepAngle);
                // A drag past the first child adds the overshoot steps so the arc rolls back; e.g.
                // with stepAngle 18, firstVisibleIndex 0 and a drag of 30, angle_1 = 12 + 18 = 30,
                // the handler rolls 30 down to 0 and the index stays 0.
                if ((firstVisibleIndex - (direction * angle_2)) < 0) {
                    angle_1 += (int) (Math.abs(firstVisibleIndex - (angle_2 * direction)) * stepAngle);
                } else {
                    if ((firstVisibleIndex - (direction * angle_2) + visibleCount) > getChildCount()) {
                        // Already at the last window, the whole drag is rolled back.
                        if (firstVisibleIndex == getChildCount() - visibleCount) {
                            angle_1 = (int) Math.abs(angle - downAngle);
                        } else {
                            angle_1 += (int) (Math.abs((firstVisibleIndex - (angle_2) * direction + visibleCount) - getChildCount()) * stepAngle);
                        }
                    } else {
                        // goUp is true when the drag moves the window toward lower indices.
                        boolean goUp = ((angle - downAngle) * direction) > 0 ? true : false;
                        // first is true when the drag lands on index 0 while moving down, or on
                        // the last window while moving up.
                        boolean first = firstVisibleIndex - (direction * angle_2) == 0 && goUp ||
                                (firstVisibleIndex - (angle_2 * direction) + visibleCount) == getChildCount() && !goUp;
                        // Snap to the next item once more than half a step was dragged, except at either end.
                        if (!first && angle_1 >= Math.abs(stepAngle / 2)) {
                            // A negative count makes the handler carry on to the next step; e.g.
                            // stepAngle 18, firstVisibleIndex 2, 10 children and a drag of 30 give
                            // angle_1 = (18 - 12) * -1 = -6, so the offset runs to 36 and the
                            // index drops to 0.
                            angle_1 = ((int) Math.abs(stepAngle + 0.5f) - angle_1) * -1;
                        }
                    }
                }

                // The message is queued on the handler, so the settle runs after this event
                // returns.
                mesg.obj = (int) (angle - downAngle);
                mesg.arg1 = angle_1;
                scrollHandler.sendMessage(mesg);
                break;
        }
        return super.onTouchEvent(me);
    }

}
