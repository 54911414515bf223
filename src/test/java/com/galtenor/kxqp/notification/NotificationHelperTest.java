package com.galtenor.kxqp.notification;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.galtenor.multiaccounts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void foregroundNotificationIsQuietWithTheAppIcon() {
        Notification n = NotificationHelper.buildNotification(RuntimeEnvironment.getApplication());
        assertEquals(R.drawable.default_notification_icon, n.getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_MIN, n.priority);
    }
}
