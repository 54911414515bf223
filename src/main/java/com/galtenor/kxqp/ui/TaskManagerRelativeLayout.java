/*
 * A view with three children: an icon, a memory label and a one-line name label. They are added in
 * that order and positioned by index. onMeasure sizes the view from the largest child unless the
 * size is exact, and onLayout places the labels to the right of the icon. The whole group is then
 * shifted by a centering offset. Text and image are set afterwards by resource name through the
 * public setters.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.util.DensityUtil;

public class TaskManagerRelativeLayout extends RelativeLayout {

    private Context context;
    private Resources resources;
    /**
     * Scratch value reused by the setters and getResourceId. It holds only the id from the latest
     * lookup.
     */
    private int resourceId;
    private String packageName;

    private int maxChildWidth;

    private ImageView iconView;
    private TextView nameView;
    private TextView memoryView;


    public TaskManagerRelativeLayout(Context context) {
        this(context, null);
    }

    public TaskManagerRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaskManagerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        this.resources = context.getResources();
        this.packageName = context.getPackageName();

        initViews();
    }

    /**
     * 获取资源ID
     *
     * @param rName 资源名
     * @param defType 资源类型
     * @return 资源ID
     */
    private int getResourceId(String rName, String defType) {
        // Returns 0 when no resource has that name and type. Callers treat 0 as "leave the view
        // unchanged".
        resourceId = resources.getIdentifier(rName, defType, packageName);

        return resourceId;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        LayoutParams childLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        iconView = new ImageView(context);
        iconView.setLayoutParams(childLp);

        memoryView = new TextView(context);
        memoryView.setLayoutParams(childLp);
        memoryView.setTextSize(14);
        memoryView.setTextColor(Color.WHITE);

        // The name label gets a fixed 60 dp width, converted by DensityUtil. Together with single
        // line and END ellipsis, this cuts long names with "…".
        LayoutParams textViewLp = new LayoutParams(DensityUtil.dipToPx(context, 60),
                LayoutParams.WRAP_CONTENT);
        nameView = new TextView(context);
        nameView.setTextSize(12);
        nameView.setTextColor(0xAAFFFFFF);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        nameView.setLayoutParams(textViewLp);

        // The add order defines the indexes onLayout relies on: 0 icon, 1 memory, 2 name.
        addView(iconView);
        addView(memoryView);
        addView(nameView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child;
        int left;
        int top;

        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++){
            child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Padding is zeroed on every layout pass, so padding set on a child elsewhere is
            // overwritten.
            child.setPadding(0, 0, 0, 0);

            left = 0;
            top = 0;
            switch(i){
                case 0:
                    left = 0;
                    top = 0;
                    break;
                case 1:
                    left = getChildAt(0).getMeasuredWidth() + 20;
                    // Centers the memory label vertically on the icon. For example, an icon 48
                    // high and a label 20 high give top = -(20 - 48) / 2 = 14.
                    top = -(getChildAt(1).getMeasuredHeight() -
                            getChildAt(0).getMeasuredHeight()) / 2;
                    break;
                case 2:
                    left = getChildAt(0).getMeasuredWidth() + 20;
                    // The name sits 10 px below the memory label, starting from the view's top.
                    top = getChildAt(1).getMeasuredHeight() + 10;
                    break;
            }

            // 把子view控件右移（总长度-其中一个子视图长度*5-控件间距）/2)
            left = left + (getMeasuredWidth() - getChildAt(0).getMeasuredWidth() * 5 - 20) / 2;
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Children are measured with the parent's own specs, so each child's measured size
        // reflects the full available space.
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);
        int childCount = this.getChildCount();
        int childWidth = 0;
        int childHeight = 0;
        int realWidth = 0;
        int realHeight = 0;
        for(int i = 0; i < childCount; i++){
            View view = this.getChildAt(i);
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();
            realWidth = realWidth > measuredWidth ? realWidth : measuredWidth;
            realHeight = realHeight > measuredHeight ? realHeight : measuredHeight;
        }
        maxChildWidth = realWidth;
        // Math.max(20, 10) is always 20. With a largest child 48 wide, the width becomes 48 * 2 +
        // 20 = 116, then 136 after the extra 20 below when not EXACTLY.
        childWidth = realWidth * 2 + Math.max(20, 10);
        childHeight = realHeight * 2 + Math.max(20, 10);

        if(widthMode == MeasureSpec.EXACTLY)
            childWidth = widthSize;
        else
            childWidth = childWidth + 20;

        // Unlike the width, a non-exact height gets no extra 20 and is twice the tallest child
        // plus 20.
        if(heightMode == MeasureSpec.EXACTLY)
            childHeight = heightSize;
        setMeasuredDimension(childWidth, childHeight);
    }

    /**
     * 设置控件的图片
     */
    public void setDrawableName(String drawableName) {
        // The icon is left unchanged when the name resolves to no drawable.
        resourceId = StyleUtils.getDrawableId(context, drawableName);

        if (resourceId > 0) {
            iconView.setImageDrawable(resources.getDrawable(resourceId));
        }
    }

    /**
     * 设置控件的文字
     */
    public void setMemoryText(String text) {
        // Always appends " M", so callers pass only the number.
        memoryView.setText(text + " M");
    }

    /**
     * 设置控件的文字
     */
    public void setNameText(String textName) {
        // Takes a string resource name, not display text. An unknown name leaves the previous text
        // in place.
        resourceId = getResourceId(textName, "string");

        if ((resourceId > 0) && (nameView != null)) {
            nameView.setText(resources.getString(resourceId));
        }
    }
}
