/*
 * Builds Dialogs from the shared layout "dialog_custom_ly", found by name at runtime through
 * ResourceHelper. It fills in an optional title, the message text, up to two buttons and an
 * optional checkbox row. createNoticeDialog and createButtonDialog each do the full build.
 * createTwoButtonDialog and createButtonDialogWithEmptyTitle only forward to createButtonDialog
 * with an empty title. Dialogs are returned without being shown. A button click only calls the
 * DialogButtonListener with the dialog and does not dismiss it. Each full builder returns null
 * when the context is null, the message is empty, the layout cannot be inflated, or the Activity
 * is finishing.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.common.ViewUtils;

/**
 * 通用模板弹窗，任意组装文本内容及按钮个数
 */
public class NoticeDialogUtil {

    private static final String TAG ="CustomNoticeDialogUtil";

    /**
     * 复选框选中非选中切换回调
     */
    public interface CheckListener{

        /**
         * Called with the new state each time the checkbox is toggled.
         */
        void onChecked(boolean isChecked);

    }


    /**
     * Click callbacks for the two buttons. Each receives the dialog that owns the button.
     */
    public interface DialogButtonListener{

        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);

    }

    /**
     * 创建样式相同，文本不同的通用模板弹窗
     *
     * @param isTitleCenter 标题是否水平居中
     * @param isLeft 文本内容是否左对齐，否则居中
     * @param hideLeft 左边按钮是否隐藏
     * @param needCheckBox 是否需要复选框
     * @param listener2 复选框监听回调，仅当needCheckBox=true时有效
     * @return 已设置好布局的Dialog，条件不满足时返回null
     */
    public static Dialog createNoticeDialog(final Context context, CharSequence title, boolean isTitleCenter, boolean isLeft, CharSequence content, boolean hideLeft,
                                            String leftContent, String rightContent, final DialogButtonListener listener, boolean needCheckBox, final CheckListener listener2){
        if(context == null){
            Log.d(TAG,"getNoticeDialog context is null");
            return null ;
        }
        if(TextUtils.isEmpty(content)){
            Log.d(TAG,"content is empty");
            return null ;
        }
        // Layouts, ids, styles and colours are looked up by name, not through R constants. A
        // missing layout ends the build with null.
        View layoutView = ResourceHelper.getLayoutView(context, "dialog_custom_ly");
        if(layoutView == null){
            return null ;
        }
        int themeId = ResourceHelper.getStyleId(context, "pop_custom_dialog_theme");
        final Dialog mCustomDialog = new Dialog(context, themeId);
        // The context is cast to Activity, so a context that is not an Activity throws
        // ClassCastException here. A finishing Activity gets null instead of a dialog.
        if (((Activity)context).isFinishing()) {
            Log.d(TAG,"activity is finish");
            return null;
        }
        mCustomDialog.setContentView(layoutView);
        // The checkbox row is shown only when needCheckBox is true. listener2 may be null, and in
        // that case toggles are ignored.
        if (needCheckBox) {
            LinearLayout checkLayout = (LinearLayout) layoutView.findViewById(ResourceHelper.getViewId(context, "ll_checkbox"));
            if(checkLayout != null){
                checkLayout.setVisibility(View.VISIBLE);
                // cb_noToast is looked up without a null check, so it must exist whenever
                // ll_checkbox does.
                CheckBox checkBox = (CheckBox) layoutView.findViewById(ResourceHelper.getViewId(context, "cb_noToast"));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(listener2 != null){
                            listener2.onChecked(b);
                        }
                    }
                });
            }

        }else{
            LinearLayout checkLayout = (LinearLayout) layoutView.findViewById(ResourceHelper.getViewId(context, "ll_checkbox"));
            if(checkLayout != null){
                // GONE removes the row from the layout, so it takes no space.
                checkLayout.setVisibility(View.GONE);
            }

        }
        Window window = mCustomDialog.getWindow();
        Resources resource = context.getResources();
        // getIdentifier returns 0 when the app has no colour with this name in its own package.
        int dialog_bg_size = resource.getIdentifier("dialog_bg_color", "color", context.getPackageName());
        window.setBackgroundDrawableResource(dialog_bg_size);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window fills the parent's width, wraps its content's height and is centred.
        lp.width = android.app.ActionBar.LayoutParams.MATCH_PARENT;

        lp.height = android.app.ActionBar.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        //修改布局实际内容
        int tvTitleId = ResourceHelper.getViewId(context, "tv_title");
        // When title is empty, tv_title keeps its layout text. Centring adds a RelativeLayout
        // rule, so the title view must have RelativeLayout params or the cast throws.
        if (tvTitleId != 0){
                TextView textView = (TextView) layoutView.findViewById(tvTitleId);
                if(!TextUtils.isEmpty(title)) {
                    textView.setText(title);
                }
                if(isTitleCenter){
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);  //水平居中
                    textView.setLayoutParams(layoutParams);

                }
        }

        int flContentId = ResourceHelper.getViewId(context, "fl_content");
        if (flContentId != 0){
            FrameLayout flContent = (FrameLayout) layoutView.findViewById(flContentId);
            if (flContent != null ){
                // content is never empty here, because the early check has already returned null
                // for that case.
                if(!TextUtils.isEmpty(content)) {
                    TextView textView = new TextView(context);
                    textView.setText(content);
                    textView.setTextColor(ResourceHelper.getColor(context, "dialog_content_color"));
                    // Size 16 uses setTextSize's default unit, sp. setLineSpacing adds 15 px
                    // between lines with a multiplier of 1.
                    textView.setTextSize(16);
                    textView.setLineSpacing(15, 1f);
                    if(isLeft) {
                        textView.setGravity(Gravity.LEFT);
                    }else{
                        textView.setGravity(Gravity.CENTER);
                    }
                    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The message is wrapped in a RelativeLayout that is centred in its parent.
                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    RelativeLayout relativeLayout2 = new RelativeLayout(context);
                    relativeLayout2.setLayoutParams(relativeLayoutParams);
                    relativeLayout2.addView(textView);

                    // Existing children of fl_content are removed, so the new message is the only
                    // content.
                    if (flContent.getChildCount() > 0) {
                        flContent.removeAllViews();
                    }
                    flContent.addView(relativeLayout2);
                }
            }
        }

        int tvLeftId = ResourceHelper.getViewId(context, "tv_left");
        TextView tv_left = null;
        if (tvLeftId != 0){
            tv_left = (TextView) layoutView.findViewById(tvLeftId);
            // hideLeft uses GONE, so only the right button remains. Empty button text keeps the
            // layout's label.
            if(hideLeft){
                tv_left.setVisibility(View.GONE);
            }else{
                tv_left.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(leftContent)){
                tv_left.setText(leftContent);
            }
        }

        if (tv_left != null){
            tv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // listener is not checked for null, so a click with a null listener throws
                    // NullPointerException.
                    listener.onLeftClick(mCustomDialog);
                }
            });
        }

        int tvRightId = ResourceHelper.getViewId(context, "tv_right");
        TextView tv_right = null;
        if (tvRightId != 0){
            tv_right = (TextView) layoutView.findViewById(tvRightId);
            // Only this builder applies the named selector drawable to the right button.
            // createButtonDialog keeps the layout's background.
            ViewUtils.setBgDrawable(tv_right, StyleUtils.getDrawableByName(context,"dialog_bt_right_selector"), "tv_right");

            if (!TextUtils.isEmpty(rightContent)){
                tv_right.setText(rightContent);
            }
        }

        if(tv_right != null){
            tv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRightClick(mCustomDialog);
                }
            });
        }

        return mCustomDialog;
    }


    /**
     * 创建不带标题、内容居中的通用模板弹窗
     *
     * @param hideLeft 左边按钮是否隐藏
     */
    public static Dialog createTwoButtonDialog(final Context context, String content, boolean hideLeft, String leftContent, String rightContent, final DialogButtonListener listener){
        // Forwards with the message centred (isLeft is false), an empty title and no checkbox.
        return createButtonDialogWithEmptyTitle(context,false,content,hideLeft,leftContent,rightContent,listener,false,null);
    }

    /**
     * 创建不带标题的通用模板弹窗
     *
     * @param isLeft 文本内容是否左对齐，否则居中
     * @param hideLeft 左边按钮是否隐藏
     */
    public static Dialog createButtonDialogWithEmptyTitle(final Context context, boolean isLeft, String content, boolean hideLeft, String leftContent, String rightContent, final DialogButtonListener listener, boolean needCheckBox, final CheckListener listener2){
        // The empty title means createButtonDialog leaves tv_title as the layout defines it.
        return createButtonDialog(context,"",isLeft,content,hideLeft,leftContent,rightContent,listener,needCheckBox,listener2);

    }

    /**
     * 创建带标题的通用模板弹窗，标题为空时不设置
     *
     * @param isLeft 文本内容是否左对齐，否则居中
     * @param hideLeft 左边按钮是否隐藏
     */
    public static Dialog createButtonDialog(final Context context,String title, boolean isLeft, String content, boolean hideLeft, String leftContent, String rightContent, final DialogButtonListener listener, boolean needCheckBox, final CheckListener listener2){
        // Same early checks, checkbox handling and window setup as createNoticeDialog. It differs
        // in how the title and the right button are set up.
        if(context == null){
            Log.d(TAG,"getNoticeDialog context is null");
            return null ;
        }
        if(TextUtils.isEmpty(content)){
            Log.d(TAG,"content is empty");
            return null ;
        }
        View layoutView = ResourceHelper.getLayoutView(context, "dialog_custom_ly");
        if(layoutView == null){
            return null ;
        }
        int themeId = ResourceHelper.getStyleId(context, "pop_custom_dialog_theme");
        final Dialog mCustomDialog = new Dialog(context, themeId);
        // Same Activity cast as above, with the same ClassCastException for a context that is not
        // an Activity.
        if (((Activity)context).isFinishing()) {
            Log.d(TAG,"activity is finish");
            return null;
        }
        mCustomDialog.setContentView(layoutView);
        if (needCheckBox) {
            LinearLayout checkLayout = (LinearLayout) layoutView.findViewById(ResourceHelper.getViewId(context, "ll_checkbox"));
            if(checkLayout != null){
                checkLayout.setVisibility(View.VISIBLE);
                CheckBox checkBox = (CheckBox) layoutView.findViewById(ResourceHelper.getViewId(context, "cb_noToast"));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(listener2 != null){
                            listener2.onChecked(b);
                        }
                    }
                });
            }
        }else{
            LinearLayout checkLayout = (LinearLayout) layoutView.findViewById(ResourceHelper.getViewId(context, "ll_checkbox"));
            if(checkLayout != null){
                checkLayout.setVisibility(View.GONE);
            }
        }
        Window window = mCustomDialog.getWindow();

        Resources resource = context.getResources();
        int dialog_bg_size = resource.getIdentifier("dialog_bg_color", "color", context.getPackageName());
        // With no matching colour this receives resource id 0.
        window.setBackgroundDrawableResource(dialog_bg_size);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = android.app.ActionBar.LayoutParams.MATCH_PARENT;
        lp.height = android.app.ActionBar.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        //修改布局实际内容

        int flContentId = ResourceHelper.getViewId(context, "fl_content");
        if (flContentId != 0){
            FrameLayout flContent = (FrameLayout) layoutView.findViewById(flContentId);
            if (flContent != null ){
                // content cannot be empty here, because of the early return above.
                if(!TextUtils.isEmpty(content)) {
                    TextView textView = new TextView(context);
                    textView.setText(content);
                    textView.setTextColor(ResourceHelper.getColor(context, "dialog_content_color"));
                    textView.setTextSize(16);
                    textView.setLineSpacing(15, 1f);
                    if(isLeft) {
                        textView.setGravity(Gravity.LEFT);
                    }else{
                        textView.setGravity(Gravity.CENTER);
                    }
                    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    RelativeLayout relativeLayout2 = new RelativeLayout(context);
                    relativeLayout2.setLayoutParams(relativeLayoutParams);
                    relativeLayout2.addView(textView);

                    // Old children are removed, so only the message added next remains.
                    if (flContent.getChildCount() > 0) {
                        flContent.removeAllViews();
                    }
                    flContent.addView(relativeLayout2);
                }
            }
        }

        // Unlike createNoticeDialog, the title is made VISIBLE only when it is not empty, and it
        // is never centred. An empty title leaves tv_title's visibility and text as the layout
        // defines them.
        int tvTitleId = ResourceHelper.getViewId(context, "tv_title");
        if (tvTitleId != 0){
            TextView textView = (TextView) layoutView.findViewById(tvTitleId);
            if (!TextUtils.isEmpty(title)){
                textView.setVisibility(View.VISIBLE);
                textView.setText(title);
            }
        }

        int tvLeftId = ResourceHelper.getViewId(context, "tv_left");
        TextView tv_left = null;
        if (tvLeftId != 0){
            tv_left = (TextView) layoutView.findViewById(tvLeftId);
            // Empty leftContent keeps the layout's label for the left button.
            if(hideLeft){
                tv_left.setVisibility(View.GONE);
            }else{
                tv_left.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(leftContent)){
                tv_left.setText(leftContent);
            }
        }

        if (tv_left != null){
            tv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null listener throws NullPointerException when this button is clicked.
                    listener.onLeftClick(mCustomDialog);
                }
            });
        }

        // No selector drawable is applied here, so the right button keeps the layout's background.
        int tvRightId = ResourceHelper.getViewId(context, "tv_right");
        TextView tv_right = null;
        if (tvRightId != 0){
            tv_right = (TextView) layoutView.findViewById(tvRightId);

            if (!TextUtils.isEmpty(rightContent)){
                tv_right.setText(rightContent);
            }
        }

        if(tv_right != null){
            tv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // As with the left button, listener must be non-null when the button is
                    // clicked.
                    listener.onRightClick(mCustomDialog);
                }
            });
        }

        // Only builds the dialog. The caller shows it and dismisses it from the listener.
        return mCustomDialog;
    }


}
