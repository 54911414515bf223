/*
 * Builds a notice dialog from the layout resource "dialog_custom_ly". Views are found by resource
 * name through ResourceHelper, and the content string is placed in a generated TextView. Two
 * buttons report clicks to a DialogClickListener, and an optional checkbox row reports its state
 * to an OnCheckChangedListener. The dialog is returned configured but not shown, or null when it
 * cannot be built.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

public class NoticeDialogUtil {

    /**
     * Both callbacks receive the dialog itself. Nothing here dismisses it, so the implementation
     * must close it when needed.
     */
    public interface DialogClickListener {
        /**
         * called when the left button is clicked
         */
        void onLeftClick(Dialog dialog);

        /**
         * called when the right button is clicked
         */
        void onRightClick(Dialog dialog);
    }

    /**
     * Fires on every checkbox toggle with the new state, not only when the dialog closes.
     */
    public interface OnCheckChangedListener {
        /**
         * called when the checkbox state changes
         */
        void onCheckedChange(boolean checked);
    }


    /**
     * create the notice dialog
     *
     * @param context       context
     * @param content       content
     * @param isOutsideCancel hides the left button when true
     * @param leftText      the left text
     * @param rightText     the right text
     * @param dialogClickListener the onCustomClickListener
     */
    public static Dialog showNoticeDialog(Context context, final String content,
                                          boolean isOutsideCancel,
                                          final String leftText,
                                          final String rightText,
                                          final NoticeDialogUtil.DialogClickListener dialogClickListener) {
        // Short form: centered text and the checkbox row hidden, so no checkbox listener is
        // needed.
        return showNoticeDialog(context,
                false, content, isOutsideCancel, leftText, rightText, dialogClickListener,
                false,
                null);
    }

    /**
     * create the notice dialog
     *
     * @param context       context
     * @param isUseGravity  isUseGravity
     * @param content       content
     * @param isOutsideCancel hides the left button when true
     * @param leftText      the left text
     * @param rightText     the right text
     * @param dialogClickListener the onCustomClickListener
     * @param hasCheckbox   hasCheckbox
     * @param changedListener OnCheckedChangeListener
     * @return dialog
     */
    public static Dialog showNoticeDialog(Context context,
                                          boolean isUseGravity,
                                          final String content,
                                          boolean isOutsideCancel,
                                          final String leftText,
                                          final String rightText,
                                          final NoticeDialogUtil.DialogClickListener dialogClickListener,
                                          final boolean hasCheckbox,
                                          final OnCheckChangedListener changedListener) {
        // Returns null in four cases: a null context, empty content, a missing layout, or an
        // Activity that is already finishing. Callers must check the result before showing it.
        Dialog dialog;
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            dialog = null;
        } else if (TextUtils.isEmpty(content)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
            dialog = null;
        } else {
            View dialogView = ResourceHelper.findLayout(context, "dialog_custom_ly");
            if (dialogView == null) {
                dialog = null;
            } else {
                int style = ResourceHelper.getStyleId(context, "pop_custom_dialog_theme");
                // The dialog object is created before the finishing check, and it is discarded if
                // that check fails.
                final Dialog noticeDialog = new Dialog(context, style);
                // The context must be an Activity; any other Context type fails this cast.
                if (((Activity) context).isFinishing()) {
                    Log.d("CustomNoticeDialogUtil", "activity is finish");
                    dialog = null;
                } else {
                    noticeDialog.setContentView(dialogView);

                    // The checkbox row is shown or hidden explicitly in both branches, so its
                    // layout default does not matter. A missing row is ignored silently.
                    if (hasCheckbox){
                        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(ResourceHelper.getIdByName(context,
                                "ll_checkbox"));
                        if (linearLayout != null){
                            linearLayout.setVisibility(View.VISIBLE);
                            CheckBox checkBox = (CheckBox) dialogView.findViewById(ResourceHelper.getIdByName(context,
                                    "cb_noToast"));
                            // The state is only forwarded when changedListener is non-null, so a
                            // null listener with hasCheckbox still gives a working checkbox.
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if(changedListener != null){
                                        changedListener.onCheckedChange(isChecked);
                                    }
                                }
                            });
                        }
                    } else {
                        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(ResourceHelper.getIdByName(context,
                                "ll_checkbox"));
                        if (linearLayout != null){
                            linearLayout.setVisibility(View.GONE);
                        }

                    }

                    Window window = noticeDialog.getWindow();
                    Resources resources = context.getResources();
                    // The background color is looked up by name at run time and passed to the
                    // window as a drawable resource.
                    int lightPinkId = resources.getIdentifier("dialog_bg_color", "color",
                            context.getPackageName());
                    window.setBackgroundDrawableResource(lightPinkId);

                    // The window spans the full screen width and takes its height from the
                    // content, centered on screen.
                    WindowManager.LayoutParams wl = window.getAttributes();
                    wl.width = WindowManager.LayoutParams.MATCH_PARENT;
                    wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    wl.gravity = Gravity.CENTER;
                    window.setAttributes(wl);

                    // The text goes inside a RelativeLayout with CENTER_IN_PARENT so it sits
                    // vertically centered in fl_content. Any children already there are removed
                    // first, so only this content shows.
                    int flId = ResourceHelper.getIdByName(context, "fl_content");
                    if (flId != 0) {
                        FrameLayout appExitContentLayout = (FrameLayout)
                                dialogView.findViewById(flId);
                        if (appExitContentLayout != null) {
                            if (!TextUtils.isEmpty(content)) {
                                TextView tv = new TextView(context);
                                tv.setText(content);
                                tv.setTextColor(ResourceHelper.getColorByName(context, "dialog_content_color"));
                                // The text size of 16 is in sp, the unit TextView uses by default.
                                // The 15 is extra line spacing in pixels added to the normal
                                // spacing.
                                tv.setTextSize(16);
                                tv.setLineSpacing(15, 1.0f);
                                // isUseGravity selects left-aligned text for long or list-like
                                // content. Otherwise each line is centered.
                                if (isUseGravity) {
                                    tv.setGravity(Gravity.LEFT);
                                } else {
                                    tv.setGravity(Gravity.CENTER);
                                }

                                LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                tv.setLayoutParams(childLp);

                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                RelativeLayout relativeLayout = new RelativeLayout(context);
                                relativeLayout.setLayoutParams(lp);
                                relativeLayout.addView(tv);

                                if (appExitContentLayout.getChildCount() > 0) {
                                    appExitContentLayout.removeAllViews();
                                }
                                appExitContentLayout.addView(relativeLayout);
                            }
                        }
                    }

                    int cancelId = ResourceHelper.getIdByName(context, "tv_left");
                    TextView cancelView = null;
                    if (cancelId != 0) {
                        cancelView = (TextView) dialogView.findViewById(cancelId);
                        // When isOutsideCancel is true, only the right button is visible.
                        if (isOutsideCancel) {
                            cancelView.setVisibility(View.GONE);
                        } else {
                            cancelView.setVisibility(View.VISIBLE);
                        }
                        // An empty or null label keeps the text set in the layout.
                        if(!TextUtils.isEmpty(leftText)) {
                            cancelView.setText(leftText);
                        }
                    }
                    if (cancelView != null) {
                        cancelView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // dialogClickListener is only dereferenced on click. A null
                                // listener is therefore accepted here but fails when a button is
                                // pressed.
                                dialogClickListener.onLeftClick(noticeDialog);
                            }
                        });
                    }

                    int acquireId = ResourceHelper.getIdByName(context, "tv_right");
                    TextView okTv = null;
                    if (acquireId != 0) {
                        okTv = (TextView) dialogView.findViewById(acquireId);
                        if(!TextUtils.isEmpty(rightText)) {
                            okTv.setText(rightText);
                        }
                    }
                    if (okTv != null) {
                        okTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogClickListener.onRightClick(noticeDialog);
                            }
                        });
                    }
                    // Returned without show(); the caller shows it.
                    dialog = noticeDialog;
                }
            }
        }
        return dialog;
    }

}
