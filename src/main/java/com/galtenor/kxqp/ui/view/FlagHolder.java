/*
 * Holds one public boolean flag that starts out enabled.
 */
package com.galtenor.kxqp.ui.view;

public class FlagHolder {
    public boolean enabled = true;
}
