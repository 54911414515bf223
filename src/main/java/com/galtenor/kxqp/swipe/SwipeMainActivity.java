package com.galtenor.kxqp.swipe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * A transparent activity that keeps this app in front while the swipe screen's overlay window
 * shows, so a tap on the hot zones is taken for a tap on the screen; it finishes when the screen
 * closes (broadcast "&lt;package&gt;.action.close").
 */
public class SwipeMainActivity extends Activity {

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole life of the activity, so the close broadcast finishes it even
        // while it is not in front.
        registerReceiver(closeReceiver, new IntentFilter(getPackageName() + ".action.close"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a receiver left registered keeps this finished
        // activity alive.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
