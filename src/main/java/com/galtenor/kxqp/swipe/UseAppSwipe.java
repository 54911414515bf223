/*
 * Lays child views out along a circular arc, showing at most three at a time, and turns them as a
 * finger drags along the arc. updateChildOrder builds childOrder, which maps each position to a
 * child index, and lays everything out at offset 0. While a drag moves, items are laid out at the
 * raw angle travelled. On release, or when the finger leaves the touch area, angleHandler walks
 * the rest of the way one degree per message and then commits a new firstVisibleIndex, held
 * between 0 and the child count minus visibleCount. drawOverlay draws a ring, an icon, and arrows
 * for items beyond either end of the window.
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

public class UseAppSwipe extends SwipeLayout {
    public int pageIndex = 0;
    /**
     * Position-to-child map built by updateChildOrder and rebuilt on the first drag; layoutItems
     * places getChildAt(childOrder[pos]) at each pos.
     */
    int[] childOrder = null;
    private Bitmap iconBitmap;
    private int iconSize;
    private float iconMargin;
    private float touchAngle;
    private float downAngle;
    private Bitmap arrowBitmap;
    private Bitmap arrowUpBitmap;
    private Bitmap arrowDownBitmap;
    private int arrowMargin;
    private boolean touching = false;
    private float downX;
    private float downY;
    private float offsetAngle;
    /**
     * Set by every drag move and read by angleHandler. A pending settle message that finds it set
     * clears it and stops, so a new drag cancels the old settle.
     */
    private boolean ignoreMove = false;
    /**
     * Side chosen by the first drag and stored under swipe_order; 0 means no side has been chosen
     * yet.
     */
    private int swipeOrder = 0;
    /**
     * 1, or -1 when gravity is 5. It multiplies slot order and index shifts so that the arc runs
     * the other way.
     */
    private int direction = 1;
    /**
     * Last whole-degree drag angle that was laid out, so moves that do not change it skip layout.
     */
    private float lastAngle = 0;
    /**
     * Degrees per item, twice halfItemAngle; for example, a sweepAngle of 90 over 3 items gives
     * 30.
     */
    private float itemAngleStep;
    private Handler angleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // obj holds the remaining angle, arg1 the remaining steps; one degree is moved per message
                    int leftAngle = (int) msg.obj;
                    int sendTime = msg.arg1;
                    if (ignoreMove) {
                        ignoreMove = false;
                        return;
                    }
                    // A remaining angle under one degree ends the chain without changing
                    // firstVisibleIndex.
                    if (Math.abs(leftAngle) >= 1) {
                        int flag1;
                        int flag2;
                        // A positive arg1 moves leftAngle one degree toward zero, and a negative
                        // one moves it one degree away from zero. Example: obj 10 with arg1 3 ends
                        // at 7 after three messages, while obj 10 with arg1 -5 ends at 15 after
                        // five.
                        if (leftAngle > 0) {
                            flag1 = (sendTime < 0) ? -1 : 1;
                            leftAngle -= flag1;
                            layoutItems(leftAngle);
                            sendTime -= flag1;
                        } else {
                            flag2 = (sendTime < 0) ? -1 : 1;
                            leftAngle += flag2;
                            layoutItems(leftAngle);
                            sendTime -= flag2;
                        }
                        if (sendTime == 0) {
                            ignoreMove = false;
                            int oldH = firstVisibleIndex;
                            // Counts whole steps travelled, after first moving one degree away
                            // from zero. Example with a step of 30: a drag of 70 settled back to
                            // 60 gives (60 + 1) / 30 = 2, so firstVisibleIndex moves by 2 against
                            // direction, clamped at 0 and at the child count minus visibleCount.
                            int l = (int) ((leftAngle + ((leftAngle >= 0) ? 1 : -1)) / itemAngleStep);
                            if (firstVisibleIndex - direction * l < 0) {
                                firstVisibleIndex = 0;
                            } else if (firstVisibleIndex - direction * l + visibleCount > getChildCount()) {
                                firstVisibleIndex = getChildCount() - visibleCount;
                            } else {
                                firstVisibleIndex = firstVisibleIndex - l * direction;
                            }
                            // The arrows in drawOverlay change only when the index reaches or
                            // leaves an end, so a redraw is requested only when the old or the new
                            // index is at one.
                            if (oldH != firstVisibleIndex) {
                                if (firstVisibleIndex == 0 || firstVisibleIndex == getChildCount() - visibleCount
                                        || oldH == 0 || oldH == getChildCount() - visibleCount) {
                                    invalidate();
                                }
                            }
                        } else {
                            Message newMsg = new Message();
                            newMsg.obj = leftAngle;
                            newMsg.arg1 = sendTime;
                            newMsg.what = 0;
                            // Each further degree is posted 1 ms later, so the settle plays out
                            // over successive messages.
                            angleHandler.sendMessageDelayed(newMsg, 1);
                        }
                    }
                    break;
                }
            }
        }
    };

    public UseAppSwipe(Context context) {
        this(context, null);
    }

    public UseAppSwipe(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UseAppSwipe(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Places every child at its slot angle plus angle degrees. pos runs from 0 across all children
     * while the slot is i = pos - firstVisibleIndex, so children before the window get negative
     * slots and those after it get slots past visibleCount. The loop stops at the first pos beyond
     * the children or whose childOrder entry is out of range. With direction -1, slots are
     * numbered from the far end of the arc.
     */
    private void layoutItems(float angle) {
        int[] tmpOrder = new int[getChildCount()];
        int siz = (int) Math.abs(angle / itemAngleStep) + 1;
        int tmpH = firstVisibleIndex;
        for (int j = 0; j < getChildCount(); j++) {
            if (direction * angle > 0) {
                tmpOrder[j] = childOrder[j];
            } else {
                tmpOrder[j] = childOrder[j];
            }
        }
        int realcnt = getChildCount();
        for (int i = 0 - firstVisibleIndex; i < visibleCount + realcnt; i++) {
            int pos = i + firstVisibleIndex;
            if (pos >= getChildCount() || tmpOrder[pos] < 0 || tmpOrder[pos] >= getChildCount()) {
                break;
            }
            int minus = i + 0;
            int tmpI = minus;
            if (direction < 0) {
                tmpI = visibleCount - 1 - minus + 0;
            }
            // Inserts at pos rather than replacing, and the value is read back at once. Example
            // with startAngle 0, halfItemAngle 15 and a step of 30: slot 1 sits at 45 degrees, so
            // a drag of 10 puts it at 55.
            itemAngles.add(pos, halfItemAngle + startAngle + tmpI * itemAngleStep);
            currentChild = getChildAt(tmpOrder[pos]);
            offsetAngle = itemAngles.get(pos);
            offsetAngle += angle;
            // keep the item within one step outside the visible arc
            float minAngle = (halfItemAngle + startAngle + (-1) * itemAngleStep);
            float maxAngle = halfItemAngle + startAngle + (visibleCount + 1) * itemAngleStep;
            // With direction -1 the upper bound stops at the arc's end itself. With the numbers
            // above and 3 visible, the bounds are -15 and 135, or -15 and 105 when direction is
            // -1.
            if (direction < 0) {
                maxAngle = halfItemAngle + startAngle + visibleCount * itemAngleStep;
            }
            if (offsetAngle > maxAngle) {
                offsetAngle = maxAngle;
            } else if (offsetAngle < minAngle) {
                offsetAngle = minAngle;
            }
            double radiusAngle = Math.toRadians(offsetAngle);
            int l = (currentChild.getMeasuredWidth() / 2);
            int t = (currentChild.getMeasuredHeight() / 2);
            int ll = (int) (centerX + radius * Math.cos(radiusAngle));
            // Screen y grows downward, so the sine is negated to put larger angles higher on the
            // circle; the child is then centred on that point using its measured size.
            int tt = (int) (centerY + (-radius) * Math.sin(radiusAngle));
            currentChild.layout(ll - l, tt - t, ll + l, tt + t);
            if (itemAnimation != null) {
                // e.g. animationFactor 3 gives a start offset of 1000 / 3 = 333 ms.
                itemAnimation.setStartOffset(1000 / animationFactor);
                currentChild.startAnimation(itemAnimation);
            }
        }
    }

    @Override
    void initResources(Context context) {
        animationFactor = 3;
        super.initResources(context);
        maxVisibleCount = 3;
        if (iconBitmap == null) {
            iconMargin = ResourceHelper.getDimen(getContext(), "icon_useapp_x");
            iconSize = ResourceHelper.getDimen(getContext(), "icon_useapp");
            iconBitmap = ResourceHelper.getBitmap(getContext(), "icon_useapp");
            iconBitmap = ResourceHelper.scaleBitmap(getContext(), iconBitmap, iconSize, iconSize);
        }
        if (arrowBitmap == null) {
            arrowMargin = ResourceHelper.getDimen(getContext(), "arrows_space");
            arrowBitmap = ResourceHelper.getBitmap(getContext(), "ic_arrows_left");
            // The up and down arrows are the left arrow turned by -90 and by 180 degrees.
            arrowUpBitmap = ResourceHelper.rotateBitmap(getContext(), arrowBitmap, -90.0F);
            arrowDownBitmap = ResourceHelper.rotateBitmap(getContext(), arrowBitmap, 180.0F);
        }
    }

    @Override
    public boolean drawOverlay(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerRadius - innerRadius);
        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.drawBitmap(iconBitmap, (gravity == 3 ? iconMargin : (getWidth() - iconBitmap.getWidth() - iconMargin)), centerY - outerRadius, null);
        if (gravity == 3) {
            // Children remain past the window: gravity 3 uses the plain arrow at the top of the
            // circle, and other gravities use the down arrow.
            if (firstVisibleIndex + maxVisibleCount < getChildCount()) {
                canvas.drawBitmap(arrowBitmap, (gravity == 3 ?
                                arrowMargin : (getWidth() - arrowBitmap.getWidth() - arrowMargin)),
                        centerY - radius - arrowBitmap.getHeight() / 2, null);
            }
        } else {
            if (firstVisibleIndex + maxVisibleCount < getChildCount()) {
                canvas.drawBitmap(arrowDownBitmap, (gravity == 3 ? arrowMargin : (getWidth() - arrowDownBitmap.getWidth() - arrowMargin)),
                        centerY - radius - arrowDownBitmap.getHeight() / 2, null);
            }
        }
        // Items are hidden before the window: the up arrow goes at the bottom edge, at the right
        // of the circle for gravity 3 and at its left otherwise.
        if (firstVisibleIndex > 0) {
            canvas.drawBitmap(arrowUpBitmap, (gravity == 3 ? centerX + radius - arrowUpBitmap.getWidth() / 2 : centerX - radius - arrowUpBitmap.getWidth() / 2),
                    (float) (getHeight() - arrowMargin - arrowUpBitmap.getHeight()), null);
        }
        return true;
    }

    @Override
    public void updateChildOrder() {
        int realcnt = getChildCount();
        visibleCount = Math.min(maxVisibleCount, realcnt);
        swipeOrder = preferences.getInt("swipe_order", 0);
        childOrder = new int[realcnt];
        direction = (gravity == 5) ? -1 : 1;
        // With reverseOrder on side 3, child 0 takes the last slot and the final visibleCount
        // slots are renumbered so the pinned child stays in view.
        if (reverseOrder && swipeSide == 3) {
            // Example with 5 children and 3 visible: this branch gives [4, 3, 1, 2, 0], while the
            // other gives [4, 3, 2, 1, 0].
            childOrder[realcnt - 1] = 0;
            for (int i = realcnt - 2; i >= 0; i--) {
                if (realcnt - i <= visibleCount) {
                    childOrder[i] = visibleCount - (realcnt - i - 1);
                } else {
                    childOrder[i] = realcnt - i - 1;
                }
            }
        } else {
            for (int i = 0; i < realcnt - 1; i++) {
                childOrder[i] = realcnt - i - 1;
            }
            childOrder[realcnt - 1] = 0;
        }
        halfItemAngle = sweepAngle / visibleCount / 2.0F;
        // itemAngles is emptied before layoutItems inserts fresh entries.
        itemAngles.clear();
        itemAngleStep = 2 * halfItemAngle;
        layoutItems(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isTouchInArea(ev)) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downAngle = getTouchAngle(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isTouchInArea(ev)) {
            // Leaving the area mid-drag ends the drag like a release but without the half-step
            // snap, so items settle back toward zero by the part past the last whole step, or to
            // the edge.
            if (touching) {
                touching = false;
                ignoreMove = false;
                Message msg = new Message();
                msg.what = 0;
                // dis is the part of the drag past the last whole step, and flag is the number of
                // whole steps; a drag of 70 with a step of 30 gives dis 10 and flag 2.
                int dis = (int) Math.abs((touchAngle - downAngle) % itemAngleStep);
                int flag = (int) ((touchAngle - downAngle) / itemAngleStep);
                // Past the start, the overshoot in whole steps is added so the settle stops at
                // index 0. Example: index 1, direction 1 and flag 2 add 30, so dis becomes 40, the
                // angle settles from 70 to 30, and the index becomes 0.
                if (firstVisibleIndex - direction * flag < 0) {
                    dis += (int) (Math.abs(firstVisibleIndex - flag * direction) * itemAngleStep);
                } else if (firstVisibleIndex - direction * flag + visibleCount > getChildCount()) {
                    // Already at the last start, the whole drag is undone.
                    if (firstVisibleIndex == getChildCount() - visibleCount) {
                        dis = (int) Math.abs(touchAngle - downAngle);
                    } else {
                        dis += (int) (Math.abs(firstVisibleIndex - flag * direction + visibleCount - getChildCount()) * itemAngleStep);
                    }
                }
                msg.obj = (int) (touchAngle - downAngle);
                msg.arg1 = dis;
                angleHandler.sendMessage(msg);
            }
            return false;
        }

        // When FoldState.sendStateBroadcast returns true, the event is consumed and nothing else
        // happens.
        if (FoldState.sendStateBroadcast(getContext()))
            return true;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downAngle = getTouchAngle(ev);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ignoreMove = false;
                touching = false;
                touchAngle = getTouchAngle(ev);
                // Angles below -90 get 360 added, so -100 becomes 260, matching the move handling
                // so both ends of the drag are measured the same way.
                if (touchAngle < -90) {
                    touchAngle += 360;
                }
                Message msg = new Message();
                msg.what = 0;
                int dis = (int) Math.abs((touchAngle - downAngle) % itemAngleStep);
                int flag = (int) ((touchAngle - downAngle) / itemAngleStep);
                if (firstVisibleIndex - direction * flag < 0) {
                    dis += (int) (Math.abs(firstVisibleIndex - flag * direction) * itemAngleStep);
                } else if (firstVisibleIndex - direction * flag + visibleCount > getChildCount()) {
                    if (firstVisibleIndex == getChildCount() - visibleCount) {
                        dis = (int) Math.abs(touchAngle - downAngle);
                    } else {
                        dis += (int) (Math.abs(firstVisibleIndex - flag * direction + visibleCount - getChildCount()) * itemAngleStep);
                    }
                } else {
                    // arg is true when the drag points toward lowering firstVisibleIndex.
                    boolean arg = ((touchAngle - downAngle) * direction > 0) ? true : false;
                    // snap back past half a step unless already at either end
                    if (!(((firstVisibleIndex - direction * flag == 0) && arg)
                            || (((firstVisibleIndex - flag * direction + visibleCount) == getChildCount()) && !arg))) {
                        if (dis >= Math.abs(itemAngleStep / 2)) {
                            // Past half a step the settle goes forward: dis turns negative and the
                            // handler carries on to the next whole step. Example with a step of 30
                            // and a drag of 50: dis 20 becomes (30 - 20) * -1 = -10, the angle
                            // ends at 60, and the index moves by 2.
                            dis = ((int) Math.abs(itemAngleStep + 0.5f) - dis) * -1;
                        }
                    }
                }
                msg.obj = (int) (touchAngle - downAngle);
                msg.arg1 = dis;
                angleHandler.sendMessage(msg);
                break;
            case MotionEvent.ACTION_MOVE:
                // touching lets a later touch outside the area finish this drag, and ignoreMove
                // stops any settle still running.
                touching = true;
                touchAngle = getTouchAngle(ev);
                if (touchAngle < -90) {
                    touchAngle += 360;
                }
                ignoreMove = true;
                // The side is fixed only once. It comes from swipeOrder, then from the saved
                // preference, and failing both from this move's horizontal direction, where right
                // gives 5 and left gives 3; that choice is then saved.
                int newCenter = preferences.getInt("swipe_order", 0);
                if (swipeOrder == 0) {
                    swipeOrder = newCenter;
                }
                if (swipeOrder == 0) {
                    int dir = (int) (ev.getX() - downX);
                    dragOffsetX = dir;
                    swipeOrder = dir > 0 ? 5 : 3;
                    // When the chosen side differs from swipeSide, childOrder is rebuilt; for
                    // example, with 5 children, 3 visible, reverseOrder set and side 3, it becomes
                    // [4, 3, 0, 1, 2].
                    if (swipeOrder != swipeSide) {
                        int realcnt = getChildCount();
                        if (reverseOrder && swipeOrder == 3 && visibleCount < realcnt) {
                            for (int j = 0; j < realcnt; j++) {
                                if (j < realcnt - visibleCount) {
                                    childOrder[j] = realcnt - 1 - j;
                                } else {
                                    childOrder[j] = j - (realcnt - visibleCount);
                                }
                            }
                        } else {
                            for (int i = 0; i < realcnt - 1; i++) {
                                childOrder[i] = realcnt - i - 1;
                            }
                            childOrder[realcnt - 1] = 0;
                        }
                    }
                    savePreference("swipe_order", swipeOrder);
                }
                // Only whole-degree changes trigger a new layout and redraw.
                int tmpAngle = (int) (touchAngle - downAngle);
                if (lastAngle != tmpAngle) {
                    lastAngle = tmpAngle;
                    layoutItems(tmpAngle);
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    void setAngles(int angle) {
        super.setAngles(angle);
    }
}
