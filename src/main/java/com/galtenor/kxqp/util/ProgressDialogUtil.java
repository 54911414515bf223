/*
 * Keeps one loading dialog for the whole process: an animated spinner image and a text line inside
 * a themed Dialog, built from resources looked up by name. showProgressCancelable reuses the
 * existing dialog while it belongs to the same Activity and replaces it when called with another
 * one. It shows the dialog unless the Activity is finishing. dismissProgress cancels the dialog
 * and clears the field, so the next show builds a fresh one with the new text.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用型等待中对话框
 * (单例模式)
 */
public class ProgressDialogUtil {
    /**
     * Created lazily with double-checked locking; it owns the single dialog below.
     */
    private static ProgressDialogUtil instance;

    private ProgressDialogUtil() {
    }

    public static ProgressDialogUtil getInstance() {
        if (instance == null) {
            synchronized (ProgressDialogUtil.class) {
                if (instance == null) {
                    instance = new ProgressDialogUtil();
                }
            }
        }
        return instance;
    }

    /**
     * The single dialog; null means none exists. Its owner Activity decides whether a later call
     * can reuse it.
     */
    private Dialog dialog = null;

    /**
     * Shorthand with the window background applied and no back-key listener.
     */
    public void showProgress(Context context, String text) {
        showProgressCancelable(context, text, true, null);
    }

    /**
     * @param cancelable 是否设置对话框背景
     * @param listener   返回键回调
     */
    public void showProgressCancelable(final Context context, String text, boolean cancelable, final BackKeyListener listener) {
        if (context != null) {
            // The cast assumes the context is an Activity; any other Context throws
            // ClassCastException. A dialog that already exists for the same Activity is reused, so
            // later text is ignored until dismissProgress.
            if (this.dialog != null && this.dialog.getOwnerActivity() != context) {
                // The old dialog is cancelled and the field cleared, so a new one is built for
                // this context.
                dismissProgress();
            }
            // Nothing is built for a finishing Activity, so the field stays null.
            if (this.dialog == null && !((Activity) context).isFinishing()) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Every resource is found by name with getIdentifier; a missing name yields 0, and
                // the inflate or getDrawable call then throws.
                View content = inflater.inflate(context.getResources()
                        .getIdentifier("custom_progress_dialog2", "layout", context.getPackageName()), null, false);
                int customer_layout = context.getResources()
                        .getIdentifier("custom_progress_dialog_layout01", "id", context.getPackageName());
                ImageView imageView = (ImageView) content
                        .findViewById(context.getResources()
                                .getIdentifier("custom_progress_dialog_img", "id",
                                        context.getPackageName()));
                int progressId = context.getResources()
                        .getIdentifier("spinner", "drawable", context.getPackageName());
                imageView.setImageDrawable(context.getResources().getDrawable(progressId));
                Animation hyperspaceJumpAnimation = AnimationUtils
                        .loadAnimation(context,
                                context.getResources().getIdentifier("progress_animator",
                                        "anim", context.getPackageName()));
                imageView.startAnimation(hyperspaceJumpAnimation);
                TextView tv = (TextView) content
                        .findViewById(context.getResources()
                                .getIdentifier("progress_note", "id", context.getPackageName()));
                tv.setText(text);
                int theme = context.getResources()
                        .getIdentifier("custom_dialog_theme", "style", context.getPackageName());
                this.dialog = new Dialog(context, theme);
                // This owner is what the reuse check at the top compares against the next context.
                this.dialog.setOwnerActivity((Activity) context);
                // cancelable only decides whether the window background is set.
                // setBackgroundDrawableResource then replaces the drawable with the color
                // resource.
                if (cancelable) {
                    int bgDrawable = context.getResources().
                            getIdentifier("dialog_transparent_bg2", "drawable", context.getPackageName());
                    this.dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(bgDrawable));
                    int bgColor = context.getResources().
                            getIdentifier("dialog_bg_color", "color", context.getPackageName());
                    this.dialog.getWindow().setBackgroundDrawableResource(bgColor);
                }
                this.dialog.setContentView(content);
                this.dialog.setCanceledOnTouchOutside(false);
                // The back key is consumed for both its press and release events, so back never
                // closes the dialog; the listener, if any, is called on each of those events.
                this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (listener!= null) {
                                    listener.onBackPressed();
                                }
                                return true;
                        }
                        return false;
                    }
                });
            }

            // Showing is skipped when the dialog is already visible or the Activity is finishing.
            // An exception from show is printed, and the dialog stays in the field.
            if (this.dialog != null && !this.dialog.isShowing()
                    && !((Activity) context).isFinishing()) {
                try {
                    this.dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The field is cleared only after cancel returns normally.
     */
    public void dismissProgress() {
        try {
            if (this.dialog != null) {
                this.dialog.cancel();
                this.dialog = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called on back-key events while the dialog is shown.
     */
    public interface BackKeyListener{
        void onBackPressed();
    }
}
