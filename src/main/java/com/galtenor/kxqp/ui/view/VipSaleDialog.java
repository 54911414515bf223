package com.galtenor.kxqp.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.sdk.ImageDisplayer;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

public class VipSaleDialog {

    public static Dialog showVipSaleDialog(final Context context, String imgUrl, String btnUrl, final VipSaleDialogListener listener) {
        final Dialog dialog = new Dialog(context, ResourceHelper.getStyleId(context, "fullad_dialog_theme"));
        View view = ResourceHelper.getLayoutId(context, "ly_vip_sale");
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        Resources res = context.getResources();
        int bgId = res.getIdentifier("dialog_bg_color", "color", context.getPackageName());
        dialogWindow.setBackgroundDrawableResource(bgId);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        view.findViewById(ResourceHelper.getIdRes(context, "iv_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(dialog, v);
            }
        });

        ImageView ivBg = view.findViewById(ResourceHelper.getIdRes(context, "iv_bg"));
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageDisplayer.getInstance().displayWithOptions(context, imgUrl, ivBg, true, false);
        }
        ImageView ivBtnBg = view.findViewById(ResourceHelper.getIdRes(context, "iv_btn_bg"));
        if (!TextUtils.isEmpty(btnUrl)) {
            ImageDisplayer.getInstance().displayWithOptions(context, btnUrl, ivBtnBg, true, false);
        }
        view.findViewById(ResourceHelper.getIdRes(context, "tv_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(dialog, v);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        EventReporter.getInstance()
                .newEvent()
                .setEventId(137)
                .setEventType(1)
                .build()
                .send(context);
        return dialog;
    }


    public interface VipSaleDialogListener {
        void onConfirm(Dialog dialog, View v);
        void onCancel(Dialog dialog, View v);
    }

}
