/*
 * A sliding on/off switch view drawn from three bitmaps: an off track, an on track painted over it
 * when open, and a slider drawn at sliderX. Taps flip the state through onClick, while drags move
 * the slider by touch deltas and, on release, snap it to the nearer end. State changes go through
 * syncSlider and clampSlider, which bound the slider, redraw and, once setSpKey has been called,
 * persist the state as 1 or 0 in the "private_toggle" preferences. The first layout supplies the
 * sizes needed to place the slider.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * Title: MyToggleButton
 * <p>
 * Description: 带有切换效果的控件
 * </p>
 */
public class MyToggleButton extends View implements View.OnClickListener, View.OnTouchListener {
    private Context context;
    //开关关的图
    private Bitmap offBitmap;
    //开关开的图
    private Bitmap onBitmap;
    //开关块
    private Bitmap sliderBitmap;
    //画笔
    private Paint paint;

    //slider在x轴的起点
    private float sliderX;

    //ToggleBtn的高
    private int height;
    //ToggleBtn的宽
    private int width;
    //开关块的宽
    private int sliderWidth;
    //点击位置
    private int downX;
    //开关是否打开
    private boolean open;

    //判断是否在拖动
    private boolean moved;
    //上一次x点
    private int lastX;
    //是否已设置共享变量的key
    public boolean spKeySet = false;
    /**
     * Opened in the constructor. Toggles share this file and are kept apart by spKey.
     */
    private SharedPreferences prefs;
    /**
     * Lets onLayout place the slider only on the first layout, when width and sliderWidth first
     * hold measured values.
     */
    private boolean laidOut = false;
    /**
     * Key used until setSpKey replaces it.
     */
    private String spKey = "is_on";

    public MyToggleButton(Context context) {
        this(context, null);
    }

    public MyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnTouchListener(this);
        // MODE_MULTI_PROCESS, available from Honeycomb, makes getSharedPreferences reload the
        // file, so writes made by other processes are seen.
        int mode = Context.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Context.MODE_MULTI_PROCESS;
        }
        prefs = context.getSharedPreferences("private_toggle", mode);
        init();
    }

    /**
     * Decodes the three bitmaps at resource size; onLayout later scales them to the view.
     */
    private void init() {
        int switchOffId = ResourceHelper.getDrawableId(context, "switch_off");
        offBitmap = BitmapFactory.decodeResource(context.getResources(), switchOffId);
        int switchOnId = ResourceHelper.getDrawableId(context, "switch_on");
        onBitmap = BitmapFactory.decodeResource(context.getResources(), switchOnId);
        int switchSliderId = ResourceHelper.getDrawableId(context, "switch_slider");
        sliderBitmap = BitmapFactory.decodeResource(context.getResources(), switchSliderId);
        paint = new Paint();
        paint.setAntiAlias(true);
        this.setOnClickListener(this);
    }

    /**
     * //重新调整slider的位置
     */
    private void syncSlider() {
        // Open puts the slider flush against the right end: width 100 and sliderWidth 66 give
        // sliderX 34. Closed puts it at 0.
        if (open) {
            sliderX = 0 + width - sliderWidth;
        } else {
            sliderX = 0;
        }
        clampSlider();
    }

    /**
     * Bounds sliderX to the range 0 to width - sliderWidth, redraws, and writes the current state
     * when a preferences key is set. Also runs after each consumed touch event, so a drag redraws
     * the slider as it moves.
     */
    private void clampSlider() {
        int min = 0;
        int max = width - sliderWidth;
        sliderX = sliderX > min ? sliderX : min;   //防止越出左边界
        sliderX = sliderX < max ? sliderX : max;  //防止越出右边界
        invalidate();
        if (spKeySet) {
            saveState(open);
        }
    }

    /**
     * 1 means on and 0 off. A key never saved reads as 1, so toggles start open.
     */
    public int getSavedState() {
        return prefs.getInt(spKey, 1);
    }

    /**
     * 保存开关的值
     *
     * @param isOn
     * @return 保存的值是否改变
     */
    public boolean saveState(boolean isOn) {
        // Writes only when the stored value differs, and returns true exactly in that case. commit
        // writes synchronously.
        boolean result = true;
        int originState = prefs.getInt(spKey, 1);
        int newState = isOn ? 1 : 0;
        if (originState != newState) {
            prefs.edit().putInt(spKey, newState).commit();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 切换开关
     */
    public void toggle() {
        // Same effect as a tap, for callers; also persists the state when a key is set.
        open = !open;
        syncSlider();
    }

    @Override
    public void onClick(View v) {
        // Flips only when the gesture was not a drag.
        if (!moved) {
            open = !open;
            syncSlider();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The off track is always drawn first, the on track covers it when open, and the slider is
        // drawn last on top.
        canvas.drawBitmap(offBitmap, 0, 0, paint);
        if (open) {
            canvas.drawBitmap(onBitmap, 0, 0, paint);
        }
        canvas.drawBitmap(sliderBitmap, sliderX, 0, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.height = getMeasuredHeight();
        this.width = getMeasuredWidth();
        // The slider takes two thirds of the width after integer division: width 100 gives 100 / 3
        // * 2 = 66.
        this.sliderWidth = getMeasuredWidth() / 3 * 2;
        if (width > 0 && this.height > 0 && this.sliderWidth > 0) {
            // Runs on every layout pass with positive sizes, rescaling the bitmaps left by the
            // previous pass.
            offBitmap = Bitmap.createScaledBitmap(offBitmap, width, this.height, true);
            onBitmap = Bitmap.createScaledBitmap(onBitmap, width, this.height, true);
            sliderBitmap = Bitmap.createScaledBitmap(sliderBitmap, this.sliderWidth, this.height, true);
        }
        // Before the first layout, width is 0. So the first placement happens here, and later
        // layouts keep the current position.
        if (!laidOut) {
            laidOut = true;
            syncSlider();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Applied to AT_MOST specs: an 800 by 100 limit measures as 100 by 60 (800 / 8 and 100 / 5
        // * 3). Other modes take the given size.
        int defaultHeight = heightSize / 5 * 3;
        int defaultWidth = widthSize / 8;
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(defaultWidth, defaultHeight);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(defaultWidth, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, defaultHeight);
        } else {
            setMeasuredDimension(widthSize, heightSize);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // DOWN and a non-drag UP are passed to View.onTouchEvent, which turns them into a click
        // that reaches onClick. Returning its result skips clampSlider for those events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = (int) event.getX();
                moved = false;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                // Movement of more than 5 pixels from the down point marks the gesture as a drag;
                // smaller movement still counts as a tap.
                if (Math.abs(event.getX() - downX) > 5) {  //左右移动超过一定值,才算拖动。否则视为点击事件
                    moved = true;
                }
                int offset = (int) (event.getX() - lastX);
                lastX = (int) event.getX();
                // The slider follows the finger by the change since the last event; clampSlider
                // below keeps it on the track.
                sliderX += offset;  //增量导致的刷新

                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // Release snaps to the nearer end. With width 100 and sliderWidth 66 the
                    // midpoint is 34 / 2 = 17, so sliderX 20 opens the switch and 10 closes it.
                    if (this.sliderX > (width - sliderWidth) / 2) {
                        open = true;
                    } else {
                        open = false;
                    }
                    syncSlider();
                    moved = false;
                } else {
                    return super.onTouchEvent(event);
                }
                break;
        }
        // Reached for MOVE, for an UP that ends a drag and for other actions, which are all
        // consumed by returning true.
        clampSlider();
        return true;
    }

    public void setOpenOn(boolean open) {
        // Only sets the field. Nothing is redrawn or saved until something calls syncSlider, such
        // as the first layout.
        this.open = open;
    }

    /**
     * 使用共享数据是使用，默认值为true
     *
     * @param spKey
     */
    public void setSpKey(String spKey) {
        // Switches to persisted mode: the state is loaded from the key (1 means open) and the
        // slider is moved to match.
        this.spKeySet = true;
        this.spKey = spKey;
        open = getSavedState() == 1;
        syncSlider();
    }
}
