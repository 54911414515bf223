package com.galtenor.kxqp.swipe;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * Confirm dialog of the swipe screens on layout ly_deleapp_dialog, shown as a system alert
 * window as the swipe overlay's other dialogs are, so that a service context can show it too.
 */
public class DialogHelper {

    public static Dialog showConfirmDialog(Context context, String title, String message,
                                           DialogButton positive, DialogButton negative) {
        View view = ResourceHelper.inflateLayout(context, "ly_deleapp_dialog");
        ((TextView) view.findViewById(ResourceHelper.getViewId(context, "tx_title"))).setText(title);
        ((TextView) view.findViewById(ResourceHelper.getViewId(context, "tx_message"))).setText(message);
        Dialog dialog = new Dialog(context, ResourceHelper.getStyleId(context, "custom_dialog_theme"));
        // Each button gets the dialog before show, so its click can dismiss it. Both buttons must
        // be non-null.
        bindButton(view, context, "bt_sure", positive, dialog);
        bindButton(view, context, "bt_cancel", negative, dialog);
        dialog.setContentView(view);
        // The window type has to be set before show adds the window; TYPE_SYSTEM_ALERT needs the
        // overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        return dialog;
    }

    private static void bindButton(View view, Context context, String id, DialogButton button, Dialog dialog) {
        TextView buttonView = (TextView) view.findViewById(ResourceHelper.getViewId(context, id));
        buttonView.setText(button.text);
        button.dialog = dialog;
        buttonView.setOnClickListener(button);
    }
}
