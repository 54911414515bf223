/*
 * Walks MembershipManager through the billing type, the last-VIP time and the Alipay flag kept in
 * shared preferences, checking membership and expiry after each change.
 */
package com.galtenor.kxqp.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.kxqp.config.SpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MembershipManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * commit() writes synchronously, so the next isMembership call reads the new value.
     */
    private final SharedPreferences extractInfo = app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS);
    private final MembershipManager manager = MembershipManager.getInstance();

    @Test
    public void aMembershipLapsesAnHourAfterTheLastVipWasSeen() {
        assertFalse(manager.isMembership(app));
        assertFalse(MembershipManager.hasExpired(app));

        extractInfo.edit().putInt("gameCenterBillingType", 1).commit();
        assertTrue(manager.isMembership(app));
        // Being a member also stores 100 under user_no_use in the free_vip_sp file.
        assertEquals(100, SpManager.getInt(app, "free_vip_sp", "user_no_use", -1));

        extractInfo.edit().putInt("gameCenterBillingType", 0).commit();
        assertFalse(manager.isMembership(app));
        // With no lastVipTime stored yet, losing the billing type does not count as expired.
        assertFalse(MembershipManager.hasExpired(app));

        // The time is stored as a decimal string of milliseconds. It is set two hours back, which
        // is past the one-hour limit.
        extractInfo.edit().putString("lastVipTime", String.valueOf(System.currentTimeMillis() - 2 * 3600000L)).commit();
        assertFalse(manager.isMembership(app));
        assertTrue(MembershipManager.hasExpired(app));

        // The Alipay flag restores membership even though hasExpired is now true.
        MembershipManager.setAlipayFlag(app, 1);
        assertTrue(manager.isMembership(app));
    }
}
