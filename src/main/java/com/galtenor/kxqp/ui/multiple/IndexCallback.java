/*
 * Callback that reports a selected int index.
 */
package com.galtenor.kxqp.ui.multiple;

public interface IndexCallback {
    void onIndexSelected(int i);
}
