/*
 * Declares the two callbacks a dialog uses to report confirm or cancel.
 */
package com.galtenor.kxqp.ui.listener;

public interface DialogActionListener {
    void onConfirm();
    void onCancel();
}
