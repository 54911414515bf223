/*
 * Runs a first-launch guide. When the nav flag in the preferences is unset, onCreate inflates the
 * nav_main layout, resolves views and drawables by name through ResourceHelper and getIdentifier,
 * and attaches a paging adapter and a page listener. Once the window gets focus,
 * setupPageAnimations registers scroll-driven effects on the pager, which needs measured view
 * widths, and a Handler moves from page 0 to page 1 after a pause. The listener reveals the
 * later-page views on the first scroll and hides or shows the explore button around page maxPage.
 * A click on that button opens StartActivity and sets the flag, so the guide is skipped next time.
 */
package com.galtenor.kxqp.swipe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.StartActivity;
import com.mywowo.pager.WoWoViewPager;
import com.mywowo.pager.WoWoViewPagerAdapter;
import com.mywowo.pager.a.af;
import com.mywowo.pager.b;
import com.mywowo.pager.c;
import com.mywowo.pager.e;

public class NavActivity2 extends FragmentActivity {

    private static int hasExtraPages;
    Context context;

    private WoWoViewPager viewPager;
    private WoWoViewPagerAdapter pagerAdapter;
    /**
     * Becomes true at the first scroll-state change and then stays true; until then
     * onWindowFocusChanged keeps re-running setupPageAnimations and the listed later-page views
     * keep their layout visibility.
     */
    private boolean viewsShown = false;

    private int screenWidth;
    private int screenHeight;

    private ImageView phoneImage;
    private ImageView workAccountImage;
    private ImageView computerPaperImage;
    private ImageView phone2Image;
    private ImageView cupConchImage;
    private View bgView1, bgView2;
    /*
     * Resource id of the view or drawable currently being looked up by name
     */
    private int resId;

    /**
     * Easing and reverse are passed unchanged to every effect built in setupPageAnimations, so
     * changing them changes all pages at once.
     */
    private af easing = af.EaseInSine;
    private boolean reverse = false;
    private long startDelay = 100;
    private long animDuration = 600;

    /**
     * Scratch value reused by several blocks in setupPageAnimations; each block that reads it
     * assigns it first, so no value carries over between views.
     */
    private float offset;
    private SharedPreferences prefs;
    private ImageView bookPenImage;
    private ImageView flowerImage;
    private ImageView lifeAccountImage;
    private ImageView surfBoardImage;
    private TextView exploreButton;
    private ImageView deviceImage;
    private ImageView deviceFsImage;
    private View bgView4;
    private ImageView pageFiveImage;
    private ImageView pageSixImage;
    private ImageView maskImage;
    private View titleBar4;
    /**
     * Index of the page on which the explore button is shown; the listener compares both the
     * scroll position and the current item against it.
     */
    private final int maxPage = 2;
    /**
     * True from the start of the hide animation until its end, or until the button is shown again,
     * so onPageScrolled, which is called on every scroll frame, does not restart the hide
     * animation each frame.
     */
    private boolean exploreAnimating = false;

    private void initPageListener() {
        // Clears any earlier listener before the new one is set, so only one listener drives the
        // button and the auto-advance timer.
        viewPager.setOnPageChangeListener(null);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(
                    int arg0, float arg1, int arg2) {

                // arg0 is the left page under the scroll. Dragging from page 2 toward page 1 makes
                // it 1 at once, so a visible button starts hiding as soon as a drag away from the
                // last page begins.
                if (exploreAnimating == false && arg0 != maxPage
                        && exploreButton != null
                        && exploreButton.getVisibility() == View.VISIBLE) {
                    // The hide animation is loaded once on first need and then reused; its
                    // listener sets the button GONE at the end, so the visibility check above
                    // stops any further triggers.
                    if (exploreHideAnim == null) {
                        int animId = getResources().getIdentifier("bottom_ok_out", "anim",
                                getPackageName());
                        exploreHideAnim = AnimationUtils
                                .loadAnimation(exploreButton.getContext(),
                                        animId);
                        exploreHideAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation arg0) {
                                exploreAnimating = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                exploreButton.setVisibility(View.GONE);
                                exploreAnimating = false;
                            }
                        });
                    }
                    exploreButton.startAnimation(exploreHideAnim);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Runs once, on the first scroll-state change of any kind, making the listed views
                // visible; after that, viewsShown also stops onWindowFocusChanged from rebuilding
                // the animations.
                if (!viewsShown) {
                    viewsShown = true;
                    bgView2.setVisibility(View.VISIBLE);
                    bgView4.setVisibility(View.VISIBLE);
                    lifeAccountImage.setVisibility(View.VISIBLE);
                    cupConchImage.setVisibility(View.VISIBLE);
                    surfBoardImage.setVisibility(View.VISIBLE);
                    deviceImage.setVisibility(View.VISIBLE);
                    titleBar4.setVisibility(View.VISIBLE);
                    flowerImage.setVisibility(View.VISIBLE);
                }
                // State 0 is ViewPager's idle state. Coming to rest on page 0 restarts the 1500 ms
                // auto-advance, and removeMessages first keeps at most one advance pending.
                if (viewPager.getCurrentItem() == 0 && arg0 == 0) {
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 1500);
                    if (lifeAccountImage == null) {
                        lifeAccountImage.setAlpha(0f);
                    }
                }
                // Idle on the last page: unless an exit is pending, a hidden button is made
                // visible and plays the show animation loaded in onCreate. exploreAnimating is
                // cleared so a later scroll can hide it again, and pendingExit is reset on every
                // arrival here.
                if (viewPager.getCurrentItem() == maxPage && arg0 == 0) {
                    if (pendingExit) {
                        resetExploreState();
                    } else {
                        if (exploreButton != null
                                && exploreButton.getVisibility() != View.VISIBLE) {
                            exploreButton.setVisibility(View.VISIBLE);
                            exploreAnimating = false;
                            exploreButton.startAnimation(exploreShowAnim);
                        }
                    }
                    pendingExit = false;
                } else if (viewPager.getCurrentItem() != maxPage && arg0 == 2 && !pendingExit) {
                    onReachLastPage();
                }
            }
        });
    }

    private void onReachLastPage() {
        if (hasExtraPages != 0) {

        }
    }

    private void initBackgrounds() {
        // Screen size is kept in fields; setupPageAnimations uses screenWidth as the slide
        // distance for full-page moves.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // 背景1
        if (0 != (resId = ResourceHelper.getViewId(context, "bg1"))) {
            bgView1 = findViewById(resId);
            if (0 != (resId = context.getResources().getIdentifier("p1_1_bg",
                    "drawable", context.getPackageName()))) {
                Versioning.setBackgroundDrawable(resId, bgView1, context);
            }
        }

        // 背景2
        if (0 != (resId = ResourceHelper.getViewId(context, "bg2"))) {
            bgView2 = findViewById(resId);
            if (0 != (resId = context.getResources().getIdentifier("p1_2_bg",
                    "drawable", context.getPackageName()))) {
                Versioning.setBackgroundDrawable(resId, bgView2, context);
            }
        }

        // 书笔
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_1_bookpen"))) {
            bookPenImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_1_bookpen",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, bookPenImage, context);
        }

        // 手机
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_phone"))) {
            phoneImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_phone",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, phoneImage, context);
        }

        // 工作账户
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_1_workaccount"))) {
            workAccountImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_1_workaccount",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, workAccountImage, context);
        }

        // 花
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_2_flower"))) {
            flowerImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_2_flower",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, flowerImage, context);
        }

        // 电脑、报纸
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_1_computerpaper"))) {
            computerPaperImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_1_computerpaper",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, computerPaperImage, context);
        }

        // 冲浪板
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_2_surf_board"))) {
            surfBoardImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_2_surf_board",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, surfBoardImage, context);
        }

        // 手机 反面
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_phone2"))) {
            // The reverse side reuses the p1_phone drawable rather than one under its own name.
            phone2Image = (ImageView) findViewById(resId);

            resId = context.getResources().getIdentifier("p1_phone",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, phone2Image, context);
        }
        // 生活账户
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_2_lifeaccount"))) {
            lifeAccountImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_2_lifeaccount",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, lifeAccountImage, context);
        }

        // 杯子、海螺
        if (0 != (resId = ResourceHelper.getViewId(context, "p1_2_cupconch"))) {
            cupConchImage = (ImageView) findViewById(resId);
            resId = context.getResources().getIdentifier("p1_2_cupconch",
                    "drawable", context.getPackageName());
            Versioning.setBackgroundDrawable(resId, cupConchImage, context);
        }

        // Later-page views are resolved here, so their fields are set before onCreate attaches the
        // page listener that makes them visible.
        initLateViews();
    }

    // Method to set Up the animations for all our views
    private void setupPageAnimations() {
        // Returns without work when onCreate skipped setup because the nav flag was already set,
        // since the pager is then null. Otherwise every image field is dereferenced, so each
        // lookup in initBackgrounds and initLateViews must have found its view.
        if (viewPager != null) {

            // Background 1 (fades out on the first page)
            b bgAnimations = new b(bgView1);
            bgAnimations.a(new c(
                    0, 0, 1, 1, 0, easing, reverse));
            viewPager.a(bgAnimations);

            // Book & Pen image (slides off to the left)
            b bookPenAnimations = new b(
                    bookPenImage);
            // Widths come from laid-out views, and getWidth returns 0 before layout, which is why
            // this method is called from onWindowFocusChanged and not from onCreate.
            bookPenAnimations.a(new e(0, 0, 1, 0, 0, -bookPenImage
                    .getWidth(), 0, easing, reverse));
            viewPager.a(bookPenAnimations);

            // Computer and paper image
            b computerPaperAnimations = new b(
                    computerPaperImage);
            offset = computerPaperImage.getWidth() - screenWidth;
            computerPaperAnimations.a(new e(0, 0, 1, 0, 0,
                    -screenWidth, 0, easing, reverse));
            viewPager.a(computerPaperAnimations);

            // Phone image
            b phoneAnimations = new b(
                    phoneImage);
            phoneAnimations.a(new e(0, 0, 1, 0, 0, 0, 0,
                    easing, reverse));
            phoneAnimations.a(new e(1, 0, 1, 0, 0, -screenWidth, 0,
                    easing, reverse));
            viewPager.a(phoneAnimations);

            // Work account image
            b workAccountAnimations = new b(
                    workAccountImage);
            workAccountAnimations.a(new c(0, 0, 0, 1, 0,
                    easing, reverse));
            workAccountAnimations.a(new c(0, 0.85f, 1, 1, 0,
                    easing, reverse));
            workAccountAnimations.a(new c(1, 0, 1, 0, 0,
                    easing, reverse));
            viewPager.a(workAccountAnimations);

            // The first title is looked up by name here instead of being kept in a field.
            b page1 = new b(
                    findViewById(ResourceHelper.getViewId(context, "ll_title1")));
            page1.a(new e(1, 0, 1, 0, 0, -screenWidth, 0,
                    easing, reverse));
            page1.a(new e(0, 0, 0, 0, 0, 0, 0, easing, reverse));
            viewPager.a(page1);

            // bg2
            b bgview2 = new b(bgView2);
            bgview2.a(new c(0, 0, 1, 0, 1, easing,
                    reverse));
            bgview2.a(new e(1, 0, 1, 0, 0, -screenWidth, 0,
                    easing, reverse));
            viewPager.a(bgview2);
            // 杯子、海螺
            b cupconch = new b(
                    cupConchImage);
            // Example: on a 1080 px wide screen, offset becomes -1080 for the three cup-and-conch
            // effects.
            offset = screenWidth;
            offset = -offset;
            cupconch.a(new e(0, 0, 0, offset, 0, 0, 0,
                    easing, reverse));
            cupconch.a(new e(0, 0, 1, offset, 0, -offset, 0,
                    easing, reverse));
            cupconch.a(new e(1, 0, 1, 0, 0, offset, 0,
                    easing, reverse));
            viewPager.a(cupconch);

            // 花
            b flower = new b(
                    flowerImage);
            // Example: a 200 px wide flower with a 40 px flower_ml dimension gives an offset of
            // 240, used both negated and positive below.
            offset = flowerImage.getWidth() + ResourceHelper.getDimension(context, "flower_ml");
            flower.a(new e(0, 0, 0, -offset, 0, 0, 0,
                    easing, reverse));
            flower.a(new e(0, 0, 1, -offset, 0, offset, 0,
                    easing, reverse));
            flower.a(new e(1, 0, 1, 0, 0, -screenWidth, 0,
                    easing, reverse));
            viewPager.a(flower);

            // 生活账户
            b lifeAccountAnimations = new b(
                    lifeAccountImage);
            lifeAccountAnimations.a(new e(1, 0, 1, 0, 0, -screenWidth, 0,
                    easing, reverse));
            lifeAccountAnimations.a(new e(0, 0, 1, 0, 0, 0, 0, easing, reverse));
            viewPager.a(lifeAccountAnimations);

            // 冲浪板
            b surfBoard = new b(
                    surfBoardImage);
            surfBoard.a(new e(0, 0, 0, -surfBoardImage
                    .getWidth(), 0, 0, 0, easing, reverse));
            surfBoard.a(new e(0, 0, 1, -surfBoardImage
                    .getWidth(), 0, surfBoardImage.getWidth(), 0, easing,
                    reverse));
            surfBoard.a(new e(1, 0, 1, 0, 0, -screenWidth, 0,
                    easing, reverse));
            viewPager.a(surfBoard);

            // bg4
            b bgview4 = new b(bgView4);
            bgview4.a(new e(0, 0, 0, screenWidth, 0, 0,
                    0, easing, reverse));
            bgview4.a(new e(1, 0, 1, screenWidth, 0, -screenWidth,
                    0, easing, reverse));
            viewPager.a(bgview4);

            // These five views are used only when hasExtraPages is non-zero.
            if (hasExtraPages != 0) {
                b device = new b(
                        deviceImage);
                device.a(new e(0, 0, 0, screenWidth,
                        0, 0, 0, easing, reverse));
                device.a(new e(1, 0, 1, screenWidth,
                        0, -screenWidth, 0, easing, reverse));
                viewPager.a(device);

                b deviceFs = new b(
                        deviceFsImage);
                deviceFs.a(new e(0, 0, 0, screenWidth, 0, 0, 0,
                        easing, reverse));
                deviceFs.a(new e(1, 0, 1, screenWidth, 0,
                        -screenWidth, 0, easing, reverse));
                viewPager.a(deviceFs);

                b devicePlant5 = new b(
                        pageFiveImage);
                devicePlant5.a(new e(0, 0, 0, screenWidth, 0, 0, 0,
                        easing, reverse));
                devicePlant5.a(new e(1, 0, 1, screenWidth, 0,
                        -screenWidth, 0, easing, reverse));

                viewPager.a(devicePlant5);

                b devicePlant6 = new b(
                        pageSixImage);
                devicePlant6.a(new e(0, 0, 0, screenWidth, 0, 0, 0,
                        easing, reverse));
                devicePlant6.a(new e(1, 0, 1, screenWidth, 0,
                        -screenWidth, 0, easing, reverse));
                viewPager.a(devicePlant6);

                b deviceMask = new b(
                        maskImage);
                deviceMask.a(new e(0, 0, 0, screenWidth, 0, 0, 0,
                        easing, reverse));
                deviceMask.a(new e(1, 0, 1, screenWidth, 0,
                        -screenWidth, 0, easing, reverse));
                viewPager.a(deviceMask);
            }

            b deviceDesc = new b(
                    titleBar4);
            // Both halves use integer division before widening to float: a 401 px title on a 1080
            // px screen gives 200 + 540 = 740 as the offset.
            float tHalf = titleBar4.getWidth() / 2;
            float dHalf = screenWidth / 2;
            offset = tHalf + dHalf;
            deviceDesc.a(new e(1, 0, 1, offset, 0, -offset, 0,
                    easing, reverse));
            deviceDesc.a(new e(0, 0, 0, offset, 0, 0, 0,
                    easing, reverse));
            viewPager.a(deviceDesc);
        }
    }

    private void goToStartActivity() {
        // Explicit component in this package, with the NEW_TASK flag and a from=nav extra.
        Intent start = new Intent();
        start.setComponent(new ComponentName(this,
                StartActivity.class));
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start.putExtra("from", "nav");
        startActivity(start);
        // commit writes synchronously before finish, so the next onCreate sees nav=true and skips
        // the guide setup.
        prefs.edit().putBoolean("nav", true).commit();
        finish();
    }

    private void initLateViews() {
        // The page-four background uses the bg3 drawable and, like the first two backgrounds, is
        // set only when both ids resolve.
        if (0 != (resId = ResourceHelper.getViewId(context, "bg4"))) {
            bgView4 = findViewById(resId);
            if (0 != (resId = context.getResources().getIdentifier("bg3",
                    "drawable", context.getPackageName()))) {
                Versioning.setBackgroundDrawable(resId, bgView4, context);
            }
        }
        if (0 != (resId = ResourceHelper.getViewId(context, "p4_device"))) {
            deviceImage = (ImageView) findViewById(resId);
            if (hasExtraPages != 0) {
                deviceImage.setImageBitmap(ResourceHelper.getBitmap(context, "p4_device_fs"));
            } else {
                deviceImage.setImageBitmap(ResourceHelper.getBitmap(context, "p4_device_fs"));
            }
        }
        if (0 != (resId = ResourceHelper.getViewId(context, "mask"))) {
            maskImage = (ImageView) findViewById(resId);
            maskImage.setImageBitmap(ResourceHelper.getBitmap(context, "mask"));

        }

        resId = ResourceHelper.getViewId(context, "iv_slide");
        titleBar4 = findViewById(ResourceHelper.getViewId(context, "ll_title4"));
    }

    /**
     * Message 0 advances from page 0 to page 1 only if the pager is still on page 0, so a user who
     * has already swiped is not moved. onWindowFocusChanged posts it after 1000 ms, and the
     * idle-on-page-0 case after 1500 ms.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (viewPager != null && viewPager.getCurrentItem() == 0) {
                        viewPager.setCurrentItem(1);
                    }
                    break;
                case 4:
                    finish();
                default:
                    break;
            }
        }
    };

    private boolean started = false;

    /**
     * Checked when the pager comes to rest on the last page and reset to false there; while it is
     * true, settling on another page does not call onReachLastPage.
     */
    private boolean pendingExit;
    private Animation exploreHideAnim;
    private Animation exploreShowAnim;

    void resetExploreState() {
        if (hasExtraPages != 0) {
        }
    }

    long exploreDelay = 350;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = NavActivity2.this;
        setContentView(ResourceHelper.getLayoutId(context, "nav_main"));
        // On API 11 and above the file is opened with MODE_MULTI_PROCESS, so writes made by
        // another process are seen; older releases use MODE_PRIVATE.
        prefs = getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // Setup runs only until goToStartActivity sets the nav flag; once it is set, no view is
        // resolved and the pager stays null.
        if (!prefs.getBoolean("nav", false)) {
            // The intent's banner style, -1 when absent, is copied into global_config only when it
            // differs from the stored value, which avoids a write on every launch.
            int defBannerStyle = getIntent().getIntExtra("defBannerStyle", -1);
            SharedPreferences configPrefs = getSharedPreferences("global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            int existedBannerStyle = configPrefs.getInt("defBannerStyle", -1);
            if (defBannerStyle != existedBannerStyle) {
                configPrefs.edit().putInt("defBannerStyle", defBannerStyle).commit();
            }
            Typeface tf = ResourceHelper.getPrimaryTypeface(context);
            // Texts tx11 to tx41 get the primary typeface and tx12 to tx42 the secondary one; ids
            // that don't resolve are skipped.
            for (int i = 1; i <= 4; i++) {
                if (0 != (resId = ResourceHelper.getViewId(context, "tx" + i + "1"))) {
                    TextView tv = (TextView) findViewById(resId);
                    tv.setTypeface(tf);
                }
            }

            Typeface tf2 = ResourceHelper.getSecondaryTypeface(context);
            for (int i = 1; i <= 4; i++) {
                if (0 != (resId = ResourceHelper.getViewId(context, "tx" + i + "2"))) {
                    TextView tv = (TextView) findViewById(resId);
                    tv.setTypeface(tf2);
                }
            }
            if (0 != (resId = ResourceHelper.getViewId(context, "wowo"))) {
                viewPager = (WoWoViewPager) findViewById(resId);
            }
            pagerAdapter = new WoWoViewPagerAdapter(getSupportFragmentManager());
            pagerAdapter.a(3);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setScrollDuration(300);

            // Must run after setContentView, since every lookup calls findViewById on the inflated
            // layout.
            initBackgrounds();

            if (0 != (resId = getResources().getIdentifier("bt_explore", "id", getPackageName()))) {
                exploreButton = (TextView) findViewById(resId);
                exploreButton.setTypeface(tf);
                // A click ends the guide through goToStartActivity on whichever page the button is
                // visible.
                exploreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        goToStartActivity();
                    }
                });
                if (0 != (resId = getResources().getIdentifier("dr_ok2", "drawable", context.getPackageName()))) {
                    Versioning.setBackgroundDrawable(resId, exploreButton, context);
                }
            }

            initPageListener();
            // Starts the service by explicit component in this app's own package, with
            // guide_page=true in the extras.
            Intent bind = new Intent("com.galtenor.kxqp.action.t490");
            bind.putExtra("guide_page", true);
            bind.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.galtenor.cloneapp.SmtServService"));
            startService(bind);
            // The show animation is loaded after initPageListener. It is used only once the pager
            // settles on the last page, which happens after onCreate has returned.
            if (exploreShowAnim == null) {
                int outId = getResources().getIdentifier("bottom_ok_in", "anim", getPackageName());
                exploreShowAnim = AnimationUtils.loadAnimation(exploreButton.getContext(), outId);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // onWindowFocusChanged fires on both gain and loss of focus; until the first swipe sets
        // viewsShown, each call runs setupPageAnimations again and restarts the 1000 ms advance.
        if (!viewsShown) {
            setupPageAnimations();
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }
}
