/*
 * Registers HomeKeyEventReceiver for close-system-dialogs broadcasts and checks which "reason"
 * extras count as a home press. "globalactions" leaves both the receiver's flag and isHome in
 * permissionSp false, while "recentapps" sets both to true.
 */
package com.galtenor.kxqp.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class HomeKeyEventReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private boolean isHome() {
        // Read from permissionSp with MODE_MULTI_PROCESS; false when unset.
        return context.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS).getBoolean("isHome", false);
    }

    @Test
    public void marksHomeAndRecentKeysOnly() {
        HomeKeyEventReceiver receiver = new HomeKeyEventReceiver();
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        // Idling the main looper delivers the broadcast before the asserts.
        ShadowLooper.idleMainLooper();
        assertFalse(receiver.isHomeKeyPressed());
        assertFalse(isHome());

        // The same receiver stays registered, so this second broadcast is checked against the
        // state the first one left.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        ShadowLooper.idleMainLooper();
        assertTrue(receiver.isHomeKeyPressed());
        assertTrue(isHome());
    }
}
