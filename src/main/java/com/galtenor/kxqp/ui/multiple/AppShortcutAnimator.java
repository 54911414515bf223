/*
 * Draws temporary launch animations over an activity. It attaches a full-screen FrameLayout to the
 * root view of a tapped grid cell and stacks icons, frame-animated spinners, a ripple and text on
 * it. Each public entry point first binds the tapped view, creates the overlay if there is none,
 * and measures the cell's bounds, screen position and root size; every later offset is computed
 * from those fields. playMode runs in steps chosen by the mode field: mode 0 dims the screen and
 * flies the cell's icon to the center. A later mode 1 call flies an icon back, rewrites the
 * adapter's recommNum list, broadcasts, and posts handler message 1 to tear down.
 * GlobalFlags.enabled is set true when an animation starts and false again in dismiss and reset.
 */
package com.galtenor.kxqp.ui.multiple;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.ui.RippleView;
import com.galtenor.kxqp.util.DensityUtil;

public class AppShortcutAnimator {
    private Context context;

    /**
     * The view passed as "gone" to playLaunchAnimation; it is shrunk to zero and hidden again on
     * teardown.
     */
    ImageView iconView;
    View targetView;
    TextView labelView;
    View childView;
    private AnimationDrawable frameAnimation;
    
    private FrameLayout overlayLayout;
    private RelativeLayout animLayout;
   
    /**
     * Screen coordinates of the bound cell from getLocationOnScreen, while the four anchor bounds
     * below are relative to the cell's parent, so only their differences (width, height) are mixed
     * with it.
     */
    int[] anchorLocation;
    int rootWidth;
    int rootHeight;
    int anchorLeft;
    int anchorRight;
    int anchorTop;
    int anchorBottom;
    /**
     * A resource id looked up by name in measureAnchor, not a size; every use passes it to
     * getDimension to get the icon size in pixels.
     */
    int iconSizeId;
    /**
     * True from showLaunchOverlay until dismiss or reset; isActive exposes it.
     */
    private boolean active;
    
     private AppShortcutGridAdapter adapter;
    
    private String packageName;
    /**
     * Set only from outside through setBusy; while true, scheduleDismiss does nothing.
     */
    private boolean busy = false;
    /**
     * In playMode it records whether the sibling picked as childView is the tapped cell itself;
     * playLaunchAnimation reuses it to tell its first animation end from its second.
     */
    private boolean selfTarget = false;
    /**
     * Position of the tapped item, used as the index into adapter.recommNum in both playMode
     * steps.
     */
    int appIndex;
    
    /**
     * Created per showLaunchOverlay call; scheduleDismiss finishes its ripple before teardown.
     */
    public RippleView rippleView;
    
    public AppShortcutAnimator(Context context, AppShortcutGridAdapter adapter) {
    this.adapter = adapter;
    this.context = context;
    this.packageName = context.getPackageName();
    }
    
    /**
     * Without an adapter, playMode must not be used, since it reads adapter fields unguarded; the
     * launch and overlay methods do not touch the adapter.
     */
    public AppShortcutAnimator(Context context) {
       this.context = context;
      this.packageName = context.getPackageName();
    }
    
    /**
     * All three bind helpers store the target before creating the overlay and measuring, because
     * measureAnchor reads targetView.
     */
    private void bindAnchor(View target) {
        targetView = target;
        ensureOverlay(targetView);
        measureAnchor();
    }
    
    /**
     * Used by playMode mode 0; it is the only binder that dims the screen and creates animLayout.
     */
    private void bindAnchorAndLabel(View target, int position, TextView label) {
        targetView = target;
        appIndex = position;
        labelView = label;
        ensureDimmedOverlay(targetView);
        measureAnchor();
    }

    private void bindAnchorAndIcon(View target,View icon) {
        targetView = target;
        iconView = (ImageView)icon;
        ensureOverlay(targetView);
        measureAnchor();
    }

    /**
     * The overlay is created once and reused until dismiss or reset clears the reference, so a
     * second bind keeps the existing overlay and its background.
     */
    private void ensureDimmedOverlay(View target) {
        if (overlayLayout == null) {
            overlayLayout = new FrameLayout(context);
            overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Semi-transparent black (ARGB alpha 0x99) that dims everything under the overlay.
            overlayLayout.setBackgroundColor(0x99000000);
            ((ViewGroup)target.getRootView()).addView(overlayLayout);
        }
        // animLayout is the container that moves during playMode; its position is set later
        // through FrameLayout params, so it must stay a direct child of the overlay.
        if(animLayout == null)
        {
            animLayout = new RelativeLayout(context);
            animLayout.setBackgroundColor(Color.TRANSPARENT);
            overlayLayout.addView(animLayout);
        }
    }

    /**
     * Same as ensureDimmedOverlay but transparent and without animLayout, so playMode mode 1
     * cannot follow a launch overlay made here.
     */
    private void ensureOverlay(View target) {
        if (overlayLayout == null) {
            overlayLayout = new FrameLayout(context);
            overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT));
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            ((ViewGroup)target.getRootView()).addView(overlayLayout);
        }
    }

    /**
     * 0 starts the fly-to-center step, 1 plays the return step, any other value clears the
     * overlay; playMode sets it back to 0 after step 1 or another value.
     */
    int mode = 0;
    public void setMode(int newMode) {
        mode = newMode;
    }
    
    /**
     * Scratch holder for ids looked up by name, overwritten before each use.
     */
    int resourceId = 0;
    // 三个模式，默认只有模式0
    public void playMode(View target, int position, TextView label) {
        GlobalFlags.enabled = true;
        // Only mode 0 binds; a mode 1 call reuses the target, label and measurements from the
        // preceding mode 0 call, which dismiss would have cleared.
        if(mode == 0)
        {//正常模式
            bindAnchorAndLabel(target, position, label);
        }
        if (targetView == null)
            return;
        // childView is picked once per binding and kept until teardown, so a mode 1 call animates
        // the same sibling that mode 0 saw.
        if(childView == null)
        {
            ViewParent v = targetView.getParent();
            if(v != null)
            {
                ViewGroup vg = (ViewGroup)v;
                int padding = adapter.getAppInfoList().size();
                // The sibling at index appInfoList().size(), plus one when needAddPriv is set; for
                // example 5 app entries with needAddPriv true picks child 6 of the cell's parent.
                childView = vg.getChildAt(padding + (adapter.needAddPriv? 1 : 0));
            }
        }
        if(childView == targetView)
        {
            selfTarget = true;
        }
        else
        {
            selfTarget = false;
        }
        // These parent-relative bounds are read here, before any animation moves childView, and
        // are used by the mode 1 offsets.
        int childViewLeft = childView.getLeft();
        int childViewTop = childView.getTop();
        int childViewRight = childView.getRight();
        int childViewBottom = childView.getBottom();
        if(mode == 0)
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centers the icon-sized animLayout inside the cell: a cell at screen x 100 that is
            // 200 px wide with a 120 px icon gives a left margin of 100 + (200 - 120) / 2 = 140.
            lp.leftMargin = anchorLocation[0] + (anchorRight - anchorLeft - (int) context.getResources().getDimension(iconSizeId)) / 2;
            lp.topMargin = (anchorLocation[1] + (anchorBottom - anchorTop - (int) context.getResources().getDimension(iconSizeId)) / 2);
            animLayout.setLayoutParams(lp);
            /*目标元素被点击后，元素缩放，然后移动到屏幕中心 开始*/
            ImageView imageView=new ImageView(context);
            // The copied icon is the recommNum entry at the tapped position; with no list the view
            // is added empty.
            if(adapter.recommNum != null)
            {
                imageView.setImageDrawable(adapter.recommNum.get(appIndex).icon);
            }
            imageView.setLayoutParams(new RelativeLayout.LayoutParams((int)context.getResources().getDimension(iconSizeId),(int)context.getResources().getDimension(iconSizeId)));
            animLayout.addView(imageView);

            //设置处理中图标
            imageView = new ImageView(context);
            // The "round" animation resource is assumed to be an AnimationDrawable; the cast after
            // it fails otherwise.
            int layoutId = context.getResources().getIdentifier("round", "anim", packageName);
            imageView.setImageResource(layoutId);
            lp = new FrameLayout.LayoutParams(
                    (int) (context.getResources().getDimension(iconSizeId) * 1.5),
                    (int) (context.getResources().getDimension(iconSizeId) * 1.5));
            // The spinner's top-left is placed half an icon left of and above the root center,
            // while its size is 1.5 icons.
            lp.leftMargin = rootWidth / 2 - (int) (context.getResources().getDimension(iconSizeId) / 2);
            lp.topMargin = rootHeight / 2 - (int) (context.getResources().getDimension(iconSizeId) / 2);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setLayoutParams(lp);
            if (overlayLayout != null)
            {
                overlayLayout.addView(imageView);
                frameAnimation = (AnimationDrawable) imageView.getDrawable();

                AnimationSet animset = new AnimationSet(true);
                // The six-argument ScaleAnimation takes its pivot in pixels, so it grows toward
                // 1.5x about a point one pixel from animLayout's top-left corner.
                ScaleAnimation animationScale = new ScaleAnimation(1.0f, 1.5f, 1.0f,
                        1.5f, 1.0f, 1.0f);
                animset.setDuration(500);
                animset.setFillAfter(true);
                animset.addAnimation(animationScale);

                // TranslateAnimation offsets are relative to the view's laid-out position, so this
                // moves by root center minus cell center: with rootWidth 1080 and a cell centered
                // at x 200, X ends 340 px to the right.
                TranslateAnimation anim = new TranslateAnimation(0, rootWidth / 2
                        - (anchorLocation[0] + (anchorRight - anchorLeft) / 2), 0,
                        rootHeight
                                / 2
                                - (anchorLocation[1] + (anchorBottom - anchorTop)
                                        / 2));
                animset.setDuration(500);
                animset.setFillAfter(true);
                animset.addAnimation(anim);
                animLayout.startAnimation(animset);
                animLayout.startAnimation(animset);

                // Fades in the whole overlay, including the dim background, over 1000 ms while the
                // icon moves in 500 ms.
                AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
                alphaAnimation.setDuration(1000);
                overlayLayout.startAnimation(alphaAnimation);
                // The listener is set after startAnimation, which is enough because the animation
                // only runs on later frames.
                animset.setAnimationListener(new Animation.AnimationListener(){

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the icon reaches the center the cell label is hidden and the
                        // spinner's frames start; mode 2 later shows the label again.
                        if(label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if(frameAnimation != null)
                        {
                            frameAnimation.start();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            /*目标元素被点击后，元素缩放，然后移动到屏幕中心 结束*/
        }
        else if(mode == 1)
        {
            // Mode 1 adds a second icon into animLayout on top of the copy from mode 0, which is
            // still held at the center by fillAfter.
            ImageView mView = new ImageView(context);
            int resId = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
            mView.setImageDrawable(context.getResources().getDrawable(resId));
            mView.setLayoutParams(new RelativeLayout.LayoutParams((int)context.getResources().getDimension(iconSizeId),(int)context.getResources().getDimension(iconSizeId)));
            mView.setVisibility(View.VISIBLE);
            if(animLayout != null)
            {
                animLayout.addView(mView);
                // When the picked sibling is the tapped cell, the icon only needs to shrink from
                // 1.5x and return from the screen center to its own cell, ending 12.5 dp higher.
                if(selfTarget)
                {
                    AnimationSet animset = new AnimationSet(true);
                    ScaleAnimation animationScale = new ScaleAnimation(1.5f, 1.0f, 1.5f,
                            1.0f, 1.0f, 1.0f);
                    animset.setDuration(500);
                    animset.setFillAfter(true);
                    animset.addAnimation(animationScale);

                    TranslateAnimation anim = new TranslateAnimation(rootWidth / 2
                            - (anchorLocation[0] + (anchorRight - anchorLeft) / 2),0, rootHeight
                                    / 2
                                    - (anchorLocation[1] + (anchorBottom - anchorTop)
                                            / 2), -DensityUtil.dipToPx(context, 12.5f));
                    animset.setDuration(500);
                    animset.setFillAfter(true);
                    animset.addAnimation(anim);

                    animLayout.startAnimation(animset);

                    animset.setAnimationListener(new Animation.AnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Drops the first recommended entry and, unlike the other branch, does
                            // not copy it into the tapped position.
                            if(adapter.recommNum != null && adapter.recommNum.size() > 0)
                            {
                                adapter.recommNum.remove(0);
                            }
                            // The action is this package's name plus VersionManager.actionSuffix
                            // and carries STATUS_DOWNLOADING as its "type" extra.
                            Intent intent =new Intent(context.getPackageName() + VersionManager.actionSuffix);
                            intent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                            context.sendBroadcast(intent);
                            mode = 0;
                            // Message 1, as in the other branch, dismisses the overlay and calls
                            // notifyDataSetChanged so the shortened list is redrawn.
                            handler.sendEmptyMessageDelayed(1, 100);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    // Cleared right after scheduling, while the animation is still running; the
                    // listener does not read it.
                    selfTarget = false;
                }
                else
                {
                    AnimationSet animset = new AnimationSet(true);
                    ScaleAnimation animationScale = new ScaleAnimation(1.5f, 1.0f, 1.5f,
                            1.0f, 1.0f, 1.0f);
                    animset.setDuration(500);
                    animset.setFillAfter(true);
                    animset.addAnimation(animationScale);

                    // Starts at the screen center offset and ends at childView's center minus the
                    // cell's center, both in parent coordinates, lowered by 12.5 dp less.
                    TranslateAnimation anim = new TranslateAnimation(rootWidth / 2
                            - (anchorLocation[0] + (anchorRight - anchorLeft) / 2),childViewRight - (childViewRight - childViewLeft)/2 - (anchorRight - (anchorRight - anchorLeft)/2), rootHeight
                            / 2
                            - (anchorLocation[1] + (anchorBottom - anchorTop)
                                    / 2),childViewBottom - (childViewBottom - childViewTop)/2
                                    - (anchorBottom - (anchorBottom - anchorTop)/2) - DensityUtil.dipToPx(context, 12.5f));
                    animset.setDuration(500);
                    animset.setFillAfter(true);
                    animset.addAnimation(anim);

                    // The sibling is moved the opposite way, from its place to the tapped cell's
                    // center, in 400 ms, so the two appear to trade places.
                    animLayout.startAnimation(animset);
                    //对childView进行平移动画
                    TranslateAnimation nextChildAnim = new TranslateAnimation(0, 
                            anchorRight - (anchorRight - anchorLeft) / 2 - (childViewRight - (childViewRight - childViewLeft)/2), 0,
                            anchorBottom - (anchorBottom - anchorTop) / 2
                                    - (childViewBottom - (childViewBottom - childViewTop)/2));
                    nextChildAnim.setDuration(400);
                    nextChildAnim.setFillAfter(true);
                    childView.startAnimation(nextChildAnim);

                    // Copied into a final local so the listener keeps the position even if
                    // appIndex is changed by another bind before the animation ends.
                    final int recPosition = appIndex;
                    animset.setAnimationListener(new Animation.AnimationListener(){

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if(adapter != null && adapter.recommNum != null && adapter.recommNum.size() > 0)
                            {
                                // Moves the first recommended entry into the tapped slot and
                                // removes it from the front: [A, B, C] at position 2 becomes [A,
                                // B, A], then [B, A].
                                adapter.recommNum.set(recPosition, adapter.recommNum.get(0));
                                adapter.recommNum.remove(0);
                            }
                            Intent intent =new Intent(context.getPackageName() + VersionManager.actionSuffix);
                            intent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                            context.sendBroadcast(intent);
                            mode = 0;
                            handler.sendEmptyMessageDelayed(1, 100);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }
        }
        else
        {
            // Any mode other than 0 or 1 tears the overlay down at once and restores the label.
            mode = 0;
            if(overlayLayout != null)
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            dismiss();
            if(label != null)
            {
                label.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pops a blank icon over the tapped app icon, then fades it to reveal the front icon, then
     * shows a spinner over the whole cell and swaps the gone, show and refresh views.
     */
    public void playLaunchAnimation(View target, View gone, View show, View refresh) {
        bindAnchorAndIcon(target,gone);
        GlobalFlags.enabled = true;
        Intent intent = new Intent("show_start_app");
        // Intent.setPackage exists from API level 4, so the broadcast is limited to this app only
        // on those versions.
        if(Build.VERSION.SDK_INT >= 4){
            intent.setPackage(context.getPackageName());
        }
        // The extras hold the cell center in screen pixels as "intx" and "inty".
        Bundle intentBundle = new Bundle();
        intentBundle.putInt("intx", anchorLocation[0] + (anchorRight - anchorLeft)/2);
        intentBundle.putInt("inty", anchorLocation[1] + (anchorBottom - anchorTop)/2);
        intent.putExtras(intentBundle);
        
        // The child with id item_app_icon must exist in the target cell; its screen position
        // places all three overlay images.
        resourceId = context.getResources().getIdentifier("item_app_icon", "id", context.getPackageName());
        ImageView imgView =(ImageView) targetView.findViewById(resourceId);
        int locationXY[]= new int[2];
        imgView.getLocationOnScreen(locationXY);
        //创建白色图标
        ImageView whiteImg = new ImageView(context);
        resourceId = context.getResources().getIdentifier("blank_icon", "drawable", context.getPackageName());
        whiteImg.setImageDrawable(context.getResources().getDrawable(resourceId));
        
        FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams((int)context.getResources().getDimension(iconSizeId),(int)context.getResources().getDimension(iconSizeId));
        lp.leftMargin=locationXY[0];
        lp.topMargin=locationXY[1];
        whiteImg.setLayoutParams(lp);
        
        // The white image is added first, so the two images added after it draw on top.
        overlayLayout.addView(whiteImg);
        
        ImageView backImg = new ImageView(context);
        resourceId = context.getResources().getIdentifier("blank_light_icon", "drawable", context.getPackageName());
        backImg.setImageDrawable(context.getResources().getDrawable(resourceId));
        lp= new FrameLayout.LayoutParams((int)context.getResources().getDimension(iconSizeId),(int)context.getResources().getDimension(iconSizeId));
        lp.leftMargin=locationXY[0];
        lp.topMargin=locationXY[1];
        backImg.setLayoutParams(lp);
        // The light image and the front icon start hidden and are only shown at the first
        // animation end.
        backImg.setVisibility(View.GONE);
        overlayLayout.addView(backImg);
        //创建可爱图标
        ImageView imageView = new ImageView(context);
        resourceId = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
        imageView.setImageDrawable(context.getResources().getDrawable(resourceId));
        
        lp= new FrameLayout.LayoutParams((int)context.getResources().getDimension(iconSizeId),(int)context.getResources().getDimension(iconSizeId));
        lp.leftMargin=locationXY[0];
        lp.topMargin=locationXY[1];
        imageView.setLayoutParams(lp);
        imageView.setVisibility(View.GONE);
        overlayLayout.addView(imageView);
        
         // The gone view shrinks to nothing in 500 ms while the overlay images grow in its place.
         ObjectAnimator scaleX = ObjectAnimator.ofFloat(iconView, "scaleX", 1.0f, 0.0f);  
         ObjectAnimator scaleY = ObjectAnimator.ofFloat(iconView, "scaleY", 1.0f, 0.0f);
         AnimatorSet animatorSet = new AnimatorSet();
         animatorSet.setDuration(500);
         animatorSet.play(scaleX).with(scaleY);
         animatorSet.start();
        
       
        // The white image grows past full size to 1.1x and settles back to 1.0x, a pop effect.
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(whiteImg, "scaleX", 0.0f, 1.1f);  
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(whiteImg, "scaleY", 0.0f, 1.1f);

        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(whiteImg, "scaleX", 1.1f, 1.0f);  
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(whiteImg, "scaleY", 1.1f, 1.0f);
        
        
        ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(backImg, "scaleX", 0.0f, 1.3f);  
        ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(backImg, "scaleY", 0.0f, 1.3f);

        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.play(scaleX1).with(scaleY1);
        animatorSet1.setDuration(300);
        
        animatorSet1.play(scaleX2).with(scaleY2).after(scaleX1);
        animatorSet1.setDuration(100);
        
        // The light image grows to 1.3x together with the first white scale, since it has no
        // after() clause.
        animatorSet1.play(scaleX3).with(scaleY3);
        // An AnimatorSet applies its duration to every child when set, so with this last value
        // each scale here runs 100 ms.
        animatorSet1.setDuration(100);
        animatorSet1.start();
        
        animatorSet1.addListener(new AnimatorListenerAdapter() {
            @Override
             public void onAnimationEnd(Animator animation) {
                // This listener runs twice: first for animatorSet1, when selfTarget is false, and
                // again for endAnimatorSet, after selfTarget has been set true.
                if(!selfTarget)
                {
                    backImg.setVisibility(View.VISIBLE);
                    backImg.invalidate();
                    
                    imageView.setVisibility(View.VISIBLE);
                    imageView.invalidate();
                    
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(whiteImg, "alpha", 1.0f, 0.0f);

                    ObjectAnimator alpha1 = ObjectAnimator.ofFloat(backImg, "alpha", 1.0f, 0.0f);
                    
                    AnimatorSet endAnimatorSet = new AnimatorSet();
                    endAnimatorSet.play(alpha).with(alpha1);
                    endAnimatorSet.setDuration(300);
                    endAnimatorSet.start();
                    // Registering this same listener makes the end of the fade re-enter
                    // onAnimationEnd and reach the spinner branch below.
                    endAnimatorSet.addListener(this);
                    
                    // Set only after the fade has started, so the second pass reads true when the
                    // fade ends.
                    selfTarget=true;
                }
                else
                {
                    ImageView imageView=new ImageView(context);
                        int layoutId = context.getResources().getIdentifier("round", "anim", packageName);
                        imageView.setImageResource(layoutId);

                    // The spinner covers the whole cell at its screen position, unlike the
                    // icon-sized images.
                    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(anchorRight-anchorLeft,anchorBottom-anchorTop);
                    lp.leftMargin=anchorLocation[0]; 
                    lp.topMargin=anchorLocation[1]; 
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.setLayoutParams(lp);
                    if(overlayLayout != null)
                    overlayLayout.addView(imageView);
                    frameAnimation=(AnimationDrawable) imageView.getDrawable();
                    if(frameAnimation != null)
                    {
                        frameAnimation.start();
                    }
                   // The view swaps happen only while a target is bound; dismiss or reset before
                   // the second pass skips them.
                   if(targetView != null)
                   {
                    if(gone != null)
                   gone.setVisibility(View.GONE);
                    if(show != null)
                    show.setVisibility(View.VISIBLE);
                    if(refresh != null)
                    refresh.setVisibility(View.VISIBLE);
                    }
                }
             }
         });
         return;
    }
    
    /**
     * Shows a ripple from the tapped cell, a centered gear spinner, the app's rounded icon and an
     * optional message, all on a transparent overlay.
     */
    public void showLaunchOverlay(GaltenorAppInfo appinfo, View target, boolean emptyIcon) {
        bindAnchor(target);
        GlobalFlags.enabled = true;
        active = true; 
        
        // Added before the other views, so it is drawn beneath them; a clickable view consumes the
        // touches that reach it.
        rippleView = new RippleView(context);
        rippleView.setClickable(true);
        overlayLayout.addView(rippleView);
        // The ripple starts from the cell center in screen pixels.
        rippleView.startRipple(anchorLocation[0] + (anchorRight - anchorLeft) / 2, anchorLocation[1] + (anchorBottom - anchorTop) / 2);
        
        //创建处理中图标
        ImageView imageView=new ImageView(context);
        resourceId = context.getResources().getIdentifier("gear_round", "anim", packageName);
        imageView.setImageResource(resourceId);
        
        // The gear spinner is 1.5 times the open_app_gear_size dimension and centered by gravity,
        // not by the measured anchor.
        resourceId = context.getResources().getIdentifier("open_app_gear_size", "dimen", context.getPackageName());
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)(context.getResources().getDimension(resourceId)*1.5),(int)(context.getResources().getDimension(resourceId)*1.5));
        lp.gravity = Gravity.CENTER;
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setLayoutParams(lp);
        
        overlayLayout.addView(imageView);
        
        
        //创建可爱图标
        ImageView imgView = new ImageView(context);
        // With a null icon the drawable is replaced by default_icon, which must be a
        // BitmapDrawable for the cast to succeed.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(appinfo.getAppIcon());
        if(appinfo.getAppIcon() == null)
        {
            resourceId = context.getResources().getIdentifier("default_icon", "drawable", packageName);
            bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(resourceId);
        }
        // The app icon is rounded and used as the background, so the front drawable set below is
        // layered over it.
        Bitmap tempBitMap = GameUtil.createRoundIcon(bitmapDrawable);
        bitmapDrawable = new BitmapDrawable(tempBitMap);
        // View.setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            imgView.setBackground(bitmapDrawable);
        else
            imgView.setBackgroundDrawable(bitmapDrawable);
        resourceId = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
        // emptyIcon leaves only the rounded app icon with no front overlay.
        if(!emptyIcon)
        {
        imgView.setImageDrawable(context.getResources().getDrawable(resourceId));
        }
        else
        {
            imgView.setImageDrawable(null);
        }
        lp=new FrameLayout.LayoutParams((int)(context.getResources().getDimension(iconSizeId)*1.5),(int)(context.getResources().getDimension(iconSizeId)*1.5));
        lp.gravity = Gravity.CENTER;
        imgView.setLayoutParams(lp);
        
        overlayLayout.addView(imgView);
        
        // The gear drawable is started after the views are added, and frameAnimation keeps it so
        // teardown can stop it.
        frameAnimation=(AnimationDrawable)imageView.getDrawable();
        if(frameAnimation != null)
        {
            frameAnimation.start();
        }
        
        //创建文字
        TextView textView = new TextView(context);
        lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // imgView has not been laid out yet, so getHeight returns 0 and the margin is 196 px below
        // the center.
        lp.topMargin = imgView.getHeight() + 196;
        textView.setLayoutParams(lp);
        textView.setBackgroundColor(Color.TRANSPARENT);
        String msg = appinfo.getPromsg();
        // The message view is added only for a non-empty promsg; setTextSize(float) uses sp.
        if(msg != null && msg.length() > 0)
        {
            textView.setText(msg);
            textView.setTextSize(15f);
            resourceId = context.getResources().getIdentifier("app_text_color_white", "color", packageName);
            textView.setTextColor(context.getResources().getColor(resourceId));
            overlayLayout.addView(textView);
        }
    }
    
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isActive() {
        return active;
    }
    
    public boolean isBusy() {
        return busy;
    }
    
    /**
     * Removes the overlay's second child, then reruns playMode with the current mode; with a mode
     * other than 0 or 1 that call dismisses everything.
     */
    public void resetOverlay() {
        if (overlayLayout != null) {
            if(overlayLayout.getChildCount() > 1)
            overlayLayout.removeViewAt(1);
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            playMode(null, 0, null);
        }
    }

    /**
     * Must run after targetView is set; the root size is taken from the root view's bounds, which
     * later center calculations halve.
     */
    public void measureAnchor() {
        anchorLeft=targetView.getLeft(); 
        anchorRight=targetView.getRight(); 
        anchorTop=targetView.getTop(); 
        anchorBottom=targetView.getBottom(); 
        
        anchorLocation= new int[2];
        targetView.getLocationOnScreen(anchorLocation);
        
        rootWidth = (targetView.getRootView().getRight()- (targetView.getRootView().getLeft()));
        rootHeight = (targetView.getRootView().getBottom()- (targetView.getRootView().getTop()));
        
        // Looked up on every bind, so the icon size follows the current resources.
        iconSizeId = context.getResources().getIdentifier("main_app_icon_size", "dimen", context.getPackageName());
    }
    
    /**
     * This is the teardown of dismiss, except that the overlay is not detached. Dropping the overlay references makes the next bind
     * create and attach a fresh overlay. The old overlay is only emptied, not removed from the
     * root.
     */
    public void reset() {
        // Teardown runs in the same order as dismiss: clear the binding, hide the shrunk icon,
        // stop the spinner, then empty the overlay.
        busy = false;
        targetView = null;
        if(iconView != null)
        {
            iconView.setVisibility(View.GONE);
            iconView = null;
        }
        childView = null;
        stopFrameAnimation();
        GlobalFlags.enabled = false;
        selfTarget = false;
        if(overlayLayout != null)
        overlayLayout.removeAllViews();
        animLayout = null;
        overlayLayout = null;
        active = false;
    }
    
    /**
     * Stops only the most recently stored spinner; earlier ones created in other calls are not
     * held.
     */
    public void stopFrameAnimation(){
        if(frameAnimation!=null){
            frameAnimation.stop();
        }
    }
    
    /**
     * Both branches post handler message 1 after 100 ms; with a ripple it is first told to finish.
     */
    public void scheduleDismiss() {
        if (!busy) {
            if (rippleView != null) {
                rippleView.finishRipple();
                handler.sendEmptyMessageDelayed(1, 100);
            }
            else
            {
                handler.sendEmptyMessageDelayed(1, 100);
            }
        }
    }

    /**
     * Full teardown: empties and detaches the overlay, drops every binding and flag, and hides the
     * shrunk icon, so the next bind starts from nothing.
     */
    public void dismiss() {
        busy = false;
        targetView = null;
        if(iconView != null)
        {
            iconView.setVisibility(View.GONE);
            iconView = null;
        }
        childView = null;
        stopFrameAnimation();
        GlobalFlags.enabled = false;
        selfTarget = false;
        if(overlayLayout != null)
        {
            overlayLayout.removeAllViews();
            // The overlay was added to the target's root view, so that root is its parent here.
            ViewParent overlayParent = overlayLayout.getParent();
            if(overlayParent != null)
                ((ViewGroup)overlayParent).removeView(overlayLayout);
        }
        animLayout = null;
        overlayLayout = null;
        active = false;
    }
    
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this object, normally the UI thread.
     */
    Handler handler  = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
            // Dismisses and then refreshes the adapter so list changes made by playMode mode 1
            // appear.
            case 1:
                dismiss();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                break;
            // Clears the state without detaching the overlay; nothing shown here posts message 2.
            case 2:
                reset();
                break;
            }
        }
    };
}
