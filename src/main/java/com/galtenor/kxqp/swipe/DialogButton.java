package com.galtenor.kxqp.swipe;

import android.app.Dialog;
import android.view.View;

/**
 * A button of a DialogHelper dialog: its label, and a click that closes the dialog. Callers
 * override onClick, call super.onClick and then do their action.
 */
public class DialogButton implements View.OnClickListener {
    final String text;
    Dialog dialog;

    public DialogButton(String text) {
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        if (dialog != null) {
            // dialog is set by DialogHelper.bindButton; a button never bound only does the
            // caller's action.
            dialog.dismiss();
        }
    }
}
