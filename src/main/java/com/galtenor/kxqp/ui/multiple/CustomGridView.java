/*
 * Shows one space's cloned apps as a grid that lays out every item at full height, draws its own
 * separator lines, and lets the user reorder items by long-press dragging while GlobalFlags.phase
 * equals currentUid. A touch goes from dispatchTouchEvent to dispatchConfigTouchEvent. ACTION_DOWN
 * snapshots the cell and schedules longPressRunnable, which shows a floating copy through
 * WindowManager. Each move then calls updateDragImage, which runs animateReorder and
 * scrollRunnable, and finishDrag saves the final order through InitialData. The inner GridAdapter
 * binds the shared appList, swaps items in place, and handles taps: membership, arm64 plugin,
 * permission and lock checks before launching.
 */
package com.galtenor.kxqp.ui.multiple;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.AdvFeaturesNavActivity;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.common.UninstallManager;
import com.galtenor.kxqp.ui.common.ViewUtils;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimator;
import com.galtenor.kxqp.ui.view.NoticeDialogUtil;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.PermissionUtil;
import com.galtenor.kxqp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多开应用的网格视图，支持长按拖动排序
 */
public class CustomGridView extends GridView {

    /**
     * Created only by setupAdapter, so it stays null until setList gets a non-empty list;
     * refreshAdapter and getCurstomAdapter depend on that having happened.
     */
    private GridAdapter adapter;
    /**
     * The caller's list is stored as given and shared with the adapter; GridAdapter.moveItem
     * reorders it in place during a drag.
     */
    private List<GaltenorAppInfo> appList;
    private IndexCallback listener;

    /**
     * Precondition: setList must have installed an adapter first, or this dereferences null.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * A null or empty list is ignored, so the previous list and adapter stay in place; otherwise
     * the reference is stored and a fresh adapter is attached.
     */
    public void setList(List<GaltenorAppInfo> appList) {
        if (appList != null && appList.size() != 0) {
            this.appList = appList;
            setupAdapter();
        }
    }

    /**
     * Builds a new GridAdapter on every call, so any adapter reference held from before is no
     * longer the grid's adapter.
     */
    private void setupAdapter() {
        adapter = new GridAdapter();
        setAdapter(adapter);
    }

    /**
     * A null argument is ignored and keeps the previous listener, so this cannot be used to clear
     * it.
     */
    public void setListener(IndexCallback listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Only stores the color; dispatchDraw applies it to linePaint on the next draw.
     */
    public void setSpliteLineColor(int splitLineColor) {
        this.splitLineColor = splitLineColor;
    }

    /**
     * Lazily substitutes an empty list, so callers such as uninstallApp never receive null.
     */
    public List<GaltenorAppInfo> getList() {
        if (appList == null) {
            appList = new ArrayList<>();
        }
        return appList;
    }

    /**
     * Cached child views, stored as the tag of each cell; preToList is copied from the bound item
     * on every getView and decides whether the cell gets the pressed look.
     */
    private class ViewHolder {
        ImageView frontView;
        ImageView hintView;
        ImageView editView;
        ImageView iconView;
        TextView nameView;
        LinearLayout rootLayout;
        boolean preToList;
    }

    private DataChangeListener dataChangeListener;
    /**
     * Worked out in dispatchDraw as grid width divided by the first cell's width; animateReorder
     * uses it for row arithmetic, so at least one draw must happen before a drag.
     */
    private int columnCount;
    /**
     * One-shot request handled on the next draw by adjustScrollForParent, then reset to false.
     */
    public boolean needScrollAdjust = false;

    public void setDataChangeListener(DataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * Draws children first, then runs the one-shot scroll and highlight requests, then separators.
     * With 3 columns and 7 cells: cells 2 and 5 end a row and get only a bottom line; cell 6 is
     * past 6 (7 minus 7 % 3) and gets only a right line; the rest get right and bottom lines. A
     * stroke wider than the default is shrunk through messageHandler, one strokeStep per 10 ms
     * message.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if(needScrollAdjust){
            adjustScrollForParent();
            needScrollAdjust = false;
        }
        if (pendingHighlight) {
            handlePendingHighlight();
        }
        int cCount = getChildCount();
        if (cCount > 0) {
            View child = getChildAt(0);
            if (child != null) {
                // Example: a 1080 px grid with 360 px cells gives 3 columns.
                columnCount = getWidth() / child.getWidth();
                // Stops here when the first cell is wider than the grid, because the separator
                // loop below takes i+1 modulo columnCount.
                if (columnCount == 0) return;
                linePaint.setColor(splitLineColor);
                // Each message 1 subtracts strokeStep and invalidates, which brings this draw back
                // until the width reaches the default and the else branch snaps it exactly.
                if (currentStrokeWidth > defaultStrokeWidth) {
                    messageHandler.sendEmptyMessageDelayed(1, 10);
                } else {
                    linePaint.setStrokeWidth(defaultStrokeWidth);
                    currentStrokeWidth = defaultStrokeWidth;
                }

                for (int i = 0; i < cCount; i++) {
                    View cell = getChildAt(i);
                    if (cell == null) continue;
                    if ((i + 1) % columnCount == 0) {
                        canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), linePaint);
                    } else if ((i + 1) > (cCount - (cCount % columnCount))) {
                        canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), linePaint);
                    } else {
                        canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), linePaint);
                        canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), linePaint);
                    }
                }
                // Fills the empty slots of a partial last row with vertical lines spaced one cell
                // width apart from the last cell's right edge; with 3 columns and 7 cells that is
                // 2 lines, the first on the last cell's own right edge.
                if (cCount % columnCount != 0) {
                    for (int j = 0; j < (columnCount - (cCount % columnCount)); j++) {
                        View lastCell = getChildAt(cCount - 1);
                        if (lastCell != null) {
                            canvas.drawLine(lastCell.getRight() + lastCell.getWidth() * j,
                                    lastCell.getTop(),
                                    lastCell.getRight() + lastCell.getWidth() * j,
                                    lastCell.getBottom(), linePaint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Screen coordinates of the touch; they position the floating drag image and are compared with
     * the scroll borders.
     */
    private int downRawX;
    private int downRawY;
    private int moveRawX;
    private int moveRawY;

    /**
     * After each completed swap this becomes the slot the dragged item now occupies.
     */
    private int dragPosition;           //开始拖动的位置
    /**
     * Set to the hovered slot as soon as animateReorder accepts it, before the swap animation
     * ends.
     */
    private int tempPosition;           //拖动经过的位置
    /**
     * Slot where the drag began; finishDrag persists a move from here to tempPosition.
     */
    private int firstPosition;

    /**
     * Grid-local coordinates; pointToPosition in animateReorder reads moveX and moveY, which only
     * onTouchEvent updates.
     */
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    int splitLineColor = 0;
    private boolean debugEnabled = true;
    private Bitmap dragBitmap;
    /**
     * Distance from the cell's top-left to the finger at ACTION_DOWN, so the floating image stays
     * under the same point of the icon that was grabbed.
     */
    private int touchOffsetY;
    private int touchOffsetX;
    private int itemHeight;
    private int itemWidth;

    private ImageView dragImageView;
    private WindowManager.LayoutParams dragImageParams;
    private WindowManager windowManager;

    /**
     * Filled in the constructor; screen sizes stay 0 if parsing fails, which makes both scroll
     * borders 0 and every cell's root layout 0 px square.
     */
    private int statusBarHeight;
    private int screenHeight = 0;
    private int screenWidth = 0;

    private String packageName = null;
    /**
     * Overwritten with the uid of each item bound in getView, so it holds the uid of the last item
     * bound; it gates drag mode and is passed to reorderApps and the listener.
     */
    private int currentUid = 0;
    /**
     * Set after a tap on a preToList item and consumed by the next dispatchDraw through
     * handlePendingHighlight.
     */
    public boolean pendingHighlight = false;
    /**
     * what 1 shrinks the separator stroke by one step and redraws; what 2 resets the launch and
     * gear animators.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int state = msg.what;

            switch (state) {
                case 1:
                    currentStrokeWidth = currentStrokeWidth - strokeStep;
                    linePaint.setStrokeWidth(currentStrokeWidth);
                    CustomGridView.this.invalidate();
                    break;
                case 2:
                    LaunchWindowAnimator.getInstance().setLaunched(false).reset();
                    GearOpenAnimator.getInstance().reset();
                    break;
            }
        }
    };
    /**
     * These start as dp values and hold pixels once the constructor has converted them.
     */
    private float strokeStep = 2f;
    private float maxStrokeWidth = 8f;
    private float defaultStrokeWidth = 2f;
    private float currentStrokeWidth = defaultStrokeWidth;
    private Paint linePaint;
    /**
     * How long in milliseconds a finger must stay inside the touched cell before dragging starts.
     */
    private long longPressDelay = 1000;
    private boolean dragging = false;
    /**
     * Raw screen Y limits set at ACTION_DOWN to three quarters and one quarter of screen height;
     * past them scrollRunnable scrolls the outer view.
     */
    private int downScrollBorder;
    private int upScrollBorder;
    /**
     * Cell under the finger at ACTION_DOWN; null means there is nothing to drag, and finishDrag
     * clears it so later moves are ignored.
     */
    private View dragView = null;
    /**
     * Runs the long-press and scroll runnables on the UI thread; messageHandler is a separate
     * instance.
     */
    private Handler handler = new Handler();
    private Vibrator vibrator;
    /**
     * Fires longPressDelay ms after a valid ACTION_DOWN unless ACTION_UP, ACTION_CANCEL or leaving
     * the cell removed it. It starts the drag with all three positions at the pressed slot, buzzes
     * for 50 ms, fades the source cell to 0.3 and floats the snapshot taken at ACTION_DOWN.
     */
    private Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            dragging = true;
            dragFinished = false;
            dragPosition = downPosition;
            firstPosition = dragPosition;
            tempPosition = dragPosition;
            vibrator.vibrate(50);
            if (dragView != null && dragBitmap != null) {
                dragView.setVisibility(View.VISIBLE);
                dragView.setAlpha(0.3f);
                showDragImage(dragBitmap, downRawX, downRawY);
            }
        }
    };

    private CustomGridView gridView;
    /**
     * Adapter position under the initial touch, or -1 when the touch is between or outside cells.
     */
    private int downPosition;
    private Context context;
    /**
     * True from ACTION_DOWN until the finger first leaves the cell, so the long press is cancelled
     * once rather than on every later move.
     */
    private boolean touchDown = false;

    public CustomGridView(Context context) {
        this(context, null);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Converts the stroke sizes to pixels, prepares the stroke paint and long-click popup, and
     * looks up system services; screen size parsing is guarded so a failure is only logged.
     */
    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        packageName = context.getPackageName();
        strokeStep = DensityUtil.dpToPx(context, strokeStep);
        defaultStrokeWidth = DensityUtil.dpToPx(context, defaultStrokeWidth);
        maxStrokeWidth = DensityUtil.dpToPx(context, maxStrokeWidth);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        dragHelper = new AppActionPopup();
        gridView = this;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        try {
            statusBarHeight = DensityUtil.getStatusBarHeight(context);
            // getScreenSize gives a comma-separated pair: index 1 is read as height and index 0 as
            // width.
            screenHeight = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[1]);
            screenWidth = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[0]);
        } catch (Exception e) {
            logDebug("e" + e);
        }
        // Default separator color, looked up by theme resource name; setSpliteLineColor can
        // replace it.
        splitLineColor = StyleUtils.getColorByName(context, "priv_main_color_bg");
    }

    /**
     * Length in milliseconds of every slide made by createSlideAnimation.
     */
    private static final int ACTION_DURATION = 300;
    /**
     * True while a reorder slide runs; updateDragImage and scrollRunnable skip animateReorder
     * until the commit in onAnimationEnd clears it.
     */
    private boolean animating = false;
    /**
     * toString text of the slide started on the hovered cell; only that slide's start and end
     * launch returnAnimation and commit the move.
     */
    private String lastAnimationKey;
    private Animation returnAnimation;
    private AppActionPopup dragHelper;

    /**
     * Raw Y at ACTION_DOWN; scroll direction is judged against this fixed start point, not the
     * previous move.
     */
    private int initialRawY;
    /**
     * -1 when the finger is above its start point, 1 when below; scrollRunnable scrolls only in
     * the matching direction.
     */
    private int scrollOrientation = 0;
    /**
     * Set by finishDrag so a slide that ends after release does not fade the hovered cell again.
     */
    private boolean dragFinished = false;

    /**
     * Slides every cell between the dragged slot and the hovered slot one slot toward the drag
     * origin, then commits the move when the hovered cell's slide ends. Example with 3 columns,
     * dragging slot 0 over slot 1: effectCount is 1, cell 1 slides one width left while the
     * dragged cell slides one width right, then moveItem(1, 0) swaps them and dragPosition becomes
     * 1.
     */
    private void animateReorder(int x, int y) {
        int oldPosition = pointToPosition(x, y);
        if (oldPosition == dragPosition) return;
        if (oldPosition == -1) return;
        if (!isValidPosition(oldPosition)) return;
        final int newPosition = dragPosition;
        tempPosition = oldPosition;
        // Cell at the hovered slot; once moveItem has put the dragged item there, it is faded so
        // the dragged item stays faded after rebinding.
        final View tempView = getChildAt(tempPosition - getFirstVisiblePosition());
        // This local shadows the dragView field and is the cell at the current drag slot.
        final View dragView = getChildAt(newPosition - getFirstVisiblePosition());
        final int effectCount = tempPosition - newPosition;
        logDebug("effectCount:" + effectCount);
        if (effectCount == 0) return;
        float xValue = 1;
        float yValue = 0;
        // Both evaluate to 1, because TranslateAnimation below works in fractions of the cell's
        // own size, so 1 means one whole cell.
        float originalX = (float) itemWidth / itemWidth;
        float originalY = (float) itemHeight / itemHeight;
        // Count runs from 1 to the distance, so each cell between the two slots gets exactly one
        // slide; xValue and yValue at the last step become the dragged cell's return slide.
        for (int count = 1; count <= Math.abs(effectCount); count++) {
            float tempX = 0;
            float tempY = 0;
            int realPosItem = 0;
            if (effectCount > 0) {
                // Dragging forward, a cell in the dragged cell's row slides one cell left; the
                // dragged cell's return slide is one cell right until a row change sets it.
                if (((newPosition + count) / columnCount) == (newPosition / columnCount)) {
                    tempX = -originalX;
                    if (yValue == 0) {
                        xValue = originalX;
                        yValue = 0;
                    }
                } else if (((newPosition + count) % columnCount) == 0) {
                    tempY = -originalY;
                    xValue = 0;
                    yValue = originalY;
                    tempX = originalX * 2;
                } else {
                    tempX = -originalX;
                    if (yValue == 0) {
                        xValue = originalX;
                        yValue = 0;
                    }
                }
                realPosItem = count;
                // Moving exactly two slots forward overrides the return slide to one cell left and
                // one row down.
                if (count == 2 && effectCount == count) {
                    xValue = -1;
                    yValue = originalY;
                }
            } else {
                realPosItem = -count;
                // Dragging backward mirrors the forward case: cells in the same row slide one cell
                // right and the dragged cell's return slide is one cell left.
                if ((newPosition / columnCount) == ((newPosition + realPosItem) / columnCount)) {
                    if (yValue == 0) {
                        xValue = -originalX;
                        yValue = 0;
                    }
                    tempX = originalX;
                } else if (((newPosition + realPosItem) + 1) % columnCount == 0) {
                    xValue = 0;
                    yValue = -originalY;
                    tempY = originalY;
                    tempX = -originalX * 2;
                } else {
                    if (yValue == 0) {
                        xValue = -originalX;
                        yValue = 0;
                    }
                    tempX = originalX;
                }
                // Moving exactly two slots backward overrides the return slide to one cell right
                // and one row up.
                if (realPosItem == -2 && effectCount == realPosItem) {
                    xValue = 1;
                    yValue = -originalY;
                }
            }
            // Relies on onMeasure letting the grid lay out every item, so each slot in the range
            // has a child view.
            final ViewGroup tempGroup = (ViewGroup) getChildAt((newPosition + realPosItem) - getFirstVisiblePosition());
            final ViewGroup dragGroup = (ViewGroup) getChildAt(newPosition - getFirstVisiblePosition());
            Animation slide = createSlideAnimation(tempX, tempY);
            tempGroup.startAnimation(slide);
            // Only the hovered cell's slide is remembered, and only it will start the dragged
            // cell's return slide.
            if ((realPosItem + newPosition) == tempPosition) {
                lastAnimationKey = tempGroup.getAnimation().toString();
                returnAnimation = createSlideAnimation(xValue, yValue);
            }
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                    // The same listener is attached to returnAnimation, so its own start and end
                    // also pass through here; the key comparison keeps them from starting or
                    // committing a second time.
                    if (animation.toString().equalsIgnoreCase(lastAnimationKey) && returnAnimation != null) {
                        returnAnimation.setAnimationListener(this);
                        dragGroup.startAnimation(returnAnimation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tempGroup.clearAnimation();
                    // Slides of cells other than the hovered one just clear themselves; only the
                    // hovered cell's slide commits.
                    if (!animation.toString().equalsIgnoreCase(lastAnimationKey)) {
                        return;
                    }
                    dragGroup.clearAnimation();
                    logDebug("tempPosition  " + tempPosition + "  mDragPosition  " + newPosition);
                    // Moves the dragged item from newPosition into tempPosition in appList, then
                    // records the new drag slot.
                    adapter.moveItem(tempPosition, newPosition);
                    dragPosition = tempPosition;
                    animating = false;
                    dragView.setVisibility(View.VISIBLE);
                    dragView.setAlpha(1f);
                    // Skipped after finishDrag, so a late commit does not leave the dropped cell
                    // faded.
                    if (!dragFinished)
                        tempView.setAlpha(0.3f);
                    // Every cell kept its slide because of fillAfter; clearing them before
                    // notifyDataSetChanged makes the rebound cells appear at their laid-out
                    // places.
                    for (int i = 0; i < getChildCount(); i++) {
                        View childAt = getChildAt(i);
                        if (childAt != null) {
                            childAt.clearAnimation();
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * While the finger is above the upper border and moving up, scrolls the outer view by 50 px
     * and reposts itself every 50 ms; it mirrors this downward and stops otherwise. Removing
     * before reposting keeps only one pending copy. Each run also retries the reorder, because
     * scrolling changes which cell lies under the finger.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            logDebug("moveRawY " + moveRawY + "  mUpScrollBorder " + upScrollBorder + "  mDownScrollBorder "
                    + downScrollBorder + "  orientation  " + scrollOrientation);
            int offset = 0;
            if (moveRawY < upScrollBorder && scrollOrientation == -1) {
                offset = -50;
                handler.removeCallbacks(this);
                handler.postDelayed(this, 50);
            } else if (moveRawY > downScrollBorder && scrollOrientation == 1) {
                offset = 50;
                handler.removeCallbacks(this);
                handler.postDelayed(this, 50);
            } else {
                handler.removeCallbacks(this);
            }
            if (scrollView != null) {
                scrollView.scrollBy(moveRawX, offset);
                if (!animating) {
                    animateReorder(moveX, moveY);
                }
            }
        }
    };

    /**
     * Puts the cell snapshot in its own window at the touch point minus the grab offset; Y is also
     * reduced by statusBarHeight. The window is kept in dragImageView so updateDragImage can move
     * it and removeDragImage can take it down.
     */
    private void showDragImage(Bitmap bitmap, int x, int y) {
        logDebug("bitmap " + bitmap);
        dragImageParams = new WindowManager.LayoutParams();
        dragImageParams.format = PixelFormat.TRANSLUCENT; // 图片之外的其他地方透明
        dragImageParams.gravity = Gravity.LEFT | Gravity.TOP;
        dragImageParams.x = x - touchOffsetX;
        dragImageParams.y = y - touchOffsetY - statusBarHeight;

        dragImageParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragImageParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragImageParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; //图片不会获取焦点，不会挤占事件

        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bitmap);
        WindowManager.LayoutParams rootParams = new WindowManager.LayoutParams();
        rootParams.gravity = Gravity.CENTER;
        dragImageView.setLayoutParams(rootParams);
        windowManager.addView(dragImageView, dragImageParams);
    }

    /**
     * Writes to the log only while debugEnabled, which starts as true.
     */
    private void logDebug(String s) {
        if (debugEnabled) {
            Log.d("MyGridView", " MSG:  " + s);
        }
    }

    /**
     * Found lazily by finding the resource named main_scroller in the host Activity; while it is
     * null there is no auto scroll, no scroll borders and no GlobalFlags.loaded toggling.
     */
    private MainScrollView scrollView;

    /**
     * True only when list and adapter both exist and the position lies in 0..size-1; the counter
     * reaches 2 only when both bounds hold. With 5 items, -1 and 5 give false and 4 gives true.
     */
    private boolean isValidPosition(int tempPosition) {
        if (appList == null || adapter == null) {
            return false;
        } else {
            int count = 0;
            if (tempPosition >= 0) {
                count++;
            }
            if (tempPosition <= (appList.size() - 1)) {
                count++;
            }
            if (count == 2) {
                logDebug("check  " + count);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses getLeft and getTop, so x and y must be in this grid's own coordinates, as
     * MotionEvent.getX and getY supply; both edges count as inside.
     */
    private boolean isPointInView(View view, int x, int y) {
        int left = view.getLeft();
        int top = view.getTop();
        boolean xIn = (x >= left) && (x <= left + view.getWidth());
        boolean yIn = (y >= top) && (y <= top + view.getHeight());
        return xIn && yIn;
    }


    /**
     * Integer.MAX_VALUE >> 2 is the largest size that fits beside the mode bits of a MeasureSpec;
     * AT_MOST with it lets the grid take its full content height, so the outer scroll view does
     * the scrolling. The scroll view is looked up here because the Activity's view tree exists
     * once measuring starts.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST); // 高度不设上限，使网格展开显示全部条目

        super.onMeasure(widthMeasureSpec, newHeightSpec); // 注意此处要调用super的方法来进行测量
        findScrollView();
    }

    /**
     * Uses the adapter count minus one as a child index, which matches because every item has a
     * child; it anchors the gear animation to the last item's root, hint and front views, and does
     * nothing if any of them is missing.
     */
    private void handlePendingHighlight() {
        if (pendingHighlight) {
            pendingHighlight = false;
            GearOpenAnimator gearOpenAnimator = GearOpenAnimator.getInstance();
            gearOpenAnimator.init(context);
            View lastItem = getChildAt(getCount() - 1);
            if (lastItem != null) {
                ViewHolder viewHolder = (ViewHolder) lastItem.getTag();
                LinearLayout root = viewHolder.rootLayout;
                ImageView viewById = viewHolder.hintView;
                ImageView imageView = viewHolder.frontView;

                if (root != null && viewById != null && imageView != null) {
                    gearOpenAnimator.setAnchorViews(root, viewById, imageView);
                    gearOpenAnimator.show();
                }
            }
        }
    }

    /**
     * Casts the context to Activity; if the id is not found the field stays null and the lookup
     * repeats on every measure.
     */
    private void findScrollView() {
        if (scrollView == null) {
            int scrollFindId = context.getResources().getIdentifier("main_scroller", "id", context.getPackageName());
            if (scrollFindId > 0) {
                scrollView = (MainScrollView) ((Activity) context).findViewById(scrollFindId);
            }
        }
    }

    /**
     * Runs only when the grandparent GridviewContainerLayout asks to scroll to its add position.
     * If the parent's top plus two thirds of its height is below the screen bottom, it scrolls the
     * outer view. Example: top 1500, height 900, screen 2000: 1500 + 600 > 2000, so distance is
     * 1500 + 900 - 2000 + 48 dp; the current scrollY is added to it before scrollBy.
     */
    private void adjustScrollForParent() {
        View parentView = (View) getParent();
        View parentParent = parentView == null ? null : (View) parentView.getParent();
        if(parentParent instanceof GridviewContainerLayout
                && ((GridviewContainerLayout) parentParent).isNeedScrollToAddPosition()
                && scrollView != null){
            parentView.requestLayout();
            int[] location = new int[2];
            parentView.getLocationInWindow(location);
            int y = location[1];
            int height = parentView.getHeight();
            if (height * 2 / 3 + y > screenHeight) {
                int distance = y + height - screenHeight + DensityUtil.dpToPx(context, 48);
                int rawScrollY = scrollView.getScrollY();
                scrollView.scrollBy(0, rawScrollY + distance);
                ((GridviewContainerLayout) parentParent).setNeedScrollToAddPosition(false);
            }
        }
    }

    /**
     * Clearing the reference makes a second call a no-op, since both the ACTION_UP and
     * ACTION_CANCEL paths can end a drag.
     */
    private void removeDragImage() {
        logDebug("removeDragImage  mDragImageView : " + dragImageView);
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }


    /**
     * Keeps the floating image under the finger, retries the reorder unless a slide is running,
     * and starts the auto-scroll check for this move.
     */
    private void updateDragImage() {
        dragImageParams.x = moveRawX - touchOffsetX;
        dragImageParams.y = moveRawY - touchOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, dragImageParams);
        if (!animating) {
            animateReorder(moveX, moveY);
        }
        handler.post(scrollRunnable);
    }

    /**
     * After swaps, the cell at tempPosition shows the dragged item, so restoring its opacity ends
     * the faded look. The order is saved only if the item left its first slot for a valid one.
     * Example: dragged from 0 and released over 2 gives reorderApps(0, 2, currentUid). Clearing
     * dragView makes later moves of this gesture return early.
     */
    private void finishDrag() {
        View target = getChildAt(tempPosition - getFirstVisiblePosition());
        if (target != null) {
            target.setVisibility(View.VISIBLE);
            target.setAlpha(1f);
            dragFinished = true;
        }
        removeDragImage();
        logDebug("tempPosition " + tempPosition + " mDragPosition " + dragPosition
                + "  mFirstPosition " + firstPosition + " uid: " + currentUid);
        if (tempPosition != firstPosition
                && tempPosition != -1
                && isValidPosition(tempPosition)) {
            InitialData.getInstance(context).reorderApps(firstPosition, tempPosition, currentUid);
        }
        dragView = null;
    }

    /**
     * The cell moves from its own place by x cell widths and y cell heights; fillAfter keeps it at
     * the end point until clearAnimation is called.
     */
    public Animation createSlideAnimation(float x, float y) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, y);
        animation.setFillAfter(true);
        animation.setDuration(ACTION_DURATION);
        return animation;
    }

    /**
     * Drag handling applies only while GlobalFlags.phase equals the uid of the last bound item;
     * otherwise normal GridView touch handling, with its clicks and long clicks, applies.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return GlobalFlags.phase != currentUid ? super.dispatchTouchEvent(event)
                : dispatchConfigTouchEvent(event);

    }

    /**
     * In drag mode ACTION_DOWN is consumed here and never reaches GridView, so taps and the
     * long-click popup do not fire. UP and MOVE go to onTouchEvent, and CANCEL ends any drag
     * before the default dispatch.
     */
    private boolean dispatchConfigTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollView != null) {
                    // Raised for the length of the touch when the outer scroll view exists, and
                    // lowered again on ACTION_UP or ACTION_CANCEL.
                    GlobalFlags.loaded = true;
                }
                touchDown = true;
                downX = (int) event.getX();
                downY = (int) event.getY();
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                initialRawY = downRawY;
                downPosition = pointToPosition(downX, downY);
                logDebug("create bitmap " + isValidPosition(downPosition));
                // A touch outside every cell is consumed without starting a long press or taking a
                // snapshot.
                if (downPosition == -1 || !isValidPosition(downPosition)) {
                    return true;
                }
                dragView = getChildAt(downPosition - getFirstVisiblePosition());
                if (dragView == null)
                    return true;
                // Removing first means a quick second touch cannot leave two pending long presses.
                handler.removeCallbacks(longPressRunnable);
                handler.postDelayed(longPressRunnable, longPressDelay);

                itemWidth = dragView.getRight() - dragView.getLeft();
                itemHeight = dragView.getBottom() - dragView.getTop();
                touchOffsetY = downY - dragView.getTop();
                touchOffsetX = downX - dragView.getLeft();
                if (scrollView != null) {
                    // Example: on a 2000 px tall screen, auto scroll starts above 500 and below
                    // 1500.
                    downScrollBorder = screenHeight * 3 / 4;
                    upScrollBorder = screenHeight / 4;
                }
                ViewGroup group = (ViewGroup) dragView;
                // The snapshot is taken now, while the cell is untouched, so it is ready when the
                // long press fires; it is read from the drawing cache while caching is briefly
                // switched on.
                int id = context.getResources().getIdentifier("root_relative", "id", context.getPackageName());
                if (id > 0) {
                    View rl_main = group.findViewById(id);
                    rl_main.destroyDrawingCache();
                    rl_main.setDrawingCacheEnabled(true);
                    rl_main.buildDrawingCache();
                    dragBitmap = Bitmap.createBitmap(rl_main.getDrawingCache());
                    rl_main.setDrawingCacheEnabled(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrollView != null) {
                    GlobalFlags.loaded = false;
                }
                touchDown = false;
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(scrollRunnable);
                return onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                // These locals only test whether the finger left the cell; the moveX and moveY
                // fields used for reordering are set in onTouchEvent.
                if (dragView == null) return true;
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();
                // Leaving the cell before the long press fires cancels it; touchDown makes this
                // happen only once per gesture.
                if (!isPointInView(dragView, moveX, moveY)) {
                    if (touchDown) {
                        handler.removeCallbacks(longPressRunnable);
                        touchDown = false;
                    }
                }
                return onTouchEvent(event);
            case MotionEvent.ACTION_CANCEL:
                if (scrollView != null) {
                    GlobalFlags.loaded = false;
                }
                touchDown = false;
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(scrollRunnable);
                // A cancelled gesture still removes the floating image and saves any reorder made
                // so far.
                if (dragging) {
                    finishDrag();
                    dragging = false;
                }
                return super.dispatchTouchEvent(event);
            default:
                return super.dispatchTouchEvent(event);
        }
        return true;
    }

    /**
     * While a drag is showing its floating image, UP ends it and MOVE drives it; otherwise events
     * get GridView's default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (dragging && dragImageView != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    logDebug("ACTION_UP........" + dragView);
                    if (dragView != null) {
                        finishDrag();
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragView != null) {
                        // 已退出编辑状态时结束拖动
                        if (GlobalFlags.phase == -1) {
                            handler.removeCallbacks(longPressRunnable);
                            handler.removeCallbacks(scrollRunnable);
                            finishDrag();
                            break;
                        }
                        // Stores move coordinates in fields, where updateDragImage, scrollRunnable
                        // and animateReorder read them.
                        moveX = (int) event.getX();
                        moveY = (int) event.getY();
                        moveRawX = (int) event.getRawX();
                        moveRawY = (int) event.getRawY();
                        // Jitter within 2 px of the down point on both axes is ignored, so a move
                        // from (100,100) to (102,101) changes nothing.
                        if (Math.abs(moveX - downX) <= 2 && Math.abs(moveY - downY) <= 2) {
                            break;
                        }
                        // Example: a finger 30 px below its starting raw Y gives 1, so scrolling
                        // happens only downward and only past the lower border.
                        if (moveRawY - initialRawY > 0) {
                            scrollOrientation = 1;
                        } else {
                            scrollOrientation = -1;
                        }
                        updateDragImage();
                    }
                    break;
                default:
                    break;
            }
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Returns the current adapter, which is null until setList has received a non-empty list.
     */
    public GridAdapter getCurstomAdapter() {
        return adapter;
    }

    /**
     * Reads the enclosing grid's appList directly rather than keeping its own copy, so setList
     * changes what every adapter instance shows.
     */
    public class GridAdapter extends AppListAdapter {

        /**
         * Moves the item at the second index to the first index by inserting a copy and then
         * removing the original at its shifted index. Example: [A,B,C,D] with moveItem(2,0)
         * becomes [A,B,C,A,D] and then [B,C,A,D]; moveItem(0,2) becomes [C,A,B,C,D] and then
         * [C,A,B,D]. Equal indices leave the list unchanged.
         */
        public void moveItem(int oldPosition, int newPosition) {
            if (appList != null) {
                GaltenorAppInfo oldItem = appList.get(newPosition);
                if (newPosition < oldPosition) {
                    appList.add(oldPosition + 1, oldItem);
                    appList.remove(newPosition);
                } else {
                    appList.add(oldPosition, oldItem);
                    appList.remove(newPosition + 1);
                }
            }
        }

        @Override
        public int getCount() {
            // Only reached once setList has stored a non-null list, since that is the only place
            // an adapter is created.
            return CustomGridView.this.appList.size();
        }

        @Override
        public Object getItem(int position) {
            return CustomGridView.this.appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // When a recycled cell has a ViewHolder, its preToList is refreshed here; the binding
            // below sets it again.
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                ViewHolder tempHolder = (ViewHolder) convertView.getTag();
                GaltenorAppInfo tempInfo = (GaltenorAppInfo) getItem(position);
                tempHolder.preToList = tempInfo.isPreToList();
            }
            // Builds a new cell when there is nothing reusable and sizes its root as a square one
            // third of the screen wide, e.g. 360 px on a 1080 px screen, which gives 3 columns in
            // dispatchDraw when the grid spans the screen.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = StyleUtils.findView(context, "app_category_shortcut_activity_recomm");
                ViewUtils.setBgDrawable(convertView, StyleUtils.getDrawableByName(context, "dr_leftmenu_item"),
                        "app_category_shortcut_activity_recomm");
                ViewHolder holder = new ViewHolder();
                holder.rootLayout = convertView.findViewById(context.getResources().getIdentifier("root", "id", packageName));
                holder.rootLayout.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));
                holder.frontView = convertView.findViewById(context.getResources().getIdentifier("item_front", "id", packageName));
                int id = context.getResources().getIdentifier("icon_front"
                        , "drawable", context.getPackageName());
                if (id != 0) {
                    holder.frontView.setImageDrawable(context.getResources().getDrawable(id));
                }
                holder.hintView = convertView.findViewById(context.getResources().getIdentifier("hint_point", "id", packageName));
                holder.hintView.setVisibility(View.GONE);
                holder.nameView = convertView.findViewById(context.getResources().getIdentifier("item_app_name", "id", packageName));
                holder.iconView = convertView.findViewById(context.getResources().getIdentifier("item_app_icon", "id", packageName));
                holder.editView = convertView.findViewById(context.getResources().getIdentifier("edit_item", "id", packageName));
                convertView.setTag(holder);
            }
            if (convertView != null) {
                ViewHolder tempHolder = (ViewHolder) convertView.getTag();
                convertView.clearAnimation();
                final GaltenorAppInfo info = (GaltenorAppInfo) getItem(position);
                tempHolder.preToList = info.isPreToList();
                ImageView hintView = tempHolder.hintView;
                final LinearLayout rootLayout = tempHolder.rootLayout;
                final TextView nameView = tempHolder.nameView;
                final ImageView iconView = tempHolder.iconView;
                ImageView bgView = tempHolder.frontView;
                // Each bind overwrites the grid-wide currentUid, which then decides drag mode and
                // the uid passed to the listener.
                currentUid = info.getUid();
                ImageView editView = tempHolder.editView;
                // The position-edit badge appears only while the grid is in drag mode for this
                // item's uid.
                if (GlobalFlags.phase == currentUid) {
                    int editResourceId = context.getResources().getIdentifier("edit_icon_position_hint", "drawable", packageName);
                    editView.setImageDrawable(context.getResources().getDrawable(editResourceId));
                    editView.setVisibility(View.VISIBLE);
                } else {
                    editView.setVisibility(View.GONE);
                }
                nameView.setText(info.getAppName());
                BitmapDrawable iconDrawable = new BitmapDrawable(info.getAppIcon());
                // Falls back to the default drawable when the app has no icon, and GameUtil then
                // supplies a rounded icon cached per package and uid.
                if (info.getAppIcon() == null) {
                    int id = context.getResources().getIdentifier("default_icon", "drawable", packageName);
                    iconDrawable = (BitmapDrawable) context.getResources().getDrawable(id);
                }

                Bitmap img = GameUtil.getCachedRoundIcon(iconDrawable, info.getAppPackageName(), info.getUid());
                BitmapDrawable modelDrawable = new BitmapDrawable(img);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iconView.setBackground(modelDrawable);
                } else {
                    iconView.setBackgroundDrawable(modelDrawable);
                }
                final boolean preToList = tempHolder.preToList;
                rootLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /**
                         * 启动应用之前先检查是否使用安装arm64插件
                         */
                        /*需要arm64插件才能启动时需要安装*/
                        final GearOpenAnimator gearOpenAnimator = GearOpenAnimator.getInstance();
                        // Gear animation state is initialised before anything else in this
                        // listener reads its active flag.
                        gearOpenAnimator.init(context);
                        final boolean useArm64 = Arm64UpdateHelper.hasArm64Apk(context,
                                info.getAppPackageName());
                        // disable click not supported app
                        if (!useArm64 || Arm64UpdateHelper.isArm64Installed(context)) {
                            // An active gear animation or a preToList item takes the else branch,
                            // which resets them and broadcasts the installing status instead of
                            // launching.
                            if (!gearOpenAnimator.active && !preToList) {
                                // Launching is allowed only when neither GlobalFlags.enabled nor
                                // GlobalFlags.ready is set and no space is in drag mode; otherwise
                                // a toast is shown.
                                if ((!GlobalFlags.enabled && !GlobalFlags.ready)
                                        && GlobalFlags.phase == -1) {
                                    // Users without membership get a notice dialog whose right
                                    // button opens AdvFeaturesNavActivity; no launch happens on
                                    // this path.
                                    if (!MembershipManager.getInstance().isMembership(context)) {
                                        String content = ResourceHelper.getStringResource(context, "free_timeout_dialog");
                                        String sure = ResourceHelper.getStringResource(context, "share_register_but");
                                        Dialog result = NoticeDialogUtil.showNoticeDialog(context, content,
                                                true,null, sure, new NoticeDialogUtil.Callback() {
                                                    @Override
                                                    public void onLeftClick(Dialog dialog) {

                                                    }

                                                    @Override
                                                    public void onRightClick(Dialog dialog) {
                                                        if (dialog != null && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                        }
                                                        Intent intent = new Intent(context, AdvFeaturesNavActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                        int uniteActivityOut = CustomGridView.this.getResources().getIdentifier("slide_right_out", "anim",
                                                                context.getPackageName());
                                                        if (uniteActivityOut > 0) {
                                                            ((Activity) context).overridePendingTransition(0, uniteActivityOut);
                                                        }
                                                    }
                                                });
                                        // Dismisses the dialog first if it is already on screen,
                                        // then shows it.
                                        if (result != null && result.isShowing()) {
                                            result.dismiss();
                                        }
                                        if (result != null) {
                                            result.show();
                                            // MODE_MULTI_PROCESS is used on API 11 and later; the
                                            // display counter grows only while the due_time flag
                                            // is true, and commit writes it at once.
                                            SharedPreferences sharedPreferences = context.getSharedPreferences("extractInfo",
                                                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                            if (sharedPreferences.getBoolean("due_time", false)) {
                                                int count = sharedPreferences.getInt("due_time_show_count", 0);
                                                sharedPreferences.edit().putInt("due_time_show_count", count + 1).commit();
                                            }
                                        }
                                    } else {
                                        // Records on the item whether it goes through the arm64
                                        // plugin, which handleAppClick and showLockApp read later.
                                        GlobalFlags.launching = useArm64;
                                        info.setArm64(useArm64);
                                        Arm64UpdateHelper.getInstance().checkNeedUpdate(context, useArm64, new Arm64UpdateHelper.UpdateCallback() {
                                            @Override
                                            public void onProceed() {
                                                // <editor-fold defaultstate="collapsed" desc="权限检查">
                                                PermissionUtil.getInstance().showPermissionDialog(context, info.getAppPackageName(),
                                                        info.getUid(), false, new PermissionUtil.PermissionCallBack() {
                                                            @Override
                                                            public void onGranted() {
                                                                // Launching is flagged before the lock check, so it
                                                                // is already set even if the lock screen takes over.
                                                                GlobalFlags.launching = true;
                                                                //锁屏应用单独处理，不执行后面流程
                                                                if (showLockApp(info)) {
                                                                    return;
                                                                }
                                                                // Starts the launch animation first, then hands off
                                                                // either to the .b64 package permission screen or
                                                                // directly to PlatSdk.
                                                                handleAppClick(info, v, iconView, nameView);
                                                                //64在启动游戏之前请求对64的安装权限
                                                                if (useArm64) {
                                                                    requestPermissionForApp(info);
                                                                } else {
                                                                    PlatSdk.getInstance().launchApp(context, info.getPath(),
                                                                            info.getAppPackageName(), info.getUid());
                                                                }
                                                            }

                                                            @Override
                                                            public void onDenied() {
                                                                /*是否显示提示*/
                                                                String promptMessage = ResourceHelper.getStringResource(context, "permission_string");
                                                                // The toast appears only when the permission_string
                                                                // resource resolves to non-empty text.
                                                                if (!TextUtils.isEmpty(promptMessage)) {
                                                                    ToastUtil.show(context, promptMessage);
                                                                }
                                                            }
                                                        });
                                                // </editor-fold>
                                            }
                                        });
                                    }
                                } else {
                                    int toastContent = context.getResources().getIdentifier("toast_adv_animation", "string",
                                            packageName);
                                    ToastHelper.show(context, toastContent, ToastHelper.defaultDuration);
                                }
                            } else {
                                // Clears the gear animation and the item's preToList mark, then
                                // broadcasts an installing status for this user and package;
                                // pendingHighlight makes the next draw point at the last item.
                                gearOpenAnimator.active = false;
                                info.setPreToList(false);
                                Intent updateAppsBroadcast = new Intent(context.getPackageName() + VersionManager.actionSuffix);
                                updateAppsBroadcast.putExtra("type", VersionManager.STATUS_INSTALLING);
                                updateAppsBroadcast.putExtra("user", info.getUid());
                                updateAppsBroadcast.putExtra("pkg", info.getAppPackageName());
                                updateAppsBroadcast.putExtra("isArm64", useArm64);
                                context.sendBroadcast(updateAppsBroadcast);
                                pendingHighlight = true;
                            }
                        }
                    }
                });
                rootLayout.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Uses the same flag test as a tap: outside it the action popup opens for
                        // this item and adapter, otherwise a toast is shown.
                        if ((!GlobalFlags.enabled && !GlobalFlags.ready) && GlobalFlags.phase == -1) {
                            dragHelper.show(context, v, position, info, GridAdapter.this);
                        } else {
                            int toastContent = context.getResources().getIdentifier("toast_adv_animation", "string",
                                    context.getPackageName());
                            ToastHelper.show(context, toastContent, ToastHelper.defaultDuration);
                        }
                        return true;
                    }
                });
                ViewUtils.setBgDrawable(convertView, StyleUtils.getDrawableByName(context, "dr_leftmenu_item"),
                        "app_category_shortcut_activity_recomm");
                boolean temp = ((ViewHolder) convertView.getTag()).preToList;
                // preToList cells hide the front overlay and take the pressed background color.
                if (temp) {
                    ((ViewHolder) convertView.getTag()).frontView.setVisibility(View.GONE);
                    convertView.setBackgroundColor(StyleUtils.getColorByName(context, "app_main_press_multiple"));
                }
            }
            return convertView;
        }

        /**
         * Ignores null or empty input; otherwise replaces the grid's list and installs a new
         * adapter, after which this instance is no longer attached to the grid.
         */
        @Override
        public void addList(List<GaltenorAppInfo> appList) {
            if (appList != null && appList.size() != 0) {
                CustomGridView.this.setList(appList);
                CustomGridView.this.setupAdapter();
            }
        }

        /**
         * After refreshing, reports the uid of the last bound item to the listener, if one is set.
         */
        @Override
        public void notifyData() {
            this.notifyDataSetChanged();
            if (listener != null) {
                listener.onIndexSelected(currentUid);
            }
        }


        /**
         * Gives UninstallManager this adapter and the shared list, which getList never returns as
         * null, before showing the delete dialog for the item.
         */
        @Override
        public void uninstallApp(GaltenorAppInfo info) {
            UninstallManager.getInstance().init(context, this, CustomGridView.this.getList(), null);
            UninstallManager.getInstance().showDeleteDialog(info);
        }
    }

    /**
     * 请求权限
     * @param info 应用信息
     */
    public void requestPermissionForApp(GaltenorAppInfo info) {
        // Uses type 2, the non-update form of the permission request.
        sendPermissionRequest(info, false);
    }

    /**
     * 处理点击事件
     * @param v click view
     * @param holder 应用图标
     */
    public void handleAppClick(GaltenorAppInfo info, View v, ImageView holder, TextView textView) {
        /**
         * 需要对应arm64插件时，只有未启动64才成功
         * 或者不需要arm插件时，只有当未启动32才成功
         */
        if ((!info.isArm64() && !PlatSdk.getInstance().isProcessRunningInSpace(info.getAppPackageName(), info.getUid()))
                || (info.isArm64()
                && !Arm64UpdateHelper.checkPluginInActivity(context, info.getAppPackageName(), info.getUid()))) {
            // Animation only happens when the app is not already running in its space: for 32-bit
            // apps per PlatSdk, for arm64 apps per the plugin activity check. Non-arm64 apps with
            // overlay permission get the window animation anchored to the tapped view; all others
            // get the gear ripple on the icon with the app name.
            boolean abandonAnimation = !info.isArm64() && LaunchWindowAnimator.getInstance().hasOverlayPermission(context);
            if (!abandonAnimation) {
                final GearOpenAnimator gear = GearOpenAnimator.getInstance();
                gear.showRipple(holder, textView.getText().toString());
                gear.show();
            } else {
                LaunchWindowAnimator.getInstance().setLaunched(true)
                        .setAnchorView(v).showAnimationDialog(context);
            }
            // Removing first means repeated launches restart the 60 second timer instead of
            // stacking messages; this is sent through handler, not messageHandler.
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 60000);
        }
    }

    /**
     * 启动权限请求界面
     */
    public void sendPermissionRequest(GaltenorAppInfo info, boolean updatePermission) {
        // Targets the permission activity in the companion package named by this app's package
        // plus .b64; type is 4 for a permission update and 2 otherwise.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName() + ".b64",
                "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
        intent.setPackage(context.getPackageName() + ".b64");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", updatePermission ? 4 : 2);
        intent.putExtra("uid", info.getUid());
        intent.putExtra("path", info.getPath());
        intent.putExtra("pkg", info.getAppPackageName());
        context.startActivity(intent);

        // The launch event is tracked with the package name and space uid as soon as the request
        // activity has been started.
        Map<String, Object> values = new HashMap<>();
        values.put("appname", info.getAppPackageName());
        values.put("space_index", info.getUid());
        AppsflyerTracker.trackEventWithParams(context, "launch_app", values);
    }

    /**
     * 显示锁应用
     */
    public boolean showLockApp(GaltenorAppInfo info) {
        // For a locked app, starts the show_lock_app action limited to this package with the app's
        // details and returns true, so the caller skips the launch; otherwise returns false.
        boolean result = false;
        if (LockAppManager.getInstance().isLocked(context, info)) {
            Intent intentVerify = new Intent("show_lock_app");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                intentVerify.setPackage(context.getPackageName());
            }
            Bundle bundle = new Bundle();
            bundle.putString("path", info.getPath());
            bundle.putString("packageName", info.getAppPackageName());
            bundle.putString("iconPath", info.getIconPath());
            bundle.putInt("uid", info.getUid());
            bundle.putBoolean("arm64", info.isArm64());

            intentVerify.putExtras(bundle);
            context.startActivity(intentVerify);
            result = true;
        }
        return result;
    }
}
