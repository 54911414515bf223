/*
 * A layout that launches balloon images in a steady stream and flies each one along a projectile
 * path across the screen. startShuffle starts a worker thread that sends a message to a
 * main-thread Handler every 100 ms. For each message the Handler spawns one balloon with a random
 * start point, velocities, acceleration and tint. Each balloon gets a 3-second ValueAnimator that
 * moves it and then removes it. The animators list is shared by spawning, the end listener and
 * stopShuffle, which ends the thread loop and, 100 ms later, ends any running animators and clears
 * shuffling.
 */
package com.galtenor.kxqp.sdk;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ShuffleView extends RelativeLayout {
    private Context context;

    /**
     * Four tinted variants of one balloon image: index 0 is the resource itself, and 1 to 3 are
     * scaled bitmap copies of it; spawnBalloon picks one at random.
     */
    private Drawable[] balloonDrawables;
    /**
     * Bounds for the random path values drawn in spawnBalloon, in pixels (velocities per evaluator
     * time unit, where t runs from 0 to 3); all are set once in init from the screen size.
     */
    private float velocityXMin;
    private int screenWidth;
    private int screenHeight;
    private float startXMin;
    private float startXMax;
    private float startYMin;
    private float startYMax;
    private float velocityXMax;
    private float velocityYMin;
    private float velocityYMax;
    private float accelerationMin;
    private float accelerationMax;

    /**
     * Loop condition of the tick thread; stopShuffle clears it so the loop exits after its current
     * sleep.
     */
    private boolean running = true;
    /**
     * True from startShuffle until stopShuffle's delayed cleanup runs, so it stays true for about
     * 100 ms after a stop.
     */
    private boolean shuffling = false;

    private List<ValueAnimator> animators;
    private ShuffleListener shuffleListener;

    /**
     * Start point, initial velocity and vertical acceleration of one balloon, read by its
     * animator's evaluator on every frame.
     */
    private class BalloonPath {
        public float startX, startY;
        public float velocityX, velocityY;
        public float acceleration;

        public BalloonPath(float sx, float sy, float vx, float vy, float a) {
            startX = sx;
            startY = sy;
            velocityX = vx;
            velocityY = vy;
            acceleration = a;
        }
    }

    public interface ShuffleListener {

    }

    public ShuffleView(Context context) {
        super(context);
        init(context);
    }

    public ShuffleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Returns a value in [min, max + 1), because of the +1. For example, min 0 and max 3 gives [0,
     * 4), so the int cast in spawnBalloon picks indices 0 to 3 evenly; when min equals max, the
     * result still varies by up to one pixel.
     */
    private float randomBetween(float min, float max) {
        double rd = (Math.random() * (max - min + 1)) + min;
        return (float) rd;
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap, using RGB_565 only when the
     * drawable reports itself opaque; returns null for a null drawable or when the allocation runs
     * out of memory.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            try {
                bitmap = Bitmap
                        .createBitmap(
                                width,
                                height,
                                
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                        : Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                return bitmap;
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Builds a w by h pixel copy by scaling the source bitmap with factors w/iw and h/ih; for
     * example, iw 100 and w 64 gives sx 0.64. Non-bitmap drawables are rasterised first; a null
     * drawable yields null.
     */
    private BitmapDrawable scaleDrawable(Context context, Drawable drawable,
            int w, int h) {
        BitmapDrawable bd = null;
        if (drawable != null) {
            int iw = drawable.getIntrinsicWidth();
            int ih = drawable.getIntrinsicHeight();
            Bitmap bm = null;
            if (drawable instanceof BitmapDrawable) {
                bm = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bm = toBitmap(drawable);
            }
            Matrix m = new Matrix();
            float sx = (float) w / iw;
            float sy = (float) h / ih;
            m.postScale(sx, sy);
            Bitmap bbm = Bitmap.createBitmap(bm, 0, 0, iw, ih, m, true);
            bd = new BitmapDrawable(context.getResources(), bbm);
        }
        return bd;
    }

    /**
     * Builds the four balloon variants, then derives every random range from the screen size, so
     * these values depend on the display at construction time.
     */
    @SuppressWarnings("deprecation")
    private void init(Context context) {
        this.context = context;
        DisplayUtils.init(context);

        // The balloon is found by resource name at runtime; if no drawable named shuffle_balloon
        // exists, the id is 0 and getDrawable throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier("shuffle_balloon", "drawable", context.getPackageName());
        Drawable d0 = getResources().getDrawable(resId);
        balloonDrawables = new Drawable[4];
        balloonDrawables[0] = d0;
        // SRC_IN replaces every visible pixel with the solid tint while keeping the image's alpha
        // shape, so each variant is one flat color.
        balloonDrawables[0].setColorFilter(0xffff007e, PorterDuff.Mode.SRC_IN);
        balloonDrawables[1] = scaleDrawable(context, d0,DisplayUtils.dip2px(64.0f), DisplayUtils.dip2px(127.0f));
        balloonDrawables[1].setColorFilter(0xff00e4ff, PorterDuff.Mode.SRC_IN);
        balloonDrawables[2] = scaleDrawable(context, d0,DisplayUtils.dip2px(72.0f), DisplayUtils.dip2px(143.0f));
        balloonDrawables[2].setColorFilter(0xff00ff9c, PorterDuff.Mode.SRC_IN);
        balloonDrawables[3] = scaleDrawable(context, d0,DisplayUtils.dip2px(68.0f), DisplayUtils.dip2px(135.0f));
        balloonDrawables[3].setColorFilter(0xfffff000, PorterDuff.Mode.SRC_IN);

        screenWidth = DisplayUtils.getScreenWidth(context);
        screenHeight = DisplayUtils.getScreenHeight(context);
        // Min equals max, so every balloon starts about 98 dp left of the view's edge
        // (spawnBalloon negates it), give or take randomBetween's extra pixel.
        startXMin = DisplayUtils.dip2px(98.0f);
        startXMax = startXMin;
        startYMin = screenHeight / 4.0f;
        startYMax = screenHeight * 0.8f;
        // At t = 3, the slowest balloon moves (W + start)/3 × 3 = W + start pixels, so it just
        // reaches the right edge. For example, W 1080 and start 294 give vx 458, and x = -294 +
        // 458 × 3 = 1080.
        velocityXMin = (screenWidth + startXMax) / 3.0f;
        velocityXMax = screenWidth * 1.2f;
        velocityYMin = 0.0f;
        velocityYMax = screenHeight / 3.0f;
        // Integer division happens before the cast; spawnBalloon negates these values so that
        // balloons accelerate upward (screen y grows downward).
        accelerationMin = (float) (screenHeight / 2);
        accelerationMax = (float) (screenHeight / 1);
        animators = new ArrayList<ValueAnimator>();
    }

    /**
     * Adds the view, then drives its position from a ValueAnimator whose evaluator computes the
     * point from path and fraction; the given start and end values are ignored.
     */
    @SuppressLint("NewApi")
    private void launchBalloon(final View view, final BalloonPath path) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp.leftMargin = -screenWidth / 2;
        addView(view, lp);
        final ValueAnimator animator = new ValueAnimator();
        animators.add(animator);
        animator.setDuration(3000);
        // A single object value is only a placeholder; the evaluator below returns the real
        // position.
        animator.setObjectValues(new PointF(path.startX, path.startY));
        animator.setInterpolator(new LinearInterpolator());
        animator.setEvaluator(new TypeEvaluator() {
            // Projectile motion: constant horizontal speed, vertical speed plus acceleration
            public PointF evaluatePoint(float fraction, PointF startValue,
                    PointF endValue) {
                PointF point = new PointF();
                // A linear interpolator over 3000 ms makes t run from 0 to 3, which equals the
                // seconds elapsed; y = y0 + vy·t + ½·a·t².
                float timeFactor = 3.0f;
                float t = fraction * timeFactor;
                point.x = path.startX + path.velocityX * t;
                point.y = path.startY + path.velocityY * t + 0.5f
                        * path.acceleration * t * t;

                return point;
            }

            @Override
            public Object evaluate(float fraction, Object arg1, Object arg2) {
                return evaluatePoint(fraction, (PointF) arg1, (PointF) arg2);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            // Removes the balloon view and its animator, so the list holds only animations that
            // have not ended; animator.end() in stopShuffle also triggers this.
            @Override
            public void onAnimationEnd(Animator arg0) {
                removeView(view);
                animators.remove(animator);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                PointF point = (PointF) animator.getAnimatedValue();
                view.setX(point.x);
                view.setY(point.y);
            }
        });
    }

    /**
     * Runs on a worker thread and only sends messages, so balloon views are created on the
     * Handler's thread. Exceptions, including interrupts, are swallowed, and the loop continues
     * until running is false.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            while (running) {
                try {
                    long randtime = 100;
                    Thread.sleep(randtime);
                    Message message = messageHandler.obtainMessage();
                    message.what = 0;
                    messageHandler.sendMessage(message);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that constructs this view; only
     * message code 0 spawns a balloon.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ShuffleView.this.spawnBalloon();
            }
        }
    };

    private void spawnBalloon() {
        // The start x is negated so that balloons begin off the left edge.
        float startX = -randomBetween(startXMin, startXMax);
        float startY = randomBetween(startYMin, startYMax);
        float velocityX = randomBetween(velocityXMin, velocityXMax);
        float velocityY = randomBetween(velocityYMin, velocityYMax);
        float acceleration = -randomBetween(accelerationMin, accelerationMax);
        final BalloonPath path = new BalloonPath(startX, startY, velocityX,
                velocityY, acceleration);
        ImageView imageView = new ImageView(context);
        // (int) of a value in [0, 4) gives an index from 0 to 3; Drawable instances are shared by
        // every ImageView that uses the same variant.
        imageView.setBackgroundDrawable(balloonDrawables[(int) randomBetween(0.0f, 3.0f)]);
        launchBalloon(imageView, path);
    }

    /**
     * Each call starts another tick thread, so two calls would double the spawn rate.
     */
    public void startShuffle() {
        shuffling = true;
        new Thread(tickRunnable).start();
    }

    public boolean isShuffling() {
        return shuffling;
    }

    /**
     * Clears running, then after 100 ms ends each still-running animator on the Handler's thread;
     * ending fires onAnimationEnd, which removes that balloon's view.
     */
    @SuppressLint("NewApi")
    public void stopShuffle() {
        running = false;
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy because end() triggers onAnimationEnd, which removes
                // entries from animators during the loop.
                for (ValueAnimator animator : new ArrayList<ValueAnimator>(animators)) {
                    if (animator.isRunning()) {
                        animator.end();
                    }
                }
                animators.clear();
                shuffling = false;
            }
        }, 100);
    }

    public void setShuffleListener(ShuffleListener listener) {
        shuffleListener = listener;
    }
}
