/*
 * Shows a full-screen dialog in which an app's icon shakes over a rippling background while work
 * runs elsewhere, and closes it once that work is reported done. show builds the dialog once, with
 * a content view from createView, and then showIcon runs. showIcon clears the two completion
 * flags, creates fresh timeout and ripple animators, and starts the illustration fade, the ripple
 * and the shake. finishIfReady is the one teardown path: the illustration's end, onLoadFinished
 * and the timeout's end all call it, and it acts only when animationDone and loadDone are both
 * true. The dialog and root view are kept and reused across calls.
 */
package com.galtenor.kxqp.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.ArrayList;
import java.util.Random;

public class AddAnimView {
    ValueAnimator timeoutAnimator;
    Dialog dialog;
    private Context context;
    private View rootView;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * 600 * 1000 = 600000 ms, or ten minutes; the shake animator created in showIcon runs this
     * long unless finishIfReady ends it first.
     */
    private long timeoutMs = 600 * 1000;
    private long fadeMs = 500;
    private long delayMs = 500;
    /**
     * Set true when showIcon starts and set back to false by finishIfReady.
     */
    public boolean loading = false;
    private View iconLayout;
    private int frontImageId;
    private ValueAnimator diffuseAnimator;
    /**
     * loadDone and animationDone are the two conditions finishIfReady waits for; showIcon clears
     * both at the start of each run.
     */
    private boolean loadDone;
    private boolean animationDone;
    ArrayList<View> diffuseViews = new ArrayList<>();
    private View bottomView;
    private View topView;
    private View diffuseOval1;
    private View diffuseOval2;
    private View diffuseOval3;
    private MyHoleGif holeGif;

    /**
     * Plays the illustration's entrance: a scale from 0.8 to 1.1 about its centre together with a
     * fade in, both lasting 300 ms because the set's duration is applied to each child. Only the
     * fade carries a listener, and its end sets animationDone.
     */
    private void playIllustrationAnim() {
        ScaleAnimation sa = new ScaleAnimation(0.8f, 1.1f, 0.8f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // false lets each child keep its own interpolator instead of sharing one from the set.
        AnimationSet as = new AnimationSet(false);
        as.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationDone = true;
                finishIfReady();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        as.addAnimation(sa);
        as.addAnimation(alphaAnimation);

        View illustrationView = rootView.findViewById(ResourceHelper.getId(context, "rl_illstration"));
        // Cancels a run still in progress from an earlier showIcon so this one starts from its
        // first frame.
        illustrationView.clearAnimation();
        illustrationView.startAnimation(as);
    }

    /**
     * Runs only when showIcon has just created diffuseAnimator; stopDiffuse nulls it once it has
     * ended it. The three ovals get the same drawable and are made visible before the animator
     * starts driving them.
     */
    private void startDiffuse() {
        if (diffuseAnimator != null) {
            int drawable = context.getResources().getIdentifier("diffus_ovel", "drawable", context.getPackageName());
            diffuseOval1 = rootView.findViewById(ResourceHelper.getId(context, "diffus_ovel1"));
            diffuseOval2 = rootView.findViewById(ResourceHelper.getId(context, "diffus_ovel2"));
            diffuseOval3 = rootView.findViewById(ResourceHelper.getId(context, "diffus_ovel3"));

            Versioning.setBackgroundDrawable(drawable,diffuseOval1,context);
            Versioning.setBackgroundDrawable(drawable,diffuseOval2,context);
            Versioning.setBackgroundDrawable(drawable,diffuseOval3,context);

            diffuseOval1.setVisibility(View.VISIBLE);
            diffuseOval2.setVisibility(View.VISIBLE);
            diffuseOval3.setVisibility(View.VISIBLE);

            diffuseAnimator.setRepeatMode(ValueAnimator.RESTART);
            // 60 repeats give 61 passes of 1000 ms, about 61 s, far shorter than the 600 s
            // timeout, so the ripple can stop on its own while the shake goes on.
            diffuseAnimator.setRepeatCount(60);
            diffuseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float fraction;
                float fraction1;

                // Moves, grows and fades one oval as fraction goes from 0 to 1: at 0.5 it sits
                // 40.5 px lower, is scaled 4 by 2 and is at half opacity; at 1 it is fully
                // transparent.
                private void applyDiffuse(View targetView, float fraction) {
                    targetView.setTranslationY(81f * fraction);
                    targetView.setScaleX(8f * fraction);
                    targetView.setScaleY(4f * fraction);
                    targetView.setAlpha(1 - fraction);
                }

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // the three ovals run the same ripple, each half a cycle behind the previous one
                    fraction = (float) animation.getAnimatedValue();
                    if (fraction >= 0 && fraction <= 1f) {
                        applyDiffuse(diffuseOval1, fraction);
                    }
                    // Worked value: at 1.2 the first oval is not updated, the second gets 0.7 and
                    // the third gets 0.2.
                    if (fraction >= 0.5f && fraction <= 1.5f) {
                        fraction1 = fraction - 0.5f;
                        applyDiffuse(diffuseOval2, fraction1);
                    }
                    if (fraction >= 1f && fraction <= 2f) {
                        fraction1 = fraction - 1f;
                        applyDiffuse(diffuseOval3, fraction1);
                    }
                }
            });
            diffuseAnimator.start();
        }
    }

    /**
     * Ends the ripple only if it is still running, and hides all three ovals either way, which
     * needs startDiffuse to have looked them up first.
     */
    private void stopDiffuse() {
        if ((diffuseAnimator != null && diffuseAnimator.isRunning())) {
            diffuseAnimator.end();
            diffuseAnimator = null;
        }
        diffuseOval1.setVisibility(View.GONE);
        diffuseOval3.setVisibility(View.GONE);
        diffuseOval2.setVisibility(View.GONE);
    }

    /**
     * Tears down only when both flags are set, so whichever of the illustration's end and
     * onLoadFinished comes second closes the dialog; the timeout's end alone re-checks but cannot
     * close it.
     */
    private void finishIfReady() {
        if (animationDone && loadDone) {
            stopDiffuse();
            if (timeoutAnimator != null && timeoutAnimator.isRunning()) {
                // end() fires the end listener added in shakeView, which nulls the field and calls
                // back into this method. That inner pass completes the teardown, and the outer
                // pass then repeats the remaining steps on an already hidden view.
                timeoutAnimator.end();
                timeoutAnimator = null;
            }

            if (rootView != null) {
                rootView.setVisibility(View.GONE);
            }
            loading = false;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Inflates the overlay once and returns the same view on later calls, keeping the first
     * context passed. It also fills displayMetrics, which show reads right afterwards to size the
     * window, so it must run before that sizing.
     */
    public View createView(Context app) {
        if (rootView != null) {
            return rootView;
        }
        this.context = app;
        rootView = ResourceHelper.inflateLayout(app, "ly_addgame_add");
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // Only the id is kept; showIcon looks the front image up through iconLayout on each run.
        frontImageId = ResourceHelper.getId(app, "iv_front");
        holeGif = (MyHoleGif) rootView.findViewById(ResourceHelper.getId(app, "hole_gif"));

        bottomView = rootView.findViewById(ResourceHelper.getId(app, "btm"));
        topView = rootView.findViewById(ResourceHelper.getId(app, "top"));
        int iconId = ResourceHelper.getId(app, "ll_icon");
        iconLayout = rootView.findViewById(iconId);
        // swallow clicks so they do not reach views behind the overlay
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    /**
     * Marks the outside work finished. The dialog closes now if the illustration fade has also
     * ended, or otherwise when that fade ends.
     */
    public void onLoadFinished() {
        loadDone = true;
        finishIfReady();
    }

    /**
     * Requires createView to have run, since it uses the views found there. When no icon is found
     * for pkg it dismisses a showing dialog and starts nothing.
     */
    public void showIcon(Context context, String pkg) {
        loading = true;
        Drawable icon = ResourceHelper.getAppIcon(pkg, context);
        if (icon == null) {
            Log.e("AddAnimView", "pkg is error!");
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        holeGif.setVisibility(View.GONE);
        int top = context.getResources().getIdentifier("illustration_transform_top", "drawable", context.getPackageName());
        Versioning.setBackgroundDrawable(top,
                topView, context);
        int bottom = context.getResources().getIdentifier("illustration_transform_btm", "drawable", context.getPackageName());
        Versioning.setBackgroundDrawable(bottom,
                bottomView, context);
        Versioning.setBackground(iconLayout.findViewById(ResourceHelper.getId(context, "icon")), icon);

        // Cleared before the new animators start, so flags left set by an earlier run cannot close
        // this one early.
        loadDone = false;
        animationDone = false;
        // The 0 to 100 value only paces the shake in shakeView; the length of the run is
        // timeoutMs.
        timeoutAnimator = ValueAnimator.ofInt(0, 100).setDuration(timeoutMs);
        new ValueAnimator();

        // Goes from 0 to 2 on each pass, covering the three overlapping one-unit windows that
        // startDiffuse gives the ovals.
        diffuseAnimator = ValueAnimator.ofFloat(0.0f, 2.0f).setDuration(1000);
        rootView.setVisibility(View.VISIBLE);
        playIllustrationAnim();
        Versioning.setBackground(iconLayout.findViewById(frontImageId), null);
        iconLayout.findViewById(frontImageId).clearAnimation();
        // shakeView starts both the ripple and the shake, so both animators must already exist at
        // this point.
        shakeView(iconLayout);
    }

    /**
     * The end listener nulls the field before it calls finishIfReady, so a re-entrant call caused
     * by finishIfReady's own end() finds the field already gone.
     */
    void shakeView(final View view) {
        startDiffuse();
        if (timeoutAnimator != null) {
            timeoutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    timeoutAnimator = null;
                    finishIfReady();
                }
            });
            timeoutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                Random random = new Random();
                int shareWidth = ResourceHelper.getDimen(context, "shareW");

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    if (value % 2 == 0) {
                        // On frames where the value is even, the view jumps to a random offset of
                        // up to half of shareWidth either way; for example, a shareWidth of 20
                        // gives -10 to 10 px. On odd values it holds still, so the shake comes in
                        // bursts.
                        view.setTranslationX((random.nextFloat() - 0.5f) * shareWidth);
                    }
                }
            });
            timeoutAnimator.start();
        }
    }

    /**
     * Builds the dialog only on first use, with a style looked up by name, sized to the screen
     * width and to the screen height less the status bar. The dialog is shown before showIcon
     * runs, so showIcon's early dismiss acts on a visible dialog.
     */
    public void show(Context context, String pkg) {
        if (dialog == null) {
            int dialogStyleId = context.getResources().getIdentifier("Dialog2", "style", context.getPackageName());
            dialog = new Dialog(context, dialogStyleId);
            dialog.setContentView(createView(context));
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = displayMetrics.widthPixels;
            lp.height = displayMetrics.heightPixels - ResourceHelper.getStatusBarHeight();
            window.setAttributes(lp);
            // consume every key so the dialog cannot be dismissed while the animation runs
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
        }
        dialog.show();
        showIcon(context, pkg);
    }
}
