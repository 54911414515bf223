/*
 * A ScrollView that can animate to a position, can block or pass on touch events based on global
 * flags, and in delete mode turns a tap on an empty area into a broadcast. Callers set the delete
 * mode, the finish listener and the grid view from outside. animateScrollTo reports the end of
 * each animation to the listener.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.kxqp.ui.multiple.GearOpenAnimator;

public class MainScrollView extends ScrollView {
    private Context context;

    public interface AnimationFinishListener {
        void onAnimationFinish(boolean finish);
    }

    /**
     * Set through setDeleState. While it is true, onTouchEvent consumes each ACTION_DOWN.
     */
    private boolean deleMode;
    private AnimationFinishListener animationFinish = null;

    public void setDeleState(boolean deleState) {
        this.deleMode = deleState;
    }

    private MyGridView gridView;

    public MainScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainScrollView(Context context) {
        this(context,null);
    }

    public MainScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Scroll的动画
     *
     * @param x
     *            the position where to scroll on the X axis
     * @param y
     *            the position where to scroll on the Y axis
     */
    public void animateScrollTo(int x, int y) {
        // ObjectAnimator drives setScrollX and setScrollY through the property names. playTogether
        // runs both over the same 600 ms, so a diagonal move reaches x and y together.
        ObjectAnimator xTranslate = ObjectAnimator.ofInt(MainScrollView.this,
                "scrollX", x);
        ObjectAnimator yTranslate = ObjectAnimator.ofInt(MainScrollView.this,
                "scrollY", y);

        AnimatorSet animators = new AnimatorSet();
        animators.setDuration(600);
        animators.playTogether(xTranslate, yTranslate);
        animators.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is optional. A cancelled AnimatorSet also reaches onAnimationEnd,
                // so the listener is told true in that case too.
                if (null != animationFinish) {
                    animationFinish.onAnimationFinish(true);
                }
            }
        });
        animators.start();
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        GearOpenAnimator gearOpenAnimator = GearOpenAnimator.getInstance();

        // Returning true consumes the move before ScrollView or any child sees it; down and up
        // events still go through.
        if (ev.getAction() == MotionEvent.ACTION_MOVE
                && (GlobalFlags.enabled || gearOpenAnimator.active)) {
            // 标志开启时，不处理上下滑动的滚动事件
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While GlobalFlags.loaded is set, the view never takes a gesture away from its children.
        if (GlobalFlags.loaded) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 当处于编辑模式的时候，点击 那些空白区域，就退出编辑
        if (ev.getAction() == MotionEvent.ACTION_DOWN && deleMode) {
            // The action is the package name plus ".action.dele", for example
            // com.example.app.action.dele.
            Intent intent = new Intent(context.getPackageName()
                    + ".action.dele");
            context.sendBroadcast(intent);
            return true;
        }
        return super.onTouchEvent(ev);
    }


    public void setAnimationFinish(AnimationFinishListener animationFinish) {
        this.animationFinish = animationFinish;
    }

    public void setView(View view) {
        // The view must be a MyGridView, or the cast throws ClassCastException.
        gridView = (MyGridView) view;
    }
}
