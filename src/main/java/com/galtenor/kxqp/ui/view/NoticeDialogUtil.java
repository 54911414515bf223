/*
 * Builds a themed notice dialog with a centered message, a left button and a right button, and
 * returns it without showing it. The message is wrapped in a RelativeLayout inside the fl_content
 * frame. Each button click passes the dialog to the Callback, so closing it is left to the caller.
 * Layouts, styles, colors and view ids are looked up by name.
 */
package com.galtenor.kxqp.ui.view;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

public class NoticeDialogUtil {

    /**
     * Returns null when context is null, content is empty, the dialog_custom_ly layout cannot be
     * inflated, or the activity is finishing. context is cast to Activity, so any other Context
     * type throws ClassCastException. callback must be non-null by the time a button is clicked.
     */
    public static Dialog showNoticeDialog(Context context, String content, boolean hideLeftBtn, String leftStr,
            String rightStr, Callback callback) {
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
            return null;
        }
        View dialogView = ResourceHelper.getLayoutView(context, "dialog_custom_ly");
        if (dialogView == null) {
            return null;
        }
        int themeId = ResourceHelper.getStyleId(context, "pop_custom_dialog_theme");
        Dialog dialog = new Dialog(context, themeId);
        // Runs after the Dialog object is built, but returns before the dialog gets content or can
        // be shown.
        if (((Activity) context).isFinishing()) {
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        Resources resources = context.getResources();
        // The window background comes from the dialog_bg_color color resource.
        int backgroundResId = resources.getIdentifier("dialog_bg_color", "color", context.getPackageName());
        window.setBackgroundDrawableResource(backgroundResId);
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width, height wrapped to the content, centered.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        int viewId = ResourceHelper.getViewId(context, "fl_content");
        if (viewId != 0) {
            FrameLayout flContent = dialogView.findViewById(viewId);
            // content was already checked above, so only a missing frame skips this block.
            if (flContent != null && !TextUtils.isEmpty(content)) {
                final TextView tvMsgContent = new TextView(context);
                tvMsgContent.setText(content);
                int colorId = ResourceHelper.getColorId(context, "dialog_content_color");
                tvMsgContent.setTextColor(context.getResources().getColor(colorId));
                tvMsgContent.setTextSize(16);
                // Adds 15 pixels of extra space between lines, with a multiplier of 1.
                tvMsgContent.setLineSpacing(15, 1);
                tvMsgContent.setGravity(Gravity.CENTER);
                tvMsgContent.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout relativeLayout = new RelativeLayout(context);
                relativeLayout.setLayoutParams(layoutParams);
                relativeLayout.addView(tvMsgContent);
                // Any children the layout placed in the frame are replaced by the message.
                if (flContent.getChildCount() > 0) flContent.removeAllViews();
                flContent.addView(relativeLayout);
            }
        }
        TextView tvLeft = null;
        viewId = ResourceHelper.getViewId(context, "tv_left");
        if (viewId != 0) {
            tvLeft = dialogView.findViewById(viewId);
            // GONE takes the hidden button out of the layout, so it uses no space.
            if (hideLeftBtn) {
                tvLeft.setVisibility(View.GONE);
            } else {
                tvLeft.setVisibility(View.VISIBLE);
            }
            // An empty label keeps the text defined in the layout; the right button follows the
            // same rule.
            if (!TextUtils.isEmpty(leftStr)) {
                tvLeft.setText(leftStr);
            }
        }
        if (tvLeft != null) {
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is handed to the callback, which decides whether to dismiss it.
                    callback.onLeftClick(dialog);
                }
            });
        }
        TextView tvRight = null;
        viewId = ResourceHelper.getViewId(context, "tv_right");
        if (viewId != 0) {
            tvRight = dialogView.findViewById(viewId);
            if (!TextUtils.isEmpty(rightStr)) {
                tvRight.setText(rightStr);
            }
        }
        if (tvRight != null) {
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onRightClick(dialog);
                }
            });
        }
        // The caller must call show() on the result.
        return dialog;
    }

    /**
     * Receives button clicks together with the dialog they came from.
     */
    public interface Callback {

        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }
}
