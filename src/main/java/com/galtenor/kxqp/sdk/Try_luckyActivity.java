/*
 * Shows a "try your luck" screen with a ShuffleView as its content view. Balloons fly while an ad
 * is awaited, and an inflated layout (rootView) is later laid over them. onCreate builds the
 * ShuffleView and then runs initViews, which binds views by resource name, and startLoading, which
 * starts the balloons and shows the failure layout after 15 s if adLoaded is still false.
 * eventHandler maps message codes 1 to 5 to stop, reset, fail, ad-click and close actions. A
 * horizontal swipe either snaps the layouts back or slides them off and closes the screen.
 * onResume rebuilds the view and reloads when the failure layout is showing or an hour has passed
 * since lastTimestamp.
 */
package com.galtenor.kxqp.sdk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.Versioning;

public class Try_luckyActivity extends Activity {

    private ShuffleView shuffleView;
    private int screenWidth;
    /**
     * X position, in view pixels, recorded at ACTION_DOWN; drag offsets are measured from it.
     */
    private int touchDownX;
    private int touchDeltaX;

    private String packageName;
    private RelativeLayout adShowLayout;
    private ImageView adImage;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adContent;
    private ImageView adDownloadButton;
    private TextView adMark;
    private LinearLayout failLayout;
    ViewGroup nativeAdView;
    private Context context;
    View rootView;
    private RelativeLayout adDetailsLayout;
    private ImageView failBalloon;
    private RelativeLayout hintLayout;
    /**
     * Read by the 15-second timeout and reset to false on reload in onResume.
     */
    private boolean adLoaded = false;
    private boolean skipResume = false;
    /**
     * Zero disables the one-hour reload check in onResume.
     */
    private long lastTimestamp = 0;
    private MyRelativeLayout luckyLayout;
    private boolean stopped = false;
    private boolean pendingClose = false;
    private int screenHeight;
    /**
     * The resting horizontal padding of failLayout, read from adShowLayout's left padding in
     * initViews.
     */
    private int basePadding;
    private int childViewId;

    /**
     * dispatchMessage is overridden instead of handleMessage, so every message goes through this
     * switch, and a Runnable posted to this handler would not run.
     */
    Handler eventHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Failure: stops the balloons, lays rootView over them and shows only the failure
                // layout.
                case 1:
                    shuffleView.stopShuffle();
                    resetShuffleView(context);
                    failLayout.setVisibility(View.VISIBLE);
                    adImage.setVisibility(View.GONE);
                    hintLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    shuffleView.stopShuffle();
                    resetShuffleView(context);
                    break;
                case 3:
                    failLayout.setVisibility(View.GONE);
                    shuffleView.stopShuffle();
                    resetShuffleView(context);
                    break;
                // Sent 500 ms after a right swipe: detaches rootView, triggers adShowLayout's
                // click handling and closes.
                case 4:
                    shuffleView.removeView(rootView);
                    if(adShowLayout!=null){
                        adShowLayout.performClick();
                    }
                    finish();
                    break;
                // Sent 500 ms after a left swipe: closes without a click.
                case 5:
                    finish();
                    break;
            }
        }
    };

    /**
     * The native ad layout is inflated but not attached here. The timeout handler is created on
     * the calling thread, which is the main thread from onCreate or onResume, and repeats case 1
     * if no ad has loaded after 15 s.
     */
    private void startLoading(){
        int id = context.getResources().getIdentifier("tryluck_fb_native",
                "layout", packageName);
        nativeAdView = (ViewGroup) LayoutInflater.from(context).inflate(id,
                null);
        shuffleView.startShuffle();
        new Handler()
                .postDelayed(
                        new Runnable() {
                            public void run() {
                                if (!adLoaded) {
                                    shuffleView.stopShuffle();
                                    resetShuffleView(context);
                                    failLayout.setVisibility(View.VISIBLE);
                                    adImage.setVisibility(View.GONE);
                                    hintLayout.setVisibility(View.GONE);
                                }
                            }
                        }, 15000);
    }

    /**
     * Shifts content sideways by giving the left padding the drag offset and the right padding its
     * negation; for example, a 120 px drag right gives 120 and -120, and failLayout adds
     * basePadding to both sides.
     */
    private void applyOffset(int offset){
        luckyLayout.setPadding(offset, luckyLayout.getPaddingTop(), -offset, luckyLayout.getPaddingBottom());
        failLayout.setPadding(basePadding+offset, failLayout.getPaddingTop(), -offset+basePadding, failLayout.getPaddingBottom());
    }

    /**
     * Type 1 restores resting padding (snap back). Type 2 slides both layouts one screen width in
     * the drag's direction over 300 ms, then sends 4 for a right swipe or 5 for a left one after
     * 500 ms, so the message arrives after the slide ends.
     */
    private void animateSwipe(int animationType, final int value) {
        switch (animationType) {
            case 1:
                luckyLayout.setPadding(0, luckyLayout.getPaddingTop(), 0, luckyLayout.getPaddingBottom());
                failLayout.setPadding(basePadding, failLayout.getPaddingTop(), basePadding, failLayout.getPaddingBottom());
                break;
            case 2:
                int offset;
                if (value > 0) {
                    offset = screenWidth;
                } else {
                    offset = -screenWidth;
                }
                ObjectAnimator objectAnimator1 = new ObjectAnimator();
                objectAnimator1 = objectAnimator1.ofFloat(luckyLayout, "translationX", 0,
                        offset);
                objectAnimator1.setDuration(300);
                objectAnimator1.setInterpolator(new AccelerateInterpolator());
                objectAnimator1.start();

                ObjectAnimator objectAnimator = new ObjectAnimator();
                objectAnimator = objectAnimator.ofFloat(failLayout, "translationX", 0,
                        offset);
                objectAnimator.setDuration(300);
                objectAnimator.setInterpolator(new AccelerateInterpolator());
                objectAnimator.start();

                eventHandler.sendEmptyMessageDelayed(value > 0?4:5, 500);
                break;
        }
    }

    /**
     * Re-adds rootView as the last child, which draws above views added earlier and replays the
     * scale-in; removeView does nothing if rootView is not attached yet, as on the first call.
     */
    private void resetShuffleView(Context context) {
        shuffleView.removeView(rootView);
        addFullScreenView(context, rootView);
    }

    /**
     * Sizes the view to the full display and refreshes screenWidth and screenHeight, which the
     * swipe threshold uses.
     */
    @SuppressLint("NewApi")
    private void addFullScreenView(final Context context, View view) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outmetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outmetrics);
        screenWidth = outmetrics.widthPixels;
        screenHeight = outmetrics.heightPixels;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth,
                screenHeight);
        lp.setMargins(0, 0, 0, 0);
        shuffleView.addView(view, lp);
        ObjectAnimator animatorX = new ObjectAnimator();
        // scaleY from 0 to 1 around the default center pivot makes the layout unfold vertically
        // from its middle over 1 s.
        animatorX = animatorX.ofFloat(view, "scaleY", 0, 1);
        animatorX.setDuration(1000);
        animatorX.setInterpolator(new AccelerateInterpolator());
        animatorX.start();
    }

    /**
     * The delta is measured from the down position rather than the previous move, so the offset
     * follows the total drag.
     */
    private void onTouchMove(MotionEvent event) {
        int touchMoveX = (int) event.getX();
        touchDeltaX = touchMoveX - touchDownX;
        applyOffset(touchDeltaX);
    }

    /**
     * Every id is resolved by name; a missing name gives id 0, and findViewById returns null,
     * which would fail at the first use such as getPaddingLeft.
     */
    private void initViews() {
        rootView = null;
        int layoutId = context.getResources().getIdentifier("ly_trylucky_layout",
                "layout", context.getPackageName());
        rootView = LayoutInflater.from(context).inflate(layoutId, null);
        int id = context.getResources()
                .getIdentifier("lucky_ad_img", "id", packageName);
        adImage = (ImageView) rootView.findViewById(id);
        id = context.getResources()
                .getIdentifier("lucky_ad_icon", "id", packageName);
        adIcon = (ImageView) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("lucky_ad_title", "id", packageName);
        adTitle = (TextView) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("lucky_ad_content", "id", packageName);
        adContent = (TextView) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("lucky_ad_show_rl", "id", packageName);
        adShowLayout = (RelativeLayout) rootView.findViewById(id);
        basePadding = adShowLayout.getPaddingLeft();

        id = context.getResources()
                .getIdentifier("lucky_ad_download_above", "id", packageName);
        adDownloadButton = (ImageView) rootView.findViewById(id);
        Versioning.setBackgroundDrawable(context.getResources()
                .getIdentifier("ads_go", "drawable", packageName), adDownloadButton, context);

        id = context.getResources().getIdentifier("lucky_ad_mark", "id",
                packageName);
        adMark = (TextView) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("ad_details_Rl", "id", packageName);
        adDetailsLayout = (RelativeLayout) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("lucky_ad_fail", "id", packageName);
        failLayout = (LinearLayout) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("lucky_ad_fail_Balloon", "id", packageName);
        failBalloon = (ImageView) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("hint_text_rl", "id", packageName);
        hintLayout = (RelativeLayout) rootView.findViewById(id);

        id = context.getResources()
                .getIdentifier("tryluck_myrelativelayout", "id", packageName);
        luckyLayout = (MyRelativeLayout) rootView.findViewById(id);
        // luckyLayout receives the ad container and this activity; the failure balloon below
        // closes the screen when tapped.
        luckyLayout.setView(adShowLayout);
        luckyLayout.setActivity(this);
        childViewId = getResources().getIdentifier("chirldview",
                "id", packageName);
        Versioning.setBackgroundDrawable(context.getResources().
                getIdentifier("shuffle_no_network", "drawable", packageName), failBalloon, context);
        failBalloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        adjustLayoutParams();
    }

    /**
     * The ad image height is half the screen width (2:1); for example, 1080 px wide gives 540 px.
     * The hint layout is 50 dp taller and inset 10 dp on each side.
     */
    private void adjustLayoutParams() {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outmetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outmetrics);
        float density = outmetrics.density;
        int width = outmetrics.widthPixels;
        int w, h;
        w = width;
        h = w * 600 / 1200;
        if (adImage != null) {
            RelativeLayout.LayoutParams lpa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, h);
            adImage.setLayoutParams(lpa);
        }
        if (hintLayout != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (h + 50 * density));
            lp.leftMargin = (int) (10 * density);
            lp.rightMargin = (int) (10 * density);
            hintLayout.setLayoutParams(lp);
        }
    }

    /**
     * Passing 0 and 0 right after finish turns off the closing transition animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and packageName must be set before initViews and startLoading, which both read
        // them.
        context = Try_luckyActivity.this;
        packageName = getPackageName();
        shuffleView = new ShuffleView(this);
        shuffleView
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 00 gives the ShuffleView a fully transparent background.
        shuffleView.setBackgroundColor(Color.parseColor("#00ffffff"));
        setContentView(shuffleView);

        initViews();

        startLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        // Reloads when the failure layout is visible or at least an hour has passed since a
        // nonzero lastTimestamp, unless skipResume is set.
        if (((failLayout != null
                && failLayout.getVisibility() == View.VISIBLE)
                || (lastTimestamp != 0 && (Math.abs(System.currentTimeMillis()
                - lastTimestamp) >= 60 * 60 * 1000))) && !skipResume) {
            // The old ShuffleView is detached from its parent before a fresh one replaces it as
            // the content view.
            if (shuffleView.getParent() != null
                    && ((shuffleView.getParent()) instanceof ViewGroup)) {
                ((ViewGroup) shuffleView.getParent())
                        .removeView(shuffleView);
            }
            shuffleView.removeView(rootView);
            shuffleView = new ShuffleView(this);
            shuffleView
                    .setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            shuffleView.setBackgroundColor(Color
                    .parseColor("#00ffffff"));
            setContentView(shuffleView);
            failLayout.setVisibility(View.GONE);
            shuffleView.removeView(rootView);
            // Resetting adLoaded before startLoading lets the new 15-second timeout show the
            // failure layout again.
            adLoaded = false;
            startLoading();
        } else if (pendingClose && adShowLayout != null) {
            // A pending close only clears the flag here.
            pendingClose = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Swipes are ignored while balloons are shuffling. The threshold is a quarter of screenWidth;
     * for example, with 1080 px it is 270, so 300 slides off, 200 snaps back and exactly 270 does
     * neither, leaving the drag offset in place.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = (int) event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!shuffleView.isShuffling()) {
                    onTouchMove(event);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (!shuffleView.isShuffling()) {
                    int touchUpX = (int) event.getX();
                    if (Math.abs(touchUpX - touchDownX) > screenWidth / 4) {
                        animateSwipe(2, touchUpX - touchDownX);
                    } else if (Math.abs(touchUpX - touchDownX) < screenWidth / 4) {
                        animateSwipe(1, touchUpX - touchDownX);
                    }
                }
                break;
            }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
