/*
 * Watches the close-system-dialogs broadcast. When its reason extra is the home key or the
 * recent-apps key, it sets an in-memory flag and writes true under "isHome" in the "permissionSp"
 * preferences. Callers reset the flag with setHomeKeyPressed(false) and read it with
 * isHomeKeyPressed.
 */
package com.galtenor.kxqp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class HomeKeyEventReceiver extends BroadcastReceiver {

    private String reasonExtraKey = "reason";
    private String homeKeyReason = "homekey";
    private String recentAppsReason = "recentapps";

    private boolean homeKeyPressed = false;

    public void setHomeKeyPressed(boolean homeKeyPressed) {
        this.homeKeyPressed = homeKeyPressed;
    }

    public boolean isHomeKeyPressed() {
        return this.homeKeyPressed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(reasonExtraKey);
            // TextUtils.equals accepts a null reason, which matches neither value, so a broadcast
            // without the extra is ignored.
            if (TextUtils.equals(reason, homeKeyReason) || TextUtils.equals(reason, recentAppsReason)) {
                homeKeyPressed = true;
                context.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS)
                        .edit().putBoolean("isHome", true).apply();
            }
        }
    }
}
