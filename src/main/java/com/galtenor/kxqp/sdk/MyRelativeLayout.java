/*
 * A RelativeLayout that turns a horizontal swipe into a dismiss gesture. While a finger moves, the
 * content shifts by opposite left and right padding. On release, a drag longer than a quarter of
 * the screen width slides the whole view off screen in that direction, and a shorter one restores
 * zero padding. 500 ms after a slide, message 1 (rightward) clicks the view given to setView,
 * while message 2 (leftward) skips the click. Both hide the hint view and finish the activity when
 * those are set.
 */
package com.galtenor.kxqp.sdk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.galtenor.kxqp.util.DensityUtil;

@TargetApi(11)
public class MyRelativeLayout extends RelativeLayout {
    /**
     * X of the last ACTION_DOWN; dragContent and ACTION_UP subtract it to get the drag offset.
     */
    int touchDownX = 0;
    private View clickTarget;
    private int screenWidth;
    private int screenHeight;
    private int touchSlop;
    private Activity activity;
    private View hintView;
    private Context context;
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (clickTarget != null) {
                        clickTarget.performClick();
                    }
                    if (hintView != null) {
                        hintView.setVisibility(View.GONE);
                    }
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
                case 2:

                    if (activity != null) {
                        activity.finish();
                    }

                    if (hintView != null) {
                        hintView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public MyRelativeLayout(Context context) {
        super(context);
        this.context = context;
        initScreenSize();
        touchSlop = getTouchSlop();
    }

    /**
     * This constructor leaves touchSlop at 0, so the interception threshold falls to the 5 dp
     * margin alone.
     */
    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScreenSize();
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initScreenSize();
        touchSlop = getTouchSlop();
    }

    /**
     * Read once at construction, so a later rotation does not change the quarter-width threshold.
     */
    private void initScreenSize() {
        WindowManager wm = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    private void slideOrReset(int type, int offset) {
        switch (type) {
            case 1:// reset
                setPadding(0, 0, 0, 0);
            break;
            case 2:// slide
                int distance = 0;
                if (offset > 0) {
                    distance = screenWidth;
                } else {
                    distance = -screenWidth;
                }
                ObjectAnimator animatorX = new ObjectAnimator();
                animatorX = ObjectAnimator.ofFloat(this, "translationX", new float[] {
                        0, distance
                });
                animatorX.setDuration(300);
                animatorX.setInterpolator(new AccelerateInterpolator());
                animatorX.start();
                handler.sendEmptyMessageDelayed(offset > 0 ? 1 : 2, 500);
                break;
            default:
                break;
        }
    }

    private void dragContent(MotionEvent event) {
        int moveX = (int) event.getX();
        // Example: down at 100 and move at 160 give padding 60 on the left and -60 on the right,
        // shifting the content 60 px right at the same width.
        int padding = moveX - touchDownX;
        setPadding(padding, 0, -padding, 0);
    }

    private int getTouchSlop() {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        return configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        int moveX = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) ev.getX();
            break;
            case MotionEvent.ACTION_MOVE:
                dragContent(ev);
            break;
            case MotionEvent.ACTION_UP:
                moveX = (int) ev.getX();
                // On a 1080 px screen the threshold is 270. A drag of exactly 270 matches neither
                // branch, so the padding from the drag stays.
                if (Math.abs(moveX - touchDownX) > screenWidth / 4) {
                    slideOrReset(2, moveX - touchDownX);
                } else if (Math.abs(moveX - touchDownX) < screenWidth / 4) {
                    slideOrReset(1, moveX - touchDownX);
                }

                // Returns true only on ACTION_UP and only past touch slop plus 5 dp, so a short
                // release still reaches the children as a tap.
                if (Math.abs(moveX - touchDownX) > touchSlop + DensityUtil.dip2px(this.context, 5.0F)) {
                    intercept = true;
                }
            break;
        }
        return intercept;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setHintView(View view) {
        hintView = view;
    }

    public void setView(View view) {
        clickTarget = view;
    }
}
