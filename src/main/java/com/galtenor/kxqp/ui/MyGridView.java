/*
 * Extends GridView to draw separator lines between cells and to let the user reorder items with a
 * long-press drag. A press on a draggable cell arms a delayed runnable. When it fires, a snapshot
 * of the cell is shown in a separate window that follows the finger, while neighbouring cells
 * animate one slot over and the adapter is told to move the entry. Dragging inside the top or
 * bottom quarter of the screen scrolls the outer scroller through a runnable that reposts itself
 * every 50 ms. On release the floating image is removed, and a move from the first to the final
 * slot is passed to InitialData.reorderApps.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.util.DensityUtil;

import java.util.List;

/**
 * 自绘gridview, 可定制分割线，拖动，自动排列
 */
public class MyGridView extends GridView {
    /**
     * Kept for resource lookups and, in initViews, cast to Activity to find the outer scroller, so
     * the view must be created with an Activity context.
     */
    private Context context = null;
    private boolean logEnabled = true;
    private int screenHeight = 0;
    private int screenWidth = 0;
    int splitLineColor = 0;// 分割线颜色
    /**
     * Animates the separator width: message 0 widens and 1 narrows the stroke by strokeStep, and
     * invalidate() reruns dispatchDraw, which posts the next message until the limit is reached;
     * e.g. with a 2 dp step, going from 2 dp to 8 dp takes three widening messages.
     */
    Handler strokeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    strokeWidth = strokeWidth + strokeStep;
                    linePaint.setStrokeWidth(strokeWidth);
                    invalidate();
                    break;
                case 1:
                    strokeWidth = strokeWidth - strokeStep;
                    linePaint.setStrokeWidth(strokeWidth);
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    };
    private boolean deleteMode;// 是否处于删除模式
    /**
     * Slot where the current drag began; stopDrag compares it with tempPosition to decide whether
     * the new order is saved.
     */
    private int firstPosition;
    private List<GaltenorAppInfo> appInfoList;
    private Paint linePaint; // 分割线画笔
    private Vibrator vibrator;// 震动
    /**
     * These three widths start in dp and are converted to pixels in the constructor, but
     * strokeWidth keeps the unconverted 2; dispatchDraw snaps it to the pixel minimum when it is
     * below that and not widening.
     */
    private float strokeStep = 2;// 画笔宽度改变的步长
    private float maxStrokeWidth = 8; // 画笔最大宽度
    private float minStrokeWidth = 2;// 画笔最小宽度
    private float strokeWidth = minStrokeWidth; // 当前画笔的宽度
    private long longPressDelay = 1000;// 长按拖动事件的长按时间
    private boolean dragging = false;
    private int dragPosition;// 拖动位置
    private int tempPosition;// 临时位置，用以检测是否有移动
    private View dragItemView = null;
    private Bitmap dragBitmap;// 拖动的View转换成bitmap, 以实现拖动时透明效果
    private int dragOffsetY;// 拖动View时，记录点击时在item内的相对位置
    private int dragOffsetX;// 拖动View时，记录点击时在item内的相对位置
    private WindowManager windowManager;// 拖动的操作由window来完成
    private WindowManager.LayoutParams dragImageParams;// 拖动View的布局参数
    private ImageView dragImageView;// 拖动的View， 由imageview来表示
    private Handler handler = new Handler();
    private int startRawY; // action down 时记录移动开始画面Y的值，和滑动后做比较，来决定向上还是 向 下滑动
    private int scrollDirection; // 滑动的方向
    private int statusBarOffset; // 由于拖动的view是window来操作的，对于window的位置处理时要考虑状态栏的高度

    /**
     * Grid-relative coordinates of ACTION_DOWN, used by pointToPosition to find the pressed cell
     * and to get the finger's offset inside it.
     */
    private int downX;
    private int downY;

    /**
     * Screen coordinates of the down event; the floating image is first placed from these.
     */
    private int downRawX;
    private int downRawY;

    /**
     * Latest move coordinates in grid space, fed to animateReorder to find the cell under the
     * finger.
     */
    private int moveX;
    private int moveY;

    /**
     * Latest raw move coordinates; they place the floating image and are compared with the
     * auto-scroll borders.
     */
    private int moveRawX;
    private int moveRawY;

    /**
     * True from ACTION_DOWN until the finger leaves the pressed cell or lifts; leaving the cell
     * cancels the long press only while this is set.
     */
    private boolean longPressPending = false;
    /**
     * Runs longPressDelay ms after a down on a draggable cell unless cancelled. It enters drag
     * mode, seeds all three positions with the pressed slot, vibrates, fades the original cell to
     * 30% opacity and shows its snapshot.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            dragging = true;
            dragEnded = false;
            dragPosition = downPosition;
            firstPosition = dragPosition;
            tempPosition = dragPosition;
            vibrator.vibrate(50);
            // 执行拖动操作, 背景透明
            // 将Bitmap信息显示在mDragimageView中
            if (dragItemView != null && dragBitmap != null) {
                dragItemView.setVisibility(View.VISIBLE);
                dragItemView.setAlpha(0.3f);
                showDragImage(dragBitmap, downRawX, downRawY);
            }
        }
    };
    /**
     * Set when a swap animation starts and cleared when the tagged one ends; while set, moves do
     * not start another reorder.
     */
    private boolean animating = false;// 表明是否正在执行动画
    /**
     * Tag of the animation on the cell that ends at the target slot; the shared listener compares
     * against it to find the last animation of a batch.
     */
    private String lastAnimationTag;// 最后执行的动画
    /**
     * Move for the dragged cell itself, started when the tagged animation starts.
     */
    private Animation nextAnimation;// 下一个执行的动画

    private AppShortcutGridAdapter adapter;

    /**
     * While the finger is above the top border moving up, or below the bottom border moving down,
     * scrolls the outer scroller by 50 px and reposts itself; otherwise it stops. E.g. on a 1920
     * px tall screen the borders are 480 and 1440, so dragging down at raw Y 1500 scrolls 50 px
     * per tick.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            log("moveRawY " + moveRawY + "  mUpScrollBorder " + upScrollBorder + "  mDownScrollBorder " + downScrollBorder
                    + "  orientation  " + scrollDirection);
            int scrollPixels = 0;
            if (moveRawY < upScrollBorder && scrollDirection == -1) {
                // 向上滚动
                scrollPixels = -50;
                // Removing first keeps at most one pending copy, since updateDragImage also posts
                // this runnable on every move.
                handler.removeCallbacks(autoScrollRunnable);
                handler.postDelayed(autoScrollRunnable, 50);
            } else if (moveRawY > downScrollBorder && scrollDirection == 1) {
                scrollPixels = 50;
                handler.removeCallbacks(autoScrollRunnable);
                handler.postDelayed(autoScrollRunnable, 50);
            } else {
                handler.removeCallbacks(autoScrollRunnable);
            }
            if (scrollView != null) {
                scrollView.scrollBy(moveRawX, scrollPixels);
                if (!animating) {
                    // After a scroll the cell under the finger may have changed, so a reorder is
                    // retried.
                    animateReorder(moveX, moveY);
                }
            }
        }
    };
    private int itemHeight;

    private int itemWidth;
    /**
     * Recomputed on each draw as the grid width divided by the first child's width; animateReorder
     * uses it for row math, so it is 0 until the first draw.
     */
    private int columnCount;
    private int downScrollBorder;// 自动向下滚动的边界值
    private int upScrollBorder;// 自动向上滚动的边界值，小于此值，自动滚动
    private MainScrollView scrollView;
    /**
     * Slot under the down event, or INVALID_POSITION; the long-press runnable adopts it as the
     * drag position.
     */
    private int downPosition;
    /**
     * Set by stopDrag so a swap animation that finishes after release does not fade the target
     * cell again.
     */
    private boolean dragEnded = false;

    public MyGridView(Context context) {
        this(context, null);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        strokeStep = DensityUtil.dpToPx(context, strokeStep);
        minStrokeWidth = DensityUtil.dpToPx(context, minStrokeWidth);
        maxStrokeWidth = DensityUtil.dpToPx(context, maxStrokeWidth);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Screen size is parsed from a "width,height" string; on any failure both sizes stay 0,
        // which puts both scroll borders at 0.
        try {
            statusBarOffset = DensityUtil.getStatusBarHeight(context);
            screenHeight = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[1]);
            screenWidth = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[0]);
        } catch (Exception e) {
            log("e" + e);
        }
        // Requires the app to define color priv_main_color_bg: getIdentifier returns 0 otherwise
        // and getColor(0) throws.
        int resourceId = context.getResources().getIdentifier("priv_main_color_bg", "color", context.getPackageName());
        splitLineColor = this.getContext().getResources().getColor(resourceId);
    }

    /**
     * 测量时获取adapter和外层的滚动视图
     */
    private void initViews() {
        // On the first call only the adapter is taken; the list is fetched on a later measure, so
        // isDraggable returns false until at least two measures have run. The adapter must be an
        // AppShortcutGridAdapter or the cast throws.
        if (adapter != null) {
            if (appInfoList == null) {
                appInfoList = adapter.getAppInfoList();
            }
        } else {
            adapter = (AppShortcutGridAdapter) getAdapter();
        }

        // Outer scroller found by id main_scroller in the hosting Activity; without it
        // auto-scroll, the scroll borders and the GlobalFlags.loaded toggling are skipped.
        if (scrollView == null) {
            int id = context.getResources().getIdentifier("main_scroller", "id", context.getPackageName());
            if (id > 0) {
                scrollView = (MainScrollView) ((Activity) context).findViewById(id);
            }
        }
    }

    /**
     * 开始拖动后，根据触摸点的位置判断是否需要相互交换位置
     */
    private void animateReorder(int x, int y) {
        // Nothing happens unless the cell under the finger is valid, differs from the drag
        // position and is draggable.
        int position = pointToPosition(x, y);
        if (position != dragPosition && position != AdapterView.INVALID_POSITION) {

            if (isDraggable(position)) {
                int fromPosition = dragPosition;
                tempPosition = position;

                // Children are indexed from the first visible slot, so adapter positions are
                // shifted by getFirstVisiblePosition().
                View toView = getChildAt(tempPosition - getFirstVisiblePosition());
                final View fromView = getChildAt(fromPosition - getFirstVisiblePosition());

                // Signed number of slots crossed; positive means dragging forward, and each cell
                // from fromPosition+1 up to the target then moves one slot back. E.g. from 2 to 5
                // gives 3, animating cells 3, 4 and 5.
                int effectCount = (tempPosition - fromPosition);
                log("effectCount:" + effectCount);

                // 不足完成一次动画的位置，位置本身不变
                if (effectCount == 0)
                    return;

                // 哪些位置需要相互替换位置

                float toXDelta;
                float toYDelta;
                float fromXDelta = 0;
                float fromYDelta = 0;
                // A size divided by itself: 1.0 for a nonzero size, that is one cell width or
                // height in the RELATIVE_TO_SELF units of createTranslateAnimation.
                float fromXS = (float) itemWidth / (float) itemWidth;
                float fromYS = (float) itemHeight / (float) itemHeight;
                // Each pass animates the cell at fromPosition plus or minus i one slot toward
                // fromPosition, and updates the delta the dragged cell will use.
                for (int i = 1; i <= Math.abs(effectCount); i++) {

                    if (effectCount > 0) {
                        // A cell in the dragged cell's row moves one width left; a cell in the
                        // first column of a later row moves two widths right and one row up, e.g.
                        // with 3 columns slot 3 lands on slot 2; other cells move one width left.
                        if (((fromPosition + i) / columnCount) == (fromPosition / columnCount)) {
                            toXDelta = -fromXS;
                            if (fromYDelta == 0) {
                                toYDelta = 0;
                                fromXDelta = fromXS;
                            } else {
                                toYDelta = 0;
                            }
                        } else if ((fromPosition + i) % columnCount == 0) {
                            fromXDelta = 0;
                            toXDelta = 2 * fromXS;
                            toYDelta = -fromYS;
                            fromYDelta = fromYS;
                        } else {
                            toXDelta = -fromXS;
                            if (fromYDelta == 0) {
                                toYDelta = 0;
                                fromXDelta = fromXS;
                            } else {
                                toYDelta = 0;
                            }
                        }

                        // For a jump of exactly two slots forward, the dragged cell's own move is
                        // set to one width left and one row down.
                        if (i == 2 && effectCount == i) {
                            fromXDelta = -1;
                            fromYDelta = fromYS;
                        }
                    } else {
                        // Backward mirror: a cell in the dragged row moves one width right, a cell
                        // in the last column of an earlier row moves two widths left and one row
                        // down, and others move one width right.
                        if (fromPosition / columnCount == (fromPosition - i) / columnCount) {
                            if (fromYDelta == 0) {
                                toYDelta = 0;
                                fromXDelta = -fromXS;
                                toXDelta = fromXS;
                            } else {
                                toYDelta = 0;
                                toXDelta = fromXS;
                            }
                        } else if ((fromPosition - i + 1) % columnCount == 0) {
                            fromXDelta = 0;
                            toXDelta = -2 * fromXS;
                            fromYDelta = -fromYS;
                            toYDelta = fromYS;
                        } else {
                            if (fromYDelta == 0) {
                                toYDelta = 0;
                                fromXDelta = -fromXS;
                                toXDelta = fromXS;
                            } else {
                                toYDelta = 0;
                                toXDelta = fromXS;
                            }
                        }
                        // For a jump of exactly two slots back, the dragged cell's move is set to
                        // one width right and one row up.
                        if (i == 2 && effectCount == -i) {
                            fromXDelta = 1;
                            fromYDelta = -fromYS;

                        }
                    }

                    // 本次移动的item相对起始位置的偏移
                    int offset = effectCount > 0 ? i : -i;
                    // Both are looked up among the visible children and cast to ViewGroup, so the
                    // cells must be on screen and be ViewGroups.
                    final ViewGroup moveView = (ViewGroup) getChildAt(fromPosition + offset - getFirstVisiblePosition());
                    final ViewGroup fromViewGroup = (ViewGroup) getChildAt(fromPosition - getFirstVisiblePosition());

                    Animation animation = createTranslateAnimation(toXDelta, toYDelta);
                    moveView.startAnimation(animation);
                    // Only the cell ending at the target records the tag and builds the dragged
                    // cell's animation from the deltas left by the loop.
                    if (offset + fromPosition == tempPosition) {
                        lastAnimationTag = moveView.getAnimation().toString();
                        nextAnimation = createTranslateAnimation(fromXDelta, fromYDelta);

                    }

                    // One listener per cell animation; it is also attached to nextAnimation, and
                    // only events for the tagged animation do the follow-up work.
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                            // The dragged cell starts its move as the target cell starts, so both
                            // run together.
                            if (animation.toString().equalsIgnoreCase(lastAnimationTag)) {
                                if (nextAnimation != null) {
                                    nextAnimation.setAnimationListener(this);
                                    fromViewGroup.startAnimation(nextAnimation);
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            moveView.clearAnimation();
                            // When the tagged animation ends, the adapter moves the entry, the
                            // drag position advances, every child's fill-after offset is cleared
                            // and the grid rebinds in the new order.
                            if (animation.toString().equalsIgnoreCase(lastAnimationTag)) {
                                fromViewGroup.clearAnimation();
                                log("tempPosition  " + tempPosition + "  mDragPosition  " + fromPosition);
                                adapter.refreshList(tempPosition, fromPosition);
                                dragPosition = tempPosition;
                                animating = false;
                                fromView.setVisibility(View.VISIBLE);
                                fromView.setAlpha(1.0f);
                                // During a drag the target cell is faded to mark where the dragged
                                // item now sits; after release it keeps full opacity.
                                if (!dragEnded)
                                    toView.setAlpha(0.3f);

                                for (int k = 0; k < getChildCount(); k++) {
                                    View view = getChildAt(k);
                                    if (view != null) {
                                        view.clearAnimation();
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 将要拖动的item对应的图片显示出来
     * 
     * @param bitmap
     * @param x
     * @param y
     */
    private void showDragImage(Bitmap bitmap, int x, int y) {
        log("bitmap " + bitmap);
        // Places the window so the finger keeps its offset inside the image, e.g. raw (300, 900),
        // offset (40, 60) and a 72 px status bar give (260, 768).
        dragImageParams = new WindowManager.LayoutParams();
        dragImageParams.format = PixelFormat.TRANSLUCENT;
        dragImageParams.gravity = Gravity.LEFT | Gravity.TOP;
        dragImageParams.x = x - dragOffsetX;
        dragImageParams.y = y - dragOffsetY - statusBarOffset;
        dragImageParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragImageParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches keep reaching the grid and the drag
        // continues there.
        dragImageParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bitmap);
        WindowManager.LayoutParams imageParams = new WindowManager.LayoutParams();
        imageParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        dragImageView.setLayoutParams(imageParams);
        windowManager.addView(dragImageView, dragImageParams);
    }

    private void log(String msg) {
        if (logEnabled)
            Log.d(MyGridView.class.getSimpleName(), " MSG:  " + msg);

    }

    /*
     * 只有添加一个隐藏的应用才可拖动
     */

    private boolean isDraggable(int position) {
        // Without the list or adapter no cell can be dragged.
        if (appInfoList == null || adapter == null)
            return false;
        // 至少从 option 个即可以拖动,
        // 不能长按“+”号的item
        int option1 = position >= (adapter.needAddPriv ? 1 : 0) ? 1 : 0;
        // 不能长按“设置”的item
        int option = appInfoList.size() - 1;
        int option2 = position <= ((adapter.needAddPriv ? 1 : 0) + option) ? 1 : 0;
        // Accepts slots from the leading offset through offset plus size minus 1: with needAddPriv
        // and 5 apps, slots 1 to 5 pass and 0 is rejected; without it, 0 to 4 pass.
        if (((option1) + (option2)) == 2) {
            log("check  " + (option1 + option2));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断一个view是否在x，y坐标处
     * 
     * @param view
     * @param x
     * @param y
     * @return
     */
    private boolean isInsideView(View view, int x, int y) {
        int left = view.getLeft();
        int top = view.getTop();
        // Uses the view's frame in parent coordinates, matching the grid-relative event
        // coordinates; edges count as inside.
        if (x >= left && x <= left + view.getWidth() && y >= top && y <= top + view.getHeight()) {
            return true;
        }
        return false;
    }

    private void removeDragImage() {
        log("removeDragImage  mDragImageView : " + dragImageView);
        // Nothing to remove when the long press never produced an image.
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }

    }

    /**
     * Reached only from onTouchEvent after it checked that the floating image exists.
     */
    private void updateDragImage() {
        // 拖动图片
        dragImageParams.x = moveRawX - dragOffsetX;
        dragImageParams.y = moveRawY - dragOffsetY - statusBarOffset;

        windowManager.updateViewLayout(dragImageView, dragImageParams);
        // 开始移动
        if (!animating) {
            // Reordering is attempted only between animations; moves during an animation just move
            // the image.
            animateReorder(moveX, moveY);
        }
        // 当拖动过程中到了最底部或者最顶部时，自动下滑或者上滑
        handler.post(autoScrollRunnable);
    }

    /**
     * 拖动结束后，显示原来的View, 去除截屏 的imageview
     */
    private void stopDrag() {
        // Restores the cell at the final slot to full opacity.
        View view = getChildAt(tempPosition - getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1.0f);
            dragEnded = true;
        }
        removeDragImage();
        log("tempPosition " + tempPosition + " mDragPosition " + dragPosition + "  mFirstPosition " + firstPosition);
        // 如果拖动到同一位置则不进行
        if (tempPosition != firstPosition && tempPosition != AdapterView.INVALID_POSITION && isDraggable(tempPosition)) {
            // Grid slots are shifted down by the leading extra item so the indices match the app
            // list, e.g. grid 2 to 4 with needAddPriv becomes reorderApps(1, 3, 0).
            int from = firstPosition - (adapter.needAddPriv ? 1 : 0);
            int to = tempPosition - (adapter.needAddPriv ? 1 : 0);
            InitialData.getInstance(context).reorderApps(from, to, 0);
        }

        // Clearing this stops move handling in dispatchTouchEvent until the next down on a
        // draggable cell.
        dragItemView = null;
    }

    public Animation createTranslateAnimation(float fromX, float fromY) {
        // Deltas are fractions of the view's own size, so 1 is one cell; fillAfter holds the view
        // at its end offset until clearAnimation runs after the adapter rebinds.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
                fromX, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, fromY);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(300);
        return translateAnimation;
    }

    /**
     * 绘制分割线，最后一行未填满时补齐竖线
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // 绘制分割线
        int count = getChildCount();
        if (count > 0) {
            View view = getChildAt(0);
            if (view != null) {
                // E.g. a 1080 px grid with 360 px cells gives 3 columns; a result of 0 skips
                // drawing.
                columnCount = getWidth() / view.getWidth();
                if (columnCount == 0) {
                    return;
                }
                linePaint.setColor(splitLineColor);
                // In delete mode or while MainActivity.backKeyEnabled is set the lines thicken
                // toward the maximum; otherwise they thin to the minimum, one step per posted
                // message.
                if (MainActivity.backKeyEnabled || deleteMode) {
                    if (strokeWidth < maxStrokeWidth) {
                        strokeHandler.sendEmptyMessageDelayed(0, 10);
                    }
                } else {
                    if (strokeWidth > minStrokeWidth) {
                        strokeHandler.sendEmptyMessageDelayed(1, 10);
                    } else {
                        linePaint.setStrokeWidth(minStrokeWidth);
                        strokeWidth = minStrokeWidth;
                    }
                }
                // Row-ending cells get only a bottom line, cells in an incomplete last row only a
                // right line, others both; e.g. 3 columns and 7 children: 2 and 5 get bottom
                // lines, 6 only a right line.
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    if (child != null) {
                        if ((i + 1) % columnCount == 0) {
                            canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), linePaint);
                        } else if ((i + 1) > (count - (count % columnCount))) {
                            canvas.drawLine(child.getRight(), child.getTop(), child.getRight(), child.getBottom(), linePaint);
                        } else {
                            canvas.drawLine(child.getRight(), child.getTop(), child.getRight(), child.getBottom(), linePaint);
                            canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), linePaint);
                        }
                    }
                }

                // 如果是最后一页，继续补齐分隔线
                if ((count % columnCount) != 0) {
                    // 最后一页最后的空白数量
                    int lastSpaceCount = columnCount - (count % columnCount);
                    // Draws vertical lines across the empty slots of the last row, stepping one
                    // cell width right of the last child; 7 children in 3 columns give lines at
                    // its right edge and one width further.
                    for (int i = 0; i < lastSpaceCount; i++) {
                        View child = getChildAt(count - 1);
                        if (child != null) {
                            canvas.drawLine(child.getRight() + child.getWidth() * i, child.getTop(), child.getRight() + child.getWidth() * i, child.getBottom(), linePaint);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;
        /**
         * 阶段不为0时交给父类处理，阶段为0时自行处理拖动
         */
        if (GlobalFlags.phase != 0) {
            result = super.dispatchTouchEvent(ev);
        } else {
            // In phase 0, ACTION_DOWN is consumed without reaching GridView, moves reach
            // onTouchEvent only after a draggable cell was pressed, up goes to onTouchEvent, and
            // cancel and other actions go to super.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (scrollView != null) {
                        // GlobalFlags.loaded is raised for the gesture when the outer scroller is
                        // known and lowered on up or cancel.
                        GlobalFlags.loaded = true;
                    }
                    longPressPending = true;
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    downRawX = (int) ev.getRawX();
                    downRawY = (int) ev.getRawY();
                    startRawY = downRawY;

                    downPosition = pointToPosition(downX, downY);
                    log("create bitmap " + isDraggable(downPosition));
                    if (downPosition == AdapterView.INVALID_POSITION) {
                        break;
                    }


                    // 不能滑动“+”号或者“设置”
                    if (isDraggable(downPosition)) {
                        // 获得该位置对应的View
                        dragItemView = getChildAt(downPosition - getFirstVisiblePosition());
                        if (dragItemView == null) {
                            break;
                        }
                        // Removing first avoids two pending runs after quick successive downs.
                        handler.removeCallbacks(longPressRunnable);
                        handler.postDelayed(longPressRunnable, longPressDelay);
                        // Cell size and the finger's offset inside it are captured now for the
                        // reorder math and for placing the image.
                        itemWidth = dragItemView.getRight() - dragItemView.getLeft();
                        itemHeight = dragItemView.getBottom() - dragItemView.getTop();
                        dragOffsetY = downY - dragItemView.getTop();
                        dragOffsetX = downX - dragItemView.getLeft();
                        // 与滚屏有关
                        if (scrollView != null) {
                            // Auto-scroll starts in the top and bottom quarters of the screen
                            // height.
                            downScrollBorder = screenHeight * 3 / 4;
                            upScrollBorder = screenHeight / 4;
                        }
                        ViewGroup viewGroup = (ViewGroup) dragItemView;
                        // 为了保留下原来真实的View, 取出iamgeview区域的Bitmap信息

                        int rootId = context.getResources().getIdentifier("root_relative", "id", context.getPackageName());
                        // The drawing cache is rebuilt so the snapshot shows the current look, and
                        // copied because disabling the cache releases it.
                        if (rootId > 0) {
                            View item = viewGroup.findViewById(rootId);
                            item.destroyDrawingCache();
                            item.setDrawingCacheEnabled(true);
                            item.buildDrawingCache();
                            dragBitmap = Bitmap.createBitmap(item.getDrawingCache());
                            item.setDrawingCacheEnabled(false);
                        }

                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragItemView != null) {
                        // 如果在item移开，则删除长按事件
                        int x = (int) ev.getX();
                        int y = (int) ev.getY();
                        // Leaving the pressed cell before the delay cancels the long press, so a
                        // scroll does not become a drag.
                        if (!isInsideView(dragItemView, x, y)) {
                            if (longPressPending) {
                                handler.removeCallbacks(longPressRunnable);
                                longPressPending = false;
                            }
                        }
                        result = onTouchEvent(ev);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (scrollView != null) {
                        GlobalFlags.loaded = false;
                    }
                    longPressPending = false;
                    // Stops both runnables so no drag starts and no scroll continues after the
                    // finger lifts.
                    handler.removeCallbacks(longPressRunnable);
                    handler.removeCallbacks(autoScrollRunnable);
                    result = onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (scrollView != null) {
                        GlobalFlags.loaded = false;
                    }
                    longPressPending = false;
                    handler.removeCallbacks(longPressRunnable);
                    handler.removeCallbacks(autoScrollRunnable);
                    // Cancel does not go through this class's onTouchEvent, so an active drag is
                    // ended here.
                    if (dragging && dragItemView != null) {
                        stopDrag();
                        dragging = false;
                    }
                    result = super.dispatchTouchEvent(ev);
                    break;
                default:
                    result = super.dispatchTouchEvent(ev);
                    break;
            }
        }

        return result;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以AT_MOST的最大高度测量，让gridview的高度为全部内容的高度
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds, since its top two bits
        // carry the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
        // Runs on every measure; each lookup stops once its field is set.
        initViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;

        // Until a long press has produced the floating image, events behave as in a plain
        // GridView.
        if (!dragging || dragImageView == null) {
            result = super.onTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Phase -1 aborts mid-move: the image is removed while dragging stays true, so
                    // later events go to GridView because the image is gone.
                    if (GlobalFlags.phase == -1) {
                        handler.removeCallbacks(longPressRunnable);
                        handler.removeCallbacks(autoScrollRunnable);
                        stopDrag();
                        break;
                    }
                    if (dragItemView != null) {
                        moveX = (int) event.getX();
                        moveY = (int) event.getY();
                        moveRawX = (int) event.getRawX();
                        moveRawY = (int) event.getRawY();

                        int smoothness = 2;
                        // Moves of 2 px or less from the down point are ignored; direction comes
                        // from raw Y against the down point, not from the previous move.
                        if (Math.abs(moveX - downX) > smoothness || Math.abs(moveY - downY) > smoothness) {
                            if (moveRawY - startRawY > 0) {
                                scrollDirection = 1;

                            } else {
                                scrollDirection = -1;

                            }
                            updateDragImage();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    log("ACTION_UP........" + dragItemView);
                    // Release ends the drag and saves the move through stopDrag.
                    if (dragItemView != null) {
                        stopDrag();
                        dragging = false;
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Delete mode makes the separators thicken from the next draw.
     */
    public void setDeleState(boolean deleteEnabled) {
        deleteMode = deleteEnabled;
    }

    /**
     * Replaces the resource color from the next draw.
     */
    public void setSpliteLineColor(int color) {
        splitLineColor = color;
    }

}
