/*
 * Plays a set of overlay effects over an anchor view: a ripple with a spinning gear, an enlarged
 * icon and an optional label; an icon swap animation; and a looping hand-tap hint in its own
 * window. One shared instance keeps the Context, anchor geometry and overlay container between
 * calls. init must run first, then showRipple or setAnchorViews to capture the anchor and build
 * the transparent full-screen container in its root view, before showGear or runIconAnimation add
 * views to it. reset tears the container and gear down for the next run, and stopHand ends the
 * hint; both clear GlobalFlags.enabled, which the show methods set.
 */
package com.galtenor.kxqp.ui.multiple;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.RippleView;

public class GearOpenAnimator {
    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static GearOpenAnimator sInstance = null;
    private Context context;
    private String packageName;
    private boolean animating = false;
    View anchorView, contentView;
    ImageView iconView;
    Bitmap bitmap;
    String text;
    public AnimationDrawable gearDrawable;
    RippleView rippleView;
    FrameLayout container;
    /**
     * Bounds from getLeft/Right/Top/Bottom are relative to the parent, so only their differences
     * (width and height) are used.
     */
    int anchorLeft, anchorRight, anchorTop, anchorBottom;
    /**
     * Holds a dimen resource identifier, not pixels; each use passes it through getDimension to
     * get the size.
     */
    int iconSize;
    /**
     * anchorLocation is the anchor's screen position filled by prepareAnchor; offset, when it
     * holds exactly two values, replaces the anchor centre as the ripple origin.
     */
    int[] anchorLocation, offset;
    /**
     * Tells the icon-animation listener which of its two end events it is handling; only reset
     * clears it.
     */
    boolean firstPhaseDone = false;
    /**
     * Hand phase: 1 means the hand sits at the anchor point and moves to the target after the next
     * cycle, and 3 means the reverse.
     */
    int handState = 1;

    private GearOpenAnimator() {
    }

    /**
     * Creates the instance on the first call; the second null check inside the lock stops two
     * threads that both saw null from each making one.
     */
    public static GearOpenAnimator getInstance() {
        if (sInstance == null) {
            synchronized (GearOpenAnimator.class) {
                if (sInstance == null) {
                    sInstance = new GearOpenAnimator();
                }
            }
        }
        return sInstance;
    }

    /**
     * Needs the context from init and a non-null anchorView. The container is built once and
     * reused until reset drops it, while bounds and screen location are read again on every call,
     * so a moved anchor is picked up.
     */
    private void prepareAnchor() {
        if (container == null) {
            container = new FrameLayout(context);
            container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Transparent, so only the views added later show over the screen.
            container.setBackgroundColor(0x0);
            ViewGroup viewGroup = (ViewGroup) anchorView.getRootView();
            viewGroup.addView(container);
        }

        anchorLeft = anchorView.getLeft();
        anchorRight = anchorView.getRight();
        anchorTop = anchorView.getTop();
        anchorBottom = anchorView.getBottom();
        if (anchorLocation == null) {
            anchorLocation = new int[2];
        }
        anchorView.getLocationOnScreen(anchorLocation);
        // Stores the identifier of main_app_icon_size; if that resource is missing this is 0 and
        // the later getDimension calls throw.
        iconSize = context.getResources().getIdentifier("main_app_icon_size", "dimen", context.getPackageName());
    }

    /**
     * Must run before any other method, since every view and resource lookup goes through this
     * context.
     */
    public void init(Context context) {
        this.context = context;
        packageName = context.getPackageName();
    }

    /**
     * The icon is cast to ImageView, so callers must pass one; runIconAnimation shrinks it, and
     * its final step hides it and shows content.
     */
    public void setAnchorViews(View anchor, View icon, View content) {
        anchorView = anchor;
        iconView = (ImageView) icon;
        contentView = content;
        prepareAnchor();
    }

    boolean skipAnchor;
    WindowManager windowManager;
    ImageView handView;
    int scrollOffset;
    WindowManager.LayoutParams windowParams;
    HandDrawable handDrawable;
    MainScrollView scrollView;
    public boolean active;

    /**
     * With a null anchor only handState is set to 3 and nothing is shown. Otherwise the hand
     * window is added only after the scroll view finishes scrolling, so its position can be
     * corrected by the distance scrolled.
     */
    public void showHand(View anchorView, View targetView, final MainScrollView scrollView) {
        skipAnchor = false;
        if (anchorView == null) {
            skipAnchor = true;
            handState = 3;
        } else {
            active = true;
            this.scrollView = scrollView;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowParams = new WindowManager.LayoutParams();
            windowParams.gravity = Gravity.LEFT | Gravity.TOP;
            handView = new ImageView(context);
            final int x, y;
            int[] anchorLocation;
            if (!skipAnchor) {
                anchorLocation = new int[2];
                anchorView.getLocationOnScreen(anchorLocation);
                // Hand points sit a quarter of the way into each view from its top-left corner; an
                // anchor at screen (100, 400) sized 200 by 160 gives (150, 440).
                x = anchorLocation[0] + (anchorView.getRight() - anchorView.getLeft()) / 4;
                y = anchorLocation[1] + (anchorView.getBottom() - anchorView.getTop()) / 4;
            } else {
                x = 0;
                y = 0;
            }

            int[] downLocation = new int[2];
            targetView.getLocationOnScreen(downLocation);
            final int toX = downLocation[0] + (targetView.getRight() - targetView.getLeft()) / 4;
            final int toY = downLocation[1] + (targetView.getBottom() - targetView.getTop()) / 4;

            int iconSize = context.getResources().getIdentifier("open_app_gear_size", "dimen", context.getPackageName());
            // The hand window is twice the open_app_gear_size dimension on each side.
            windowParams.width = (int) context.getResources().getDimension(iconSize) * 2;
            windowParams.height = (int) context.getResources().getDimension(iconSize) * 2;
            // The window takes neither focus nor touches, so taps pass through to the views under
            // the hint.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            windowParams.format = PixelFormat.TRANSLUCENT;
            windowParams.windowAnimations = 0;

            int imageId = context.getResources().getIdentifier("hand_click", "drawable", packageName);
            // Without the hand_click drawable no hand, listener or scroll is set up.
            if (imageId > 0) {
                handDrawable = new HandDrawable((AnimationDrawable) context.getResources().getDrawable(imageId)) {
                    // Called at the end of each click cycle: moves the hand between the two points, or removes it once stopped
                    @Override
                    public void onAnimationFinished() {
                        // handState alternates 1, 3, 1, so the hand bounces between the anchor
                        // point and the target point, and each move restarts the click cycle;
                        // subtracting scrollOffset keeps it over views that scrolled up.
                        if (active) {
                            switch (handState) {
                                case 1:
                                    stop();
                                    windowParams.x = toX;
                                    windowParams.y = toY - scrollOffset;
                                    windowManager.updateViewLayout(handView, windowParams);
                                    handState = 3;
                                    start();
                                    break;
                                case 3:
                                    stop();
                                    windowParams.x = x;
                                    windowParams.y = y - scrollOffset;
                                    windowManager.updateViewLayout(handView, windowParams);
                                    handState = 1;
                                    start();
                                    break;
                            }
                        } else {
                            // Once active is false, the next cycle end resets the hand state and
                            // removes the window from the window manager.
                            stop();
                            active = false;
                            scrollOffset = 0;
                            handState = 1;
                            windowManager.removeView(handView);
                        }
                    }
                };
                handView.setBackgroundDrawable(handDrawable);
                // Captured before scrolling so the listener can measure how far the content moved.
                final int startScroll = scrollView.getScrollY();
                // A target past the bottom scrolls as far down as the view allows.
                scrollView.animateScrollTo(0, scrollView.getBottom() * 2);
                scrollView.setAnimationFinish(new MainScrollView.AnimationFinishListener() {
                    @Override
                    public void onAnimationFinish(boolean isScrollDistraction) {
                        if (isScrollDistraction) {
                            // A scroll from 0 to 300 with y at 440 puts the window's top at 140.
                            scrollOffset = scrollView.getScrollY() - startScroll;
                            windowParams.x = x;
                            windowParams.y = y - scrollOffset;
                            windowManager.addView(handView, windowParams);
                            if (handDrawable != null) {
                                handDrawable.start();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Must come before showGear, which does nothing without a ripple view and relies on the
     * container that prepareAnchor creates here.
     */
    public void showRipple(View anchorView, String text) {
        if (rippleView == null) {
            rippleView = new RippleView(context);
        }
        this.anchorView = anchorView;
        this.text = text;
        prepareAnchor();
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void show() {
        showGear(false);
    }

    /**
     * Adds, in drawing order, the ripple, the centred gear animation, the icon over it and an
     * optional label. A toggle of true leaves out the icon_front overlay image.
     */
    public void showGear(boolean toggle) {
        if (rippleView != null) {
            GlobalFlags.enabled = true;
            setAnimating(true);
            rippleView.setClickable(true);
            container.addView(rippleView);
            // The ripple starts from the anchor's screen centre unless offset supplies a point; a
            // location of (100, 400) with a 200 by 160 anchor gives (200, 480).
            if (offset == null || offset.length != 2) {
                // 控件绝对坐标
                int anchorOriginX = anchorLocation[0] + (anchorRight - anchorLeft) / 2;
                int anchorOriginY = anchorLocation[1] + (anchorBottom - anchorTop) / 2;
                rippleView.startRipple(anchorOriginX, anchorOriginY);
            } else {
                rippleView.startRipple(offset[0], offset[1]);
            }
            ImageView iconView = new ImageView(context);
            // The gear_round anim resource is read back below as an AnimationDrawable and started.
            iconView.setImageResource(context.getResources().getIdentifier("gear_round", "anim", packageName));
            int res = context.getResources().getIdentifier("open_app_gear_size", "dimen", context.getPackageName());
            // The gear is 1.5 times open_app_gear_size on each side, centred in the full-screen
            // container.
            LayoutParams params = new LayoutParams((int) (context.getResources().getDimension(res) * 1.5), (int) (context.getResources().getDimension(res) * 1.5));
            params.gravity = Gravity.CENTER;
            iconView.setBackgroundColor(0x0);
            iconView.setLayoutParams(params);
            container.addView(iconView);

            ImageView iconFrontView = new ImageView(context);
            if (anchorView == null) {
                Drawable drawable = new BitmapDrawable(bitmap);
                if (Build.VERSION.SDK_INT >= 16) {
                    iconFrontView.setBackground(drawable);
                } else {
                    iconFrontView.setBackgroundDrawable(drawable);
                }
            } else {
                Drawable drawable = anchorView.getBackground();
                // The anchor's background must be a BitmapDrawable; a copy of its bitmap is shown
                // as the enlarged icon.
                Bitmap copy = Bitmap.createBitmap(((BitmapDrawable) drawable).getBitmap());
                Drawable blankIconDrawable = new BitmapDrawable(copy);
                if (Build.VERSION.SDK_INT >= 16) {
                    iconFrontView.setBackground(blankIconDrawable);
                } else {
                    iconFrontView.setBackgroundDrawable(blankIconDrawable);
                }
            }
            if (!toggle) {
                res = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
                iconFrontView.setImageDrawable(context.getResources().getDrawable(res));
            }

            // Uses iconSize from prepareAnchor, so the icon is 1.5 times main_app_icon_size.
            params = new LayoutParams((int) (context.getResources().getDimension(iconSize) * 1.5), (int) (context.getResources().getDimension(iconSize) * 1.5));
            params.gravity = Gravity.CENTER;
            iconFrontView.setLayoutParams(params);
            container.addView(iconFrontView);
            gearDrawable = (AnimationDrawable) iconView.getDrawable();
            if (gearDrawable != null) {
                gearDrawable.start();
            }

            TextView textView = new TextView(context);
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // The front view was just created and has not been laid out, so getHeight is 0 here
            // and the label sits 196 pixels below its centred position.
            params.topMargin = iconFrontView.getHeight() + 196;
            textView.setLayoutParams(params);
            textView.setBackgroundColor(0x0);
            // The label is added only when text was given to showRipple().
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
                textView.setTextSize(15);
                int colorId = context.getResources().getIdentifier("app_text_color_white", "color", packageName);
                textView.setTextColor(context.getResources().getColor(colorId));
                container.addView(textView);
            }
        }
    }

    /**
     * Reports only the flag that showGear sets and reset clears; nothing here tracks the animators
     * themselves.
     */
    public boolean isAnimating() {
        return animating;
    }

    /**
     * Needs setAnchorViews first: the anchor must contain an item_app_icon ImageView, and the icon
     * field must be set. Three overlays are stacked at that icon's screen position: a blank icon,
     * a hidden light glow and a hidden front image.
     */
    public void runIconAnimation() {
        GlobalFlags.enabled = true;
        int id = context.getResources().getIdentifier("item_app_icon", "id", context.getPackageName());
        if (anchorView != null) {
            final ImageView icon = (ImageView) anchorView.findViewById(id);
            final int[] iconLocation = new int[2];
            icon.getLocationOnScreen(iconLocation);

            final ImageView blankIconView = new ImageView(context);
            int imageId = context.getResources().getIdentifier("blank_icon", "drawable", context.getPackageName());
            blankIconView.setImageDrawable(context.getResources().getDrawable(imageId));
            LayoutParams params = new LayoutParams((int) context.getResources().getDimension(iconSize), (int) context.getResources().getDimension(iconSize));
            params.leftMargin = iconLocation[0];
            params.topMargin = iconLocation[1];
            blankIconView.setLayoutParams(params);
            container.addView(blankIconView);

            final ImageView blankIconLightView = new ImageView(context);
            imageId = context.getResources().getIdentifier("blank_light_icon", "drawable", context.getPackageName());
            blankIconLightView.setImageDrawable(context.getResources().getDrawable(imageId));
            params = new LayoutParams((int) context.getResources().getDimension(iconSize), (int) context.getResources().getDimension(iconSize));
            params.leftMargin = iconLocation[0];
            params.topMargin = iconLocation[1];
            blankIconLightView.setLayoutParams(params);
            blankIconLightView.setVisibility(View.GONE);
            container.addView(blankIconLightView);

            final ImageView iconFrontView = new ImageView(context);
            imageId = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
            iconFrontView.setImageDrawable(context.getResources().getDrawable(imageId));
            params = new LayoutParams((int) context.getResources().getDimension(iconSize), (int) context.getResources().getDimension(iconSize));
            params.leftMargin = iconLocation[0];
            params.topMargin = iconLocation[1];
            iconFrontView.setLayoutParams(params);
            iconFrontView.setVisibility(View.GONE);
            container.addView(iconFrontView);

            // The original icon shrinks to nothing over 500 ms while the overlays grow.
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(iconView, "scaleX", 1, 0);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(iconView, "scaleY", 1, 0);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(500);
            set.play(animator1).with(animator2);
            set.start();

            animator1 = ObjectAnimator.ofFloat(blankIconView, "scaleX", 0, 1.1f);
            animator2 = ObjectAnimator.ofFloat(blankIconView, "scaleY", 0, 1.1f);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(blankIconView, "scaleX", 1.1f, 1);
            ObjectAnimator animator4 = ObjectAnimator.ofFloat(blankIconView, "scaleY", 1.1f, 1);
            ObjectAnimator animator5 = ObjectAnimator.ofFloat(blankIconLightView, "scaleX", 0, 1.3f);
            ObjectAnimator animator6 = ObjectAnimator.ofFloat(blankIconLightView, "scaleY", 0, 1.3f);
            // AnimatorSet.setDuration applies to every child and the last call before start wins,
            // so all six run for 100 ms. The blank icon overshoots to 1.1 and then settles at 1,
            // while the glow grows to 1.3 alongside the first step.
            set = new AnimatorSet();
            set.play(animator1).with(animator2);
            set.setDuration(300);
            set.play(animator3).with(animator4).after(animator1);
            set.setDuration(100);
            set.play(animator5).with(animator6);
            set.setDuration(100);
            set.start();
            // Added after start, still in time because the end event fires later. The same
            // listener serves both phases, told apart by firstPhaseDone; if reset has not cleared
            // that flag since an earlier run, the first end skips straight to phase two.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Phase one reveals the glow and front image, fades the blank icon and glow
                    // over 300 ms, and hangs this listener on that fade so its end triggers phase
                    // two.
                    if (!firstPhaseDone) {
                        blankIconLightView.setVisibility(View.VISIBLE);
                        blankIconLightView.invalidate();
                        iconFrontView.setVisibility(View.VISIBLE);
                        iconFrontView.invalidate();

                        ObjectAnimator animator1 = ObjectAnimator.ofFloat(blankIconView, "alpha", 1, 0);
                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(blankIconLightView, "alpha", 1, 0);
                        AnimatorSet set = new AnimatorSet();
                        set.play(animator1).with(animator2);
                        set.setDuration(300);
                        set.start();
                        set.removeAllListeners();
                        set.addListener(this);
                        firstPhaseDone = true;
                    } else {
                        // Phase two adds a looping round animation over the anchor, sized and
                        // placed like it; the original icon is hidden and content shown only if
                        // that drawable exists.
                        ImageView iconView = new ImageView(context);
                        iconView.setImageResource(context.getResources().getIdentifier("round", "anim", packageName));
                        LayoutParams params = new LayoutParams(anchorRight - anchorLeft, anchorBottom - anchorTop);
                        if (anchorLocation != null) {
                            params.leftMargin = anchorLocation[0];
                            params.topMargin = anchorLocation[1];
                            iconView.setBackgroundColor(Color.TRANSPARENT);
                            iconView.setLayoutParams(params);
                            if (container != null) {
                                container.addView(iconView);
                                gearDrawable = (AnimationDrawable) iconView.getDrawable();
                                if (gearDrawable != null) {
                                    gearDrawable.start();
                                    if (anchorView != null) {
                                        if (GearOpenAnimator.this.iconView != null) {
                                            GearOpenAnimator.this.iconView.setVisibility(View.GONE);
                                        }
                                        if (contentView != null) {
                                            contentView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the shared instance to its pre-show state by dropping the ripple, location, phase
     * flag and anchor, detaching the container with all its overlays, and stopping the gear. Hand
     * fields are left to stopHand.
     */
    public void reset() {
        rippleView = null;
        anchorLocation = null;
        firstPhaseDone = false;
        GlobalFlags.enabled = false;
        setAnimating(false);
        if (anchorView != null) {
            anchorView.clearAnimation();
            anchorView = null;
        }
        if (container != null) {
            container.removeAllViews();
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            // Nulling this makes prepareAnchor build and attach a new container next time.
            container = null;
        }
        if (gearDrawable != null) {
            gearDrawable.stop();
            gearDrawable = null;
        }
    }

    /**
     * The hand window is removed only in the drawable's cycle callback, in the branch taken when
     * active is false. This method also clears GlobalFlags.ready and restores handState to 1 for
     * the next showHand.
     */
    public void stopHand() {
        active = false;
        if (handDrawable != null) {
            handDrawable.stop();
            handDrawable = null;
        }
        GlobalFlags.enabled = false;
        GlobalFlags.ready = false;
        scrollOffset = 0;
        handState = 1;
    }
}
